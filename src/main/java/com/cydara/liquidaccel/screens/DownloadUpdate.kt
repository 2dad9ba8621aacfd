package com.cydara.liquidaccel.screens

import androidx.compose.runtime.MutableState
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.VerStore
import com.cydara.liquidaccel.data.VersionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 实际下载并触发安装 */
suspend fun downloadUpdate(info: MutableState<VersionInfo?>, dlDone: MutableState<Long>, dlTotal: MutableState<Long>,
                           downloading: MutableState<Boolean>, installed: MutableState<Boolean>, error: MutableState<String?>) {
    // info must hold a VersionInfo before this is called, otherwise the !! throws and nothing is
    // downloaded.
    val ver = info.value!!.latest
    // The progress callback writes dlDone and dlTotal directly, so their values follow every
    // report from VerStore.download.
    val apk = VerStore.download(App.ctx, ver) { d, t -> dlDone.value = d; dlTotal.value = t }
    // The completion state goes through finishDownload on the main dispatcher, whatever thread
    // download returned on.
    withContext(Dispatchers.Main) {
        finishDownload(apk, downloading, installed, error)
    }
}
