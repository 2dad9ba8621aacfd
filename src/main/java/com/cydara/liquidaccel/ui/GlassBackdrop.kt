/*
 * Draws the full-screen app background. GlassBackdrop reads the wallpaper version from AppState
 * and decodes the wallpaper bitmap through Wallpaper only when that version changes. It shows the
 * bitmap cropped to fill the screen, or a light linear gradient when there is none. Six Blob calls
 * then layer soft circles on top, each a radial gradient fading from its colour to full
 * transparency. Each circle is placed by fixed dp offsets from the top-left corner.
 */
package com.cydara.liquidaccel.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.Wallpaper
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.BlobBlue
import com.cydara.liquidaccel.ui.theme.BlobCyan
import com.cydara.liquidaccel.ui.theme.BlobGold

/**
 * 全屏背景。有自定义壁纸时铺满显示，否则用渐变底；其上始终叠加
 * 多个彩色光斑。壁纸版本变化时重新解码。
 */
@Composable
fun GlassBackdrop() {
    val wpVersion = AppState.wallpaperVersion
    // Keyed on the version, so a new wallpaper is decoded once per change instead of on every
    // recomposition, and an unchanged version reuses the cached bitmap.
    val wallpaper = remember(wpVersion) { Wallpaper.bitmap(App.ctx) }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (wallpaper != null) {
            // 自定义壁纸：裁剪铺满屏幕
            Image(
                bitmap = wallpaper.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // 回退：冷白渐变底
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(colors = listOf(Color(0xFFE9F2FF), Color(0xFFF6FAFF), Color(0xFFEAF6F8), Color(0xFFFFFFFF)))),
            )
        }
        // 彩色光斑：alpha 控制浓淡
        Blob(460.dp, BlobBlue.copy(alpha = 0.55f), (-140).dp, (-180).dp)
        // Box draws children in order, so each later blob paints over the earlier ones and over
        // the wallpaper.
        Blob(380.dp, BlobCyan.copy(alpha = 0.50f), 260.dp, 60.dp)
        Blob(320.dp, BlobGold.copy(alpha = 0.45f), (-70).dp, 430.dp)
        Blob(420.dp, AccentBlue.copy(alpha = 0.40f), 170.dp, 720.dp)
        Blob(280.dp, Color(0xFF7FD8FF).copy(alpha = 0.50f), 30.dp, 280.dp)
        Blob(240.dp, Color(0xFFB9E4FF).copy(alpha = 0.55f), 230.dp, 430.dp)
    }
}

@Composable
fun Blob(size: Dp, color: Color, offsetX: Dp, offsetY: Dp) {
    // The offset moves the circle without changing its measured size. The radial gradient is
    // centred in the clipped square and reaches zero alpha at its edge.
    Box(
        modifier = Modifier
            .offset(offsetX, offsetY)
            .size(size)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(color, color.copy(alpha = 0f)))),
    )
}
