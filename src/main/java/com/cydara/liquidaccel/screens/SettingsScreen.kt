/*
 * Builds the settings page: a scrolling column of glass cards whose switches and sliders edit
 * display and acceleration options, an about card, and a confirm dialog for clearing the stored
 * activation key. Each option is read once from AppState or Prefs into local Compose state. Every
 * edit writes the same value to the local state, to AppState and to Prefs, so the screen redraws,
 * other code reading AppState sees it at once, and it persists. Two activity-result launchers, for
 * the system photo picker and the overlay permission page, update state after the user returns.
 */
package com.cydara.liquidaccel.screens

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.BuildConfig
import com.cydara.liquidaccel.core.AccelService
import com.cydara.liquidaccel.data.AppState
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.data.Prefs
import com.cydara.liquidaccel.data.Wallpaper
import com.cydara.liquidaccel.ui.GlassCard
import com.cydara.liquidaccel.ui.GlassListItem
import com.cydara.liquidaccel.ui.GlassSlider
import com.cydara.liquidaccel.ui.GlassSwitch
import com.cydara.liquidaccel.ui.ScreenHeader
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary

@Composable
fun SettingsScreen(backdrop: Backdrop?) {
    // These remembered values are read only when the screen first enters composition; changes made
    // to AppState or Prefs elsewhere while it is shown are not picked up here.
    var fx by remember { mutableStateOf(AppState.glassFx) }
    var floatWin by remember { mutableStateOf(Prefs.floatWindow) }
    var hasWallpaper by remember { mutableStateOf(Wallpaper.isSet(App.ctx)) }
    var blurStrength by remember { mutableStateOf(AppState.blurStrength) }
    var lensStrength by remember { mutableStateOf(AppState.lensStrength) }
    var glassDensity by remember { mutableStateOf(AppState.glassDensity) }
    var glowStrength by remember { mutableStateOf(AppState.glowStrength) }
    var netBoost by remember { mutableStateOf(AppState.netBoost) }
    var showClearConfirm by remember { mutableStateOf(false) }

    // 系统相册选择器（无需存储权限）
    val wallpaperLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            // save returns null on success or a message to show on failure; only on null is the
            // wallpaper flag set and the version counter bumped.
            val err = Wallpaper.save(App.ctx, uri)
            if (err == null) {
                hasWallpaper = true
                // The counter changes even when a wallpaper was already set, so readers of
                // wallpaperVersion can tell that a replaced image needs reloading.
                AppState.wallpaperVersion++
                ToastKit.show("壁纸已应用")
            } else {
                ToastKit.show(err)
            }
        }
    }

    // Runs whenever the user comes back from the permission page, whatever the result code, so the
    // grant is rechecked with canOverlay instead of trusting the result.
    val overlayLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (canOverlay()) {
            Prefs.floatWindow = true
            floatWin = true
            AccelService.refreshFloat(App.ctx)
        } else {
            // Prefs.floatWindow was set to true before the permission page opened, so it has to be
            // reverted here together with the switch when no grant was given.
            Prefs.floatWindow = false
            floatWin = false
            ToastKit.show("未授予悬浮窗权限，无法显示")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        ScreenHeader("设置", "界面与显示")

        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                GlassListItem(backdrop, "玻璃光效", "开启液态玻璃渲染效果，低配设备可关闭", trailing = {
                    GlassSwitch(backdrop, fx, onCheckedChange = {
                        fx = it; AppState.glassFx = it; Prefs.glassFx = it
                    })
                })
                // The switch turns on at once. If overlay permission is missing, the preference is
                // saved as true up front and the overlay launcher's callback later keeps or
                // reverts it. In every other case, including switching off, the preference follows
                // the switch and the service refreshes the floating window.
                GlassListItem(backdrop, "网速悬浮窗", "加速时实时显示上传/下载速度", trailing = {
                    GlassSwitch(backdrop, floatWin, onCheckedChange = {
                        floatWin = it
                        if (it && !canOverlay()) {
                            Prefs.floatWindow = true
                            launchOverlaySettings(overlayLauncher)
                        } else {
                            Prefs.floatWindow = it
                            AccelService.refreshFloat(App.ctx)
                        }
                    })
                })

                // 四个玻璃效果强度——即时改变并持久化
                StrengthRow(backdrop, "磨砂强度", blurStrength, 0.3f..1.5f, { "${(it * 100).toInt()}%" }) {
                    // The slider keeps values within 0.3 to 1.5; the readout multiplies by 100, so
                    // 0.75 shows as "75%" and the ends show "30%" and "150%".
                    blurStrength = it; AppState.blurStrength = it; Prefs.blurStrength = it
                }
                StrengthRow(backdrop, "折射强度", lensStrength, 0.3f..1.5f, { "${(it * 100).toInt()}%" }) {
                    lensStrength = it; AppState.lensStrength = it; Prefs.lensStrength = it
                }
                // Density uses a narrower range, 0.2 to 0.8, so the readout runs from "20%" to
                // "80%".
                StrengthRow(backdrop, "玻璃浓度", glassDensity, 0.2f..0.8f, { "${(it * 100).toInt()}%" }) {
                    glassDensity = it; AppState.glassDensity = it; Prefs.glassDensity = it
                }
                StrengthRow(backdrop, "高光强度", glowStrength, 0.3f..1.5f, { "${(it * 100).toInt()}%" }) {
                    glowStrength = it; AppState.glowStrength = it; Prefs.glowStrength = it
                }

                // The value is saved immediately but a running acceleration session is not changed
                // here; when accelerating, the toast only says it takes effect on the next start.
                GlassListItem(
                    backdrop, "网络提速",
                    "多路复用提升并发传输速度，开启加速后生效",
                    trailing = {
                        // onCheckedChange 即改即存
                        GlassSwitch(backdrop, netBoost, onCheckedChange = {
                            netBoost = it; AppState.netBoost = it; Prefs.netBoost = it
                            if (AppState.accelerating) ToastKit.show("已保存，下次开启加速生效")
                        })
                    }
                )

                // Tapping only opens the confirmation dialog; the key is cleared by the dialog's
                // confirm button.
                GlassListItem(
                    backdrop, "清除卡密",
                    "清除后下次打开需重新激活",
                    onClick = { showClearConfirm = true }
                )

                // 自定义壁纸：点一下调起系统相册（无权限）；已设置时右侧一个小按钮可恢复默认
                GlassListItem(
                    backdrop,
                    "自定义壁纸",
                    if (hasWallpaper) "点击更换背景图片，液态玻璃自动适配" else "选择一张图片作为背景",
                    onClick = {
                        wallpaperLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    trailing = {
                        if (hasWallpaper) {
                            // The reset button appears only while a wallpaper is set; it deletes
                            // the stored image and bumps the version so the default background
                            // comes back.
                            TextButton(onClick = {
                                Wallpaper.clear(App.ctx)
                                hasWallpaper = false
                                AppState.wallpaperVersion++
                                ToastKit.show("已恢复默认背景")
                            }) {
                                Text("恢复默认", color = InkSecondary, fontSize = 13.sp)
                            }
                        }
                    }
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(horizontal = 18.dp, vertical = 8.dp)) {
                Text("LiquidAccel · 液态玻璃加速器", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The version name comes from the BuildConfig class generated at build time.
                Text(
                    "版本 ${BuildConfig.VERSION_NAME}",
                    color = InkSecondary, fontSize = 13.sp
                )
            }
        }
    }

    // Shown only while showClearConfirm is true; confirm, cancel and dismissing outside the dialog
    // all reset the flag so it closes.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    KamiStore.clear(App.ctx)
                    showClearConfirm = false
                    ToastKit.show("卡密已清除，下次打开需重新激活")
                }) { Text("清除", color = Color(0xFFFF3B30), fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) { Text("取消", color = InkSecondary) }
            },
            title = { Text("清除卡密？") },
            text = { Text("清除后，下次打开 App 需要重新输入卡密才能使用加速功能。") }
        )
    }
}

/**
 * Stateless slider row: it shows the value passed in and sends every move to onChange, so the
 * caller must write the new value back into its state or the slider will not move. The label and
 * readout have fixed widths of 88dp and 44dp and the slider takes the rest with weight 1f, so
 * sliders in stacked rows line up. With the percent lambda used above, toInt truncates, so 1.234
 * shows as "123%".
 */
@Composable
fun StrengthRow(
    backdrop: Backdrop?,
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    display: (Float) -> String,
    onChange: (Float) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = InkPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(88.dp))
        GlassSlider(backdrop, value, onChange, modifier = Modifier.weight(1f), valueRange = range)
        Text(display(value), color = InkSecondary, fontSize = 12.sp, textAlign = TextAlign.End, modifier = Modifier.width(44.dp))
    }
}

/**
 * Checked fresh on every call, so it reflects a grant the user has just made in system settings.
 */
fun canOverlay(): Boolean = Settings.canDrawOverlays(App.ctx)
