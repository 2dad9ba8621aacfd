package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.VerStore
import com.cydara.liquidaccel.data.VersionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 实际下载并触发安装 */
suspend fun downloadUpdate(info: VersionInfo?, dlDone: (Long) -> Unit, dlTotal: (Long) -> Unit,
                           downloading: (Boolean) -> Unit, installed: (Boolean) -> Unit, error: (String) -> Unit) {
    // info must hold a VersionInfo before this is called, otherwise the !! throws and nothing is
    // downloaded.
    val ver = info!!.latest
    // The progress callback passes each report to dlDone and dlTotal, so their values follow every
    // report from VerStore.download.
    val apk = VerStore.download(App.ctx, ver) { d, t -> dlDone(d); dlTotal(t) }
    // The completion state goes through finishDownload on the main dispatcher, whatever thread
    // download returned on.
    withContext(Dispatchers.Main) {
        finishDownload(apk, downloading, installed, error)
    }
}
