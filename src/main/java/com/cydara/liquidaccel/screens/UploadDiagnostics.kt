/*
 * Toasts before and after a diagnostic upload that runs on the IO dispatcher, so the second toast
 * appears only once the upload returns.
 */
package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传诊断并提示进度。 */
internal suspend fun uploadDiagnostics() {
    ToastKit.show("正在上传…")
    withContext(Dispatchers.IO) { App.uploadDiagnostic() }
    ToastKit.show("已上传，等待分析")
}
