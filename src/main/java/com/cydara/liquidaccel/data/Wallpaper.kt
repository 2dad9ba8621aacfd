/*
 * Keeps one user-chosen background as a downscaled JPEG in app-private storage, with a preference
 * flag recording that it exists. save writes the file before setting the flag, clear removes both,
 * and bitmap decodes only when the flag is set and the file is non-empty.
 */
package com.cydara.liquidaccel.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.File

/** 自定义背景壁纸：保存选中的图片。 */
object Wallpaper {
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("wallpaper", Context.MODE_PRIVATE)
    fun isSet(ctx: Context) = sp(ctx).getBoolean("wallpaper_set", false)

    /** 把用户选的图片缩了存成 JPEG。返回错误提示，成功返回 null。 */
    fun save(ctx: Context, uri: Uri): String? { return try {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return "无法读取所选图片，请换一张重试"
        if (bytes.isEmpty()) return "图片内容为空"
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only decode fills outWidth and outHeight without allocating pixels; unreadable
        // data leaves them non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        val w = probe.outWidth; val h = probe.outHeight
        if (w <= 0 || h <= 0) return "无法解析图片格式，请换一张重试"
        var sample = 1
        // Doubles the sample size while the halved longer side still reaches 1440: for 4000x3000,
        // 2000 qualifies giving 2, then 1000 stops, so it decodes near 2000x1500.
        while (maxOf(w, h) / (sample * 2) >= 1440) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = try { BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) }
                  catch (t: Throwable) { Log.e("Wallpaper", "decode failed", t); null }
                  ?: return "图片解码失败（格式不支持），请换一张"
        val out = File(ctx.filesDir, "wallpaper.jpg")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        bmp.recycle()
        // Set only after the JPEG is fully written.
        sp(ctx).edit().putBoolean("wallpaper_set", true).apply()
        null
    } catch (e: Exception) {
        Log.e("Wallpaper", "save failed", e)
        "壁纸保存失败（${e.message ?: "未知错误"}）"
    } }

    fun clear(ctx: Context) {
        File(ctx.filesDir, "wallpaper.jpg").delete()
        sp(ctx).edit().putBoolean("wallpaper_set", false).apply()
    }

    fun bitmap(ctx: Context): Bitmap? {
        if (!isSet(ctx)) return null
        val f = File(ctx.filesDir, "wallpaper.jpg")
        return if (f.exists() && f.length() > 0) BitmapFactory.decodeFile(f.absolutePath) else null
    }
}
