/*
 * Builds the app's about page as one scrolling Compose column: a glass-framed launcher icon with
 * the app name and build version, a description card, an authorization card, a licence notice, two
 * cards filled by aboutInfoContent and acknowledgementsContent, and a closing line. The single
 * backdrop passed in is handed to every glass surface, card and button, so they all draw over the
 * same background. The authorization card reads KamiStore through App.ctx while composing. When
 * isGy is true it shows a byte balance; otherwise it shows expireText and a day, hour or minute
 * countdown. Its button logs out and then ends the process.
 */
package com.cydara.liquidaccel.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.BuildConfig
import com.cydara.liquidaccel.R
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.ui.GlassButton
import com.cydara.liquidaccel.ui.GlassCard
import com.cydara.liquidaccel.ui.ScreenHeader
import com.cydara.liquidaccel.ui.glassSurface
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary
import kotlin.system.exitProcess

/**
 * AboutScreen takes a nullable Backdrop and forwards it unchanged to glassSurface, GlassCard and
 * GlassButton. Apart from the remembered scroll position, it keeps no state of its own.
 */
@Composable
fun AboutScreen(backdrop: Backdrop?) {
    // The cards are taller than a phone screen, so the column scrolls.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ScreenHeader("关于", "关于大黄狗加速器")

        // ===== 品牌卡 · 玻璃底 + 厚边 lens 折射 App 图标 =====
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The 96 dp glass tile frames the 68 dp icon, leaving 14 dp on each side. The effect
            // sizes are written in dp and turned into pixels with toPx inside the effects block,
            // so they scale with screen density.
            Box(
                Modifier
                    .size(96.dp)
                    .glassSurface(
                        backdrop = backdrop,
                        shape = RoundedCornerShape(28.dp),
                        background = Color.White.copy(alpha = 0.55f),
                        effects = {
                            vibrancy()
                            blur(5f.dp.toPx())
                            lens(12f.dp.toPx(), 26f.dp.toPx())
                        },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the app name appears as text directly below
                // the icon.
                Image(
                    painter = painterResource(R.mipmap.ic_launcher_fg),
                    contentDescription = null,
                    modifier = Modifier.size(68.dp).clip(RoundedCornerShape(18.dp)),
                )
            }
        }
        Text(
            "大黄狗加速器", Modifier.fillMaxWidth().padding(top = 18.dp),
            color = InkPrimary, fontSize = 20.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        )
        // VERSION_NAME is fixed at build time, so this line always shows the installed build's
        // version.
        Text(
            "版本 ${BuildConfig.VERSION_NAME}", Modifier.fillMaxWidth().padding(top = 4.dp),
            color = InkSecondary, fontSize = 13.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))

        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Text(
                "基于 Clash Meta / mihomo 内核并进行移动端定制。" +
                    "本应用提供代理节点获取 / 导入、自定义规则、订阅同步等功能；" +
                    "代理行为由各运营商独立控制，我们不持有、不分发任何节点资源。",
                color = InkSecondary, fontSize = 14.sp, lineHeight = 21.sp,
            )
        }
        Spacer(Modifier.height(14.dp))

        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("授权信息", color = InkSecondary, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                // The weighted Spacer takes the row's leftover width, which pushes the value text
                // to the right edge; the rows below repeat this pattern.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("卡密", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    Text(KamiStore.cardNo(App.ctx), color = InkPrimary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text("到期时间", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.weight(1f))
                    val left = KamiStore.gyLeftBytes(App.ctx)
                    // In the isGy case the value shows the remaining bytes, scaled by powers of
                    // 1024, against a "5.0 GB" total that is written into the string rather than
                    // read from storage. In the other case the text comes from expireText.
                    val expireText = if (KamiStore.isGy(App.ctx)) {
                        val sizeStr = when {
                            // Each threshold picks the largest unit that reaches one:
                            // 3,221,225,472 bytes gives "3.0 GB", 5,242,880 gives "5 MB" and 2,048
                            // gives "2 KB". Zero or less falls through to the prompt to reopen and
                            // re-verify. String.format uses the default locale, so the decimal
                            // separator can differ.
                            left >= 1024L * 1024 * 1024 -> String.format("%.1f GB", left / 1024.0 / 1024 / 1024)
                            left >= 1024L * 1024 -> String.format("%.0f MB", left / 1024.0 / 1024)
                            left > 0 -> String.format("%.0f KB", left / 1024.0)
                            else -> "请重开验证刷新"
                        }
                        "公益流量包 · 剩余 $sizeStr / 总 5.0 GB"
                    } else KamiStore.expireText(App.ctx)
                    Text(expireText, color = AccentBlue, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
                // The status row appears only when isGy is false, so the byte-balance mode never
                // shows a countdown.
                if (!KamiStore.isGy(App.ctx)) {
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Text("状态", color = InkPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(modifier = Modifier.weight(1f))
                        val remainingMs = KamiStore.remainingMs(App.ctx)
                        // Integer division truncates to whole units: 90,000,000 ms gives "1 天" and
                        // 7,200,000 gives "2 小时". Anything under a minute, including 0, is raised
                        // to "1 分钟" by coerceAtLeast. A negative remainingMs shows "正常" instead of
                        // a countdown.
                        val statusText = when {
                            remainingMs < 0L -> "正常"
                            remainingMs >= 86400_000L -> "${remainingMs / 86400_000L} 天"
                            remainingMs >= 3600_000L -> "${remainingMs / 3600_000L} 小时"
                            else -> "${(remainingMs / 60_000L).coerceAtLeast(1)} 分钟"
                        }
                        Text(statusText, color = InkPrimary, fontSize = 13.sp)
                    }
                }
                Spacer(Modifier.height(14.dp))
                // logout must run before exitProcess, because exitProcess never returns and
                // nothing placed after it would run. The toast is requested just before the
                // process ends.
                GlassButton(backdrop, "退出登录", Modifier.fillMaxWidth(), onClick = {
                    KamiStore.logout(App.ctx)
                    ToastKit.show("已退出，请重新激活")
                    exitProcess(0)
                })
            }
        }
        Spacer(Modifier.height(14.dp))
        // This card and the acknowledgements card receive their body as a ready-made content
        // lambda instead of an inline block. They still get the same backdrop and full width as
        // the other cards.
        GlassCard(backdrop, Modifier.fillMaxWidth(), content = aboutInfoContent)
        Spacer(Modifier.height(14.dp))

        GlassCard(backdrop, Modifier.fillMaxWidth()) {
            Text(
                "本应用遵循开源许可协议发布。Robolectric / AndroidX / Material Components 等第三方库" +
                    "的版权归其合法持有者所有，详见设置内“开源组件”列表。" +
                    "\n\n本应用仅供用户在合法用途范围内配置与使用代理工具，" +
                    "请勿用于任何违法违规行为，因此产生的一切后果由用户自行承担。",
                color = InkSecondary, fontSize = 13.sp, lineHeight = 21.sp,
            )
        }

        Spacer(Modifier.height(14.dp))
        GlassCard(backdrop, Modifier.fillMaxWidth(), content = acknowledgementsContent)

        Spacer(Modifier.height(14.dp))
        // The closing notice sits outside any card, centered directly on the scrolling background.
        Text(
            "仅用于个人合法用途，请遵守所在地区网络法律法规",
            Modifier.fillMaxWidth(),
            color = InkSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
        )
    }

}
