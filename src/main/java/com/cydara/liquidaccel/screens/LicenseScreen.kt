/*
 * Shows the activation screen and runs activation against KamiStore. The card field rewrites each
 * keystroke into uppercase 4-4-4 groups. The activate button sends either the saved card, when the
 * field still shows its masked form, or the typed card. The email and code fields appear only in
 * full mode. All state lives in remembered variables inside the composable. doActivate and
 * doSendCode get current values plus setter lambdas, run the request on Dispatchers.IO, then
 * switch to Main to write results back, so later recompositions show them.
 */
package com.cydara.liquidaccel.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.R
import com.cydara.liquidaccel.data.KamiStore
import com.cydara.liquidaccel.ui.GlassButton
import com.cydara.liquidaccel.ui.GlassCard
import com.cydara.liquidaccel.ui.theme.AccentBlue
import com.cydara.liquidaccel.ui.theme.InkPrimary
import com.cydara.liquidaccel.ui.theme.InkSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 激活页 —— 输入卡密（公益模式下另需绑定邮箱）后激活。
 * 已保存卡密时显示脱敏占位。
 */
@Composable
fun LicenseScreen(backdrop: Backdrop?, onActivated: () -> Unit) {
    // These two are read again on every recomposition. The remembered states below use them only
    // for their first value.
    val saved = KamiStore.cardNo(App.ctx)
    val savedEmail = KamiStore.bindEmail(App.ctx)
    // The field starts as the masked saved card, for example "ABCD-EFGH-JKLM" shows as
    // "ABCD-••••-••••". A saved value that is not 12 characters once hyphens are removed is shown
    // unchanged.
    var input by remember { mutableStateOf(mask(saved)) }
    var email by remember { mutableStateOf(savedEmail) }
    var code by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Seconds left in the send-code cooldown. While it is 0 the button shows its label and accepts
    // clicks.
    var cd by remember { mutableStateOf(0) }
    // Full mode starts on only when no email is bound and the app is not activated. Because the
    // value is remembered, later store changes don't reset it. Only a failed activation turns it
    // on afterwards.
    var showFull by remember { mutableStateOf(savedEmail.isBlank() && !KamiStore.isActivated(App.ctx)) }
    // Coroutines started here, including the countdown loop, are cancelled when the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(80.dp))
        // 头像（圆形裁剪）
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape),
            contentAlignment = Alignment.TopStart
        ) {
            Image(
                painter = androidx.compose.ui.res.painterResource(R.mipmap.ic_launcher_fg),
                contentDescription = "logo",
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(18.dp))
        Text("大黄狗加速器", color = InkPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (showFull) "输入卡密并绑定邮箱后激活" else "输入卡密后激活",
            color = InkSecondary, fontSize = 13.sp
        )
        Spacer(Modifier.height(28.dp))

        GlassCard(backdrop, modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { raw ->
                        // 格式化：大写化 + 只留 A-Z0-9 + 强制 4-4-4 连字符
                        val digits = raw.uppercase().replace(Regex("[^A-Z0-9]"), "").take(12)
                        input = buildString {
                            // Hyphens go in before indexes 4 and 8 only. A full card is therefore
                            // 14 characters, and there is never a trailing hyphen.
                            digits.forEachIndexed { i, c ->
                                if (i == 4 || i == 8) append('-')
                                append(c)
                            }
                        }
                    },
                    label = { Text("卡密") },
                    placeholder = { Text("XXXX-XXXX-XXXX") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(14.dp))
                if (showFull) {
                    // 公益模式：填邮箱 + 邮箱验证码
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim().take(64) },
                        label = { Text("绑定邮箱") },
                        placeholder = { Text("name@example.com") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(14.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it.take(8) },
                            label = { Text("验证码") },
                            placeholder = { Text("邮箱验证码") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                        )
                        // The current countdown value is passed in, so clicks during the cooldown
                        // return at once inside doSendCode.
                        GlassButton(
                            backdrop = backdrop,
                            text = if (cd > 0) "${cd}s" else "获取验证码",
                        ) { doSendCode(scope, cd, email, { cd = it }, { status = it }) }
                    }
                }
                Spacer(Modifier.height(16.dp))
                GlassButton(
                    backdrop = backdrop,
                    text = if (busy) "验证中…" else "激活",
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // 若卡密没改动（仍是脱敏态），用真实原卡密发请求
                    val real = if (input == mask(saved)) saved else input
                    // Full mode uses the typed email and code. Otherwise doActivate falls back to
                    // the saved email with an empty code.
                    doActivate(
                        scope, busy, { busy = it }, { status = it },
                        savedEmail, showFull, { showFull = it }, email, code,
                        onActivated, real
                    )
                }
                // Both helpers clear the status before a request, so this message disappears while
                // a new request is being sent.
                if (status.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(status, color = AccentBlue, fontSize = 13.sp,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            if (showFull) "公益模式：卡密可以随便输入，绑定邮箱后即可使用"
            else "已绑定邮箱，输入卡密点激活即可",
            color = AccentBlue, fontSize = 12.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        Text("卡密请联系授权方获取", color = InkSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        GlassButton(
            backdrop = backdrop,
            text = "购买卡密 · QQ：123456789",
            modifier = Modifier.fillMaxWidth(),
        ) {
            ToastKit.show("已复制 QQ：123456789，请前往添加好友购买")
            // Copies the contact number to the system clipboard alongside the toast.
            val cm = App.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("qq", "123456789"))
        }
    }
}

/** 执行一次激活：成功走回调 onActivated；失败显示原因并展开邮箱绑定 */
private fun doActivate(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setStatus: (String) -> Unit,
    savedEmail: String,
    showFull: Boolean,
    setShowFull: (Boolean) -> Unit,
    email: String,
    code: String,
    onActivated: () -> Unit,
    card: String,
) {
    // Ignores the click while a request is running. busy is set true here and cleared only in the
    // Main block below.
    if (busy) return
    setBusy(true); setStatus("")
    scope.launch(Dispatchers.IO) {
        // A null result means success. Any other value is the message to show.
        val err = KamiStore.activate(
            App.ctx, card,
            if (showFull) email else savedEmail,
            if (showFull) code else ""
        )
        withContext(Dispatchers.Main) {
            setBusy(false)
            // A failure in short mode opens full mode, so the next attempt can bind an email with
            // a code. In full mode only the message changes.
            if (err == null) onActivated() else { setStatus(err); if (!showFull) setShowFull(true) }
        }
    }
}

/** 发送邮箱验证码，60 秒冷却 */
private fun doSendCode(
    scope: kotlinx.coroutines.CoroutineScope,
    cd: Int,
    email: String,
    setCd: (Int) -> Unit,
    setStatus: (String) -> Unit,
) {
    // A cooldown is running, so no second code is requested.
    if (cd > 0) return
    // The only check is non-blank and containing "@". For example "a@" passes, while "abc" is
    // rejected.
    if (email.isBlank() || !email.contains("@")) {
        setStatus("请先填写正确的绑定邮箱")
        return
    }
    setStatus("")
    scope.launch(Dispatchers.IO) {
        val err = KamiStore.sendEmailCode(email)
        withContext(Dispatchers.Main) {
            if (err != null) setStatus(err)
            else {
                setStatus("验证码已发送，请查收邮箱")
                // The counter is set to 60 right away, so the button shows "60s" before the first
                // tick.
                setCd(60)
                // The countdown runs without Dispatchers.IO, so it uses the scope's own context.
                // The local t, not the captured cd, drives the loop: 60 one-second ticks bring the
                // button back at 0.
                scope.launch {
                    var t = 60
                    while (t > 0) {
                        delay(1000); t--; setCd(t)
                    }
                }
            }
        }
    }
}

/** 卡密脱敏：XXXX-••••-••••；去掉连字符后不足 12 位时原样返回 */
fun mask(card: String): String {
    val up = card.uppercase()
    val clean = up.replace("-", "")
    // A card that is not 12 characters once hyphens are removed is returned exactly as given,
    // without uppercasing. Empty input therefore returns empty.
    if (clean.length != 12) return card
    // Example: "abcd-efgh-jklm" becomes "ABCDEFGHJKLM", and the result is "ABCD-••••-••••".
    return clean.substring(0, 4) + "-••••-••••"
}
