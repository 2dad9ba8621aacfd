package com.cydara.liquidaccel.screens

import androidx.compose.runtime.MutableState
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.VerStore
import java.io.File

/**
 * A null apk counts as a failed download: installed stays unchanged and only error is set.
 */
fun finishDownload(apk: File?, downloading: MutableState<Boolean>, installed: MutableState<Boolean>, error: MutableState<String?>) {
    // downloading is cleared first, on both success and failure.
    downloading.value = false
    if (apk != null) {
        // installed is set before the system installer is started, so the UI already shows the
        // installed state while that runs.
        installed.value = true
        VerStore.install(App.ctx, apk)  // 触发系统安装
    } else error.value = "下载失败，请重试"
}
