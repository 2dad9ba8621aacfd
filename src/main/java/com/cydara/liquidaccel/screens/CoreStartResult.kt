/*
 * Sets the accelerating flag from whether the runner is up after a start attempt, then toasts the
 * outcome.
 */
package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.core.XrayRunner
import com.cydara.liquidaccel.data.AppState

/** 内核启动结果：成功→更新状态，失败→提示日志末尾。 */
internal fun showCoreStartResult() {
    if (XrayRunner.isRunning()) {
        AppState.accelerating = true
        ToastKit.show("加速已开启")
    } else {
        AppState.accelerating = false
        // takeLast returns the whole log when it is shorter than 80 characters.
        ToastKit.show("内核启动失败：" + AppState.serviceLog.takeLast(80))
    }
}
