/*
 * Keeps user settings in one private SharedPreferences file and exposes each setting as a property
 * that reads or writes its own key through App.ctx. Reads return a fixed default when the key is
 * absent. Writes use apply, so the in-memory value changes at once while the disk write is queued.
 * Nothing is cached here, so every get goes through sp again.
 */
package com.cydara.liquidaccel.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.cydara.liquidaccel.App

object Prefs {
    /**
     * Every property calls this with the same file name, so all settings share one store;
     * MODE_PRIVATE limits the file to this app.
     */
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("liquid_accel_prefs", Context.MODE_PRIVATE)

    /**
     * The default "hk" matches the id of the built-in node, and the elvis only covers getString's
     * nullable return type.
     */
    var selectedNodeId: String
        get() = sp(App.ctx).getString("nodeId", "hk") ?: "hk"
        set(v) = sp(App.ctx).edit().putString("nodeId", v).apply()

    var glassFx: Boolean
        get() = sp(App.ctx).getBoolean("glassFx", true)
        set(v) = sp(App.ctx).edit().putBoolean("glassFx", v).apply()

    // 透明液体悬浮窗开关（默认开启）。
    var floatWindow: Boolean
        get() = sp(App.ctx).getBoolean("floatWindow", true)
        set(v) = sp(App.ctx).edit().putBoolean("floatWindow", v).apply()

    // 控件模糊强度（默认 1.0）。
    var blurStrength: Float
        get() = sp(App.ctx).getFloat("blurStrength", 1.0f)
        set(v) = sp(App.ctx).edit().putFloat("blurStrength", v).apply()

    // 放大镜强度（默认 1.0）。
    var lensStrength: Float
        get() = sp(App.ctx).getFloat("lensStrength", 1.0f)
        set(v) = sp(App.ctx).edit().putFloat("lensStrength", v).apply()

    // 磨砂密度（默认 0.42）。
    var glassDensity: Float
        get() = sp(App.ctx).getFloat("glassDensity", 0.42f)
        set(v) = sp(App.ctx).edit().putFloat("glassDensity", v).apply()

    // 高光强度（默认 1.0）。
    var glowStrength: Float
        get() = sp(App.ctx).getFloat("glowStrength", 1.0f)
        set(v) = sp(App.ctx).edit().putFloat("glowStrength", v).apply()

    // 极速通道开关；API 33+ 默认开启。
    var netBoost: Boolean
        get() = sp(App.ctx).getBoolean("netBoost", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        set(v) = sp(App.ctx).edit().putBoolean("netBoost", v).apply()

    // 加速模式："global" 或 "smart"（默认 "global"）。
    var accelMode: String
        get() = sp(App.ctx).getString("accelMode", "global") ?: "global"
        set(v) = sp(App.ctx).edit().putString("accelMode", v).apply()

    /**
     * Any accelMode other than exactly "smart" counts as global.
     */
    val isSmartMode: Boolean get() = accelMode == "smart"
}
