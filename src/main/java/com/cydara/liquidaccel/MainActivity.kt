/*
 * Builds the Compose UI only after SignatureGuard.check passes; otherwise it shows a toast, then
 * finishes and kills its own process.
 */
package com.cydara.liquidaccel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.cydara.liquidaccel.ui.LiquidAccelApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 签名校验：不匹配直接退出
        if (!SignatureGuard.check(this)) {
            android.widget.Toast.makeText(this, "应用已被篡改，无法运行", android.widget.Toast.LENGTH_LONG).show()
            // The 1500 ms delay lets the toast appear before the process ends.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                finish(); android.os.Process.killProcess(android.os.Process.myPid())
            }, 1500)
            // Returning here skips setContent, so no UI is built.
            return
        }
        setContent { LiquidAccelApp() }
    }
}
