/*
 * Shows a short toast saying the license key check failed.
 */
package com.cydara.liquidaccel.screens

internal fun showLicenseFailed() = ToastKit.show("卡密验证失败，请检查授权")
