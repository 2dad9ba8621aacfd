package com.cydara.liquidaccel.data

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.cydara.liquidaccel.App
import com.cydara.liquidaccel.R
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 卡密授权：激活、邮箱验证码、在线校验都走卡密服务器（与 UP/NT/KD 同一服务器、同一行协议：
 * 一行请求，一行 JSON 应答，code 为 0 表示成功，否则 msg 为原因）。激活所得信息存本地。
 */
object KamiStore {
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("kami", Context.MODE_PRIVATE)

    /** 服务器地址取自资源 kami_server_host / kami_server_port。 */
    fun serverAddr(): Pair<String, Int> =
        App.ctx.getString(R.string.kami_server_host) to App.ctx.resources.getInteger(R.integer.kami_server_port)

    /** 解析一行 JSON 应答；不是 JSON 返回 null。 */
    fun parseResp(line: String): JSONObject? = try { JSONObject(line) } catch (_: Exception) { null }

    /** 发一行请求、读一行应答；连不上或应答无法解析返回 null。 */
    private fun request(line: String): JSONObject? = try {
        val (h, p) = serverAddr()
        Socket().use { s ->
            s.connect(InetSocketAddress(h, p), 8000)
            s.soTimeout = 8000
            s.getOutputStream().write("$line\n".toByteArray(Charsets.UTF_8))
            s.getOutputStream().flush()
            VerStore.readLine(s.getInputStream())?.let { parseResp(it) }
        }
    } catch (_: Exception) { null }

    private fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    fun cardNo(ctx: Context): String = sp(ctx).getString("card", "") ?: ""
    fun bindEmail(ctx: Context): String = sp(ctx).getString("email", "") ?: ""
    fun isActivated(ctx: Context): Boolean = sp(ctx).getBoolean("activated", false) && cardNo(ctx).isNotBlank()
    fun dynUuid(ctx: Context): String = sp(ctx).getString("uuid", "") ?: ""
    fun dynSid(ctx: Context): String = sp(ctx).getString("sid", "") ?: ""

    /** 公益流量卡：按剩余流量计，而非到期时间。 */
    fun isGy(ctx: Context): Boolean = sp(ctx).getBoolean("gy", false)
    fun gyLeftBytes(ctx: Context): Long = sp(ctx).getLong("gyLeft", 0L)

    /** 距到期的毫秒数；无到期时间（永久）为 -1。 */
    fun remainingMs(ctx: Context): Long {
        val e = sp(ctx).getLong("expire", 0L)
        return if (e <= 0L) -1L else maxOf(0L, e - System.currentTimeMillis())
    }

    fun expireText(ctx: Context): String {
        val e = sp(ctx).getLong("expire", 0L)
        return when {
            !isActivated(ctx) -> "未激活"
            e <= 0L -> "永久"
            else -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(e))
        }
    }

    /** 激活；成功返回 null 并保存授权信息，失败返回原因。 */
    fun activate(ctx: Context, card: String, email: String, code: String): String? {
        if (card.isBlank()) return "请输入卡密"
        val r = request("AC:$card:$email:$code:${deviceId(ctx)}") ?: return "无法连接服务器，请检查网络"
        if (r.optInt("code", -1) != 0) return r.optString("msg", "激活失败")
        sp(ctx).edit()
            .putString("card", card).putString("email", email).putBoolean("activated", true)
            .putLong("expire", r.optLong("expire", 0L))
            .putBoolean("gy", r.optBoolean("gy", false)).putLong("gyLeft", r.optLong("left", 0L))
            .putString("uuid", r.optString("uuid", "")).putString("sid", r.optString("sid", ""))
            .apply()
        return null
    }

    /** 请求发送邮箱验证码；成功返回 null，失败返回原因。 */
    fun sendEmailCode(email: String): String? {
        val r = request("EC:$email") ?: return "无法连接服务器，请检查网络"
        return if (r.optInt("code", -1) == 0) null else r.optString("msg", "发送失败")
    }

    /** 在线校验本设备的授权；服务器明确通过才为 true。 */
    fun verifyOnline(ctx: Context): Boolean =
        request("VO:${cardNo(ctx)}:${deviceId(ctx)}")?.optInt("code", -1) == 0

    /** 清除卡密：下次需重新激活。 */
    fun clear(ctx: Context) {
        sp(ctx).edit().remove("card").remove("activated").apply()
    }

    /** 退出登录：清除全部授权信息（随后进程退出，故同步写）。 */
    fun logout(ctx: Context) {
        sp(ctx).edit().clear().commit()
    }
}
