/*
 * Ends a download: clears the downloading flag, then marks it installed and starts the system
 * install, or reports a retry error.
 */
package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.VerStore
import java.io.File

fun finishDownload(apk: File?, downloading: (Boolean) -> Unit, installed: (Boolean) -> Unit, error: (String) -> Unit) {
    downloading(false)
    if (apk != null) {
        installed(true)
        VerStore.install(App.ctx, apk)  // 触发系统安装
    } else error("下载失败，请重试")
}
