/*
 * After a restart, sets the accelerating flag from whether the runner is up and toasts the result.
 */
package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.core.XrayRunner
import com.cydara.liquidaccel.data.AppState

/** 重启后按结果更新状态并提示。 */
internal fun applySwitchModeResult() {
    if (XrayRunner.isRunning()) {
        AppState.accelerating = true
        ToastKit.show("模式已生效")
    } else {
        AppState.accelerating = false
        ToastKit.show("重启失败：" + AppState.serviceLog.takeLast(60))
    }
}
