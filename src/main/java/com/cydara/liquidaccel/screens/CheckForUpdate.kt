package com.cydara.liquidaccel.screens

import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.VerStore

/**检查更新 */
suspend fun checkForUpdate() = VerStore.check(App.ctx)
