package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.core.Latency
import com.cydara.liquidaccel.data.AppState

/** 未加速时提示，否则测延迟并提示结果。 */
internal fun showLatency() {
    // latencyMs keeps its old value when not accelerating.
    if (!AppState.accelerating) { ToastKit.show("请先开启加速"); return }
    AppState.latencyMs = Latency.measure()
    // A null result means the measurement failed.
    ToastKit.show(AppState.latencyMs?.let { "延迟 $it ms" } ?: "测速失败")
}
