// Stand-in for the app's backend (which can't be had): an in-memory HTTP server that answers the app's
// form POSTs by path, the Alipay notify call, and the OSS SDK's object PUT. For tests and the example.
package stub.backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

private typealias H = Map<String, String>.() -> String

class BackendServer private constructor(private val http: HttpServer) {
    val url = "http://127.0.0.1:${http.address.port}"

    @Volatile var alertSwitchState = false
    @Volatile var alertSwitchTime = 600
    @Volatile var freetrialSwitchState = false
    /** When set, the object storage refuses uploads (503). */
    @Volatile var ossDown = false

    private class User(val id: Int, val mobile: String, t: Long) {
        var vipExpire = t; var redExpire = t; var vipLevel = 0; var redLevel = "0"
        var trialUsed = false
        var pushToken: String? = null
    }
    private class Pos(val place: String, val lng: String, val lat: String, val time: Long = System.currentTimeMillis())
    private class Link(var remark: String, var permit: Boolean = true)
    private class Msg(val id: Int, val from: Int, val to: Int, val type: Int, val text: String, val time: Long) {
        var status = 1; var updated = time
    }
    private class Fence(val id: Int, val self: Int, val fred: Int) {
        var remark = ""; var distance = 0
    }
    private class Order(val userId: Int, val days: Int, val superVip: Boolean, val redId: Int?) { var paid = false }
    private class Red(val id: Int, val userId: Int, val phone: String, val remark: String, val money: String, val time: Long) {
        var status = 0; var place = "" // 0 unpaid, 1 paid, 2 opened, 3 refunded
    }
    private class Pic(val id: Int, val userId: Int, val time: Long, val place: String)
    private class Refuse(msg: String) : Exception(msg)

    private val lock = Any()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val ids = HashMap<String, Int>()
    private val users = LinkedHashMap<Int, User>()
    private val codes = HashMap<String, String>()
    private val links = LinkedHashMap<Pair<Int, Int>, Link>() // (a, b): a's remark for b, a lets b see him
    private val positions = HashMap<Int, MutableList<Pos>>()
    private val msgs = ArrayList<Msg>()
    private val contacts = HashMap<Int, MutableList<String>>()
    private val fences = ArrayList<Fence>()
    private val feedbacks = ArrayList<Pair<Int, String>>()
    private val orders = HashMap<String, Order>()
    private val reds = ArrayList<Red>()
    private val pics = ArrayList<Pic>()
    private val store = LinkedHashMap<String, ByteArray>()
    private val routes = HashMap<String, H>()
    private val plans = listOf(
        plan(1, "1个月", 18.0, 30.0, 30), plan(2, "6个月", 38.0, 68.0, 180),
        plan(3, "12个月", 58.0, 128.0, 365), plan(4, "永久", 78.0, 98.0, 36500)
    )

    private fun plan(id: Int, d: String, now: Double, orig: Double, days: Int) = linkedMapOf<String, Any>(
        "id" to id, "name" to "VIP", "describe" to d, "now_price" to now, "original_price" to orig, "expire" to days
    )

    private fun now() = System.currentTimeMillis()
    private fun next(kind: String) = ids.merge(kind, 1) { a, b -> a + b }!!
    private fun fmt(t: Long) = SimpleDateFormat(TIME, Locale.CHINA).format(Date(t))
    private fun parse(s: String) = SimpleDateFormat(TIME, Locale.CHINA).parse(s).time
    private fun no(msg: String): Nothing = throw Refuse(msg)
    private fun ok(data: Any? = null, msg: String = "成功") = gson.toJson(mapOf("code" to 200, "msg" to msg, "data" to data))
    private fun fail(msg: String) = gson.toJson(mapOf("code" to 400, "msg" to msg))
    private fun Map<String, String>.s(k: String) = this[k]?.trim() ?: ""
    private fun Map<String, String>.i(k: String) = s(k).toIntOrNull() ?: no("参数错误")
    private fun Map<String, String>.me() = users[i("user_id")] ?: no("用户不存在")
    private fun <T> List<T>.page(p: Map<String, String>): List<T> {
        val n = p["size"]?.toIntOrNull() ?: 20
        return drop(((p["page"]?.toIntOrNull() ?: 1) - 1).coerceAtLeast(0) * n).take(n)
    }
    private fun byMobile(m: String) = users.values.find { it.mobile == m }
    private fun friendsOk(a: Int, b: Int) = links[a to b] ?: no("你们还不是好友")
    private fun md5(b: ByteArray) = MessageDigest.getInstance("MD5").digest(b).joinToString("") { "%02X".format(it) }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun User.json() = linkedMapOf<String, Any>(
        "user_id" to id, "user_mobile" to mobile, "user_vipLevel" to vipLevel, "user_vipExpire" to fmt(vipExpire),
        "redbag_level" to redLevel, "redbag_expire" to fmt(redExpire), "server_time" to fmt(now())
    )
    private fun Msg.json() = linkedMapOf<String, Any>(
        "id" to id, "sendout_user_id" to from, "type" to type, "status" to status,
        "textContent" to text, "create_time" to fmt(time), "lastUpdateTime" to updated
    )
    private fun Pos?.json() = linkedMapOf<String, Any>(
        "place_str" to (this?.place ?: ""), "longitude" to (this?.lng ?: "0"), "latitude" to (this?.lat ?: "0")
    )
    private fun Fence.json() = linkedMapOf<String, Any>("id" to id, "remark" to remark, "distance" to distance)
    private fun Fence.set(p: Map<String, String>) = p.run { remark = s("remark"); distance = i("distance") }

    private fun message(from: Int, to: Int, type: Int, text: String) = msgs.add(Msg(next("msg"), from, to, type, text, now()))

    private fun orderStr(num: String) = listOf(
        "out_trade_no" to num, "notify_url" to "$url/location/charge/aliNotify"
    ).joinToString("&") { "${it.first}=${enc(it.second)}" }

    // <name>_<planId>_<userId>_<channel>_<ALI|WX>_<5 digits>_19, read from the right
    private fun vipOrder(num: String): String {
        val p = num.split("_")
        val user = users[p.getOrNull(p.size - 5)?.toIntOrNull()] ?: no("用户不存在")
        val plan = p.getOrNull(p.size - 6)?.toIntOrNull()
        val days = if (plan == 5) 365 else plans.find { it["id"] == plan }?.get("expire") as Int? ?: no("套餐不存在")
        orders[num] = Order(user.id, days, plan == 5, null)
        return num
    }

    private fun on(path: String, h: H) { routes[path] = h }

    init {
        on("/location/user/sendCode") {
            val m = s("mobile")
            if (!m.matches(Regex("1\\d{10}"))) no("手机号格式不正确")
            val c = (100000 + Random.nextInt(900000)).toString()
            codes[m] = c
            println("[backend] SMS code for $m: $c")
            ok(msg = "发送成功")
        }
        on("/location/user/login") {
            val m = s("mobile")
            if (codes[m] == null || codes[m] != s("code")) no("验证码错误")
            codes.remove(m)
            val u = byMobile(m) ?: User(next("user"), m, now()).also { users[it.id] = it }
            ok(u.json(), "登录成功")
        }
        on("/location/charge/vipInfo") { ok(me().json()) }
        on("/location/user/logout") {
            val id = me().id
            users.remove(id); contacts.remove(id)
            links.keys.removeIf { it.first == id || it.second == id }
            msgs.removeIf { it.from == id || it.to == id }
            ok(msg = "注销成功")
        }
        on("/location/user/pushToken") { me().pushToken = s("device_token"); ok() }
        on("/location/user/feedback") {
            if (s("content").isBlank()) no("请输入反馈内容")
            feedbacks.add(i("user_id") to s("content")); ok(msg = "提交成功")
        }
        on("/location/user/getShareUrl") {
            ok(mapOf("title" to "和家人互相查看位置", "content" to "下载地址：", "down_url" to "$url/download"))
        }
        on("/location/config/switchList") {
            ok(mapOf(
                "freeuse_switch" to false, "pay_friends_new_switch" to false,
                "alert_switch" to mapOf("state" to alertSwitchState, "time" to alertSwitchTime),
                "freetrial_switch" to mapOf("state" to freetrialSwitchState)
            ))
        }
        on("/location/charge/freeTrial") {
            val u = me()
            if (u.trialUsed) no("您已经试用过了")
            u.trialUsed = true
            ok(mapOf("expire_time" to now() + 30 * 60_000L), "试用开通成功")
        }

        on("/location/first/uploadPlace") {
            positions.getOrPut(me().id) { ArrayList() }.add(Pos(s("place_str"), s("longitude"), s("latitude")))
            ok()
        }
        on("/location/first/friendList") {
            val id = i("user_id")
            ok(links.filterKeys { it.first == id }.map { (k, l) ->
                val f = k.second
                val p = positions[f]?.lastOrNull()
                linkedMapOf<String, Any>("user_id" to f, "remark" to l.remark) + p.json() +
                    mapOf("create_time" to (p?.let { fmt(it.time) } ?: ""), "permission" to l.permit,
                        "fred_permission" to (links[f to id]?.permit ?: false))
            })
        }
        on("/location/notice/sendInvite") {
            val u = me()
            val f = byMobile(s("fred_phone")) ?: no("对方还未注册，请邀请对方下载")
            if (f.id == u.id) no("不能添加自己")
            if (links.containsKey(u.id to f.id)) no("你们已经是好友了")
            message(u.id, f.id, 1, "${u.mobile}请求添加您为好友")
            ok(msg = "发送成功")
        }
        on("/location/first/deleFriend") {
            val a = i("user_id"); val b = i("dele_id")
            friendsOk(a, b)
            links.remove(a to b); links.remove(b to a)
            ok(msg = "删除成功")
        }
        on("/location/first/updateMark") {
            if (s("remark").isBlank()) no("备注不能为空")
            friendsOk(i("user_id"), i("fred_id")).remark = s("remark")
            ok(msg = "修改成功")
        }
        on("/location/first/alterPermit") {
            friendsOk(i("user_id"), i("fred_id")).permit = s("permit") == "1"
            ok(msg = "设置成功")
        }
        on("/location/first/checkTrack") {
            val id = i("user_id"); val f = i("fred_id")
            if (f != id && links[f to id]?.permit != true) no("对方未允许您查看轨迹")
            val range = parse(s("start_time"))..parse(s("end_time"))
            ok(positions[f].orEmpty().filter { it.time / 1000 * 1000 in range }.map {
                mapOf("latitude" to it.lat, "longitude" to it.lng)
            })
        }

        on("/location/notice/noticeList") {
            val id = i("user_id"); val t = i("type")
            ok(msgs.filter { (it.to == id || it.type == 1 && it.from == id) && (t == -1 || it.type == t) }
                .asReversed().page(this).map { it.json() })
        }
        on("/location/notice/agreeInvite") {
            val id = i("user_id"); val n = i("notice_id")
            val m = msgs.find { it.id == n && it.type == 1 && it.to == id && it.status == 1 } ?: no("该邀请已失效")
            m.status = 2; m.updated = now()
            links.getOrPut(id to m.from) { Link(users[m.from]!!.mobile) }
            links.getOrPut(m.from to id) { Link(users[id]!!.mobile) }
            ok(msg = "已同意")
        }
        on("/location/notice/refuseInvite") {
            val id = i("user_id"); val n = i("notice_id")
            val m = msgs.find { it.id == n && it.type == 1 && it.to == id && it.status == 1 } ?: no("该邀请已失效")
            m.status = 3; m.updated = now()
            ok(msg = "已拒绝")
        }

        on("/location/urgency/fastLinkmanList") { ok(contacts[i("user_id")].orEmpty().map { mapOf("fred_phone" to it) }) }
        on("/location/urgency/addFastLinkman") {
            val list = contacts.getOrPut(me().id) { ArrayList() }
            val m = s("fred_phone")
            if (!m.matches(Regex("\\d{11}"))) no("手机号格式不正确")
            if (m in list) no("该联系人已存在")
            list.add(m); ok(msg = "添加成功")
        }
        on("/location/urgency/deleFastLinkman") {
            if (contacts[i("user_id")]?.remove(s("fred_phone")) != true) no("该联系人不存在")
            ok(msg = "删除成功")
        }
        on("/location/urgency/sendHelpMessage") {
            val u = me()
            val list = contacts[u.id].orEmpty()
            if (list.isEmpty()) no("请先添加紧急联系人")
            val place = positions[u.id]?.lastOrNull()?.place?.ifBlank { null } ?: "未知"
            list.mapNotNull { byMobile(it) }.forEach { message(u.id, it.id, 2, "${u.mobile}向您发出紧急求助，最后位置：$place") }
            ok(msg = "发送成功")
        }

        on("/location/first/scopeList") {
            val a = i("self_user_id"); val b = i("fred_user_id")
            ok(fences.filter { it.self == a && it.fred == b }.map { it.json() })
        }
        on("/location/first/plusScope") {
            fences.add(Fence(next("fence"), i("self_user_id"), i("fred_user_id")).apply { set(this@on) })
            ok(msg = "添加成功")
        }
        on("/location/first/updateScope") {
            val id = i("id")
            (fences.find { it.id == id } ?: no("围栏不存在")).set(this)
            ok(msg = "修改成功")
        }
        on("/location/first/deleteScope") {
            val id = i("id")
            if (!fences.removeIf { it.id == id }) no("围栏不存在")
            ok(msg = "删除成功")
        }

        on("/location/charge/memberList") { ok(plans) }
        on("/location/charge/aliPaymentAndroid") {
            ok(mapOf("str" to orderStr(vipOrder(s("buy_order_number")))))
        }
        on("/usercenter/payment/weixinPaymentAndroid") {
            val num = vipOrder(s("buy_order_number"))
            val nonce = Random.nextLong().toString(16)
            val ts = (now() / 1000).toString()
            gson.toJson(mapOf("responseData" to mapOf("notify_url" to "$url/location/charge/wxNotify", "app_response" to mapOf(
                "appid" to "wx_stand_in", "partnerid" to "stand_in", "prepayid" to num, "noncestr" to nonce,
                "timestamp" to ts, "package" to "Sign=WXPay", "sign" to md5("$num$nonce$ts".toByteArray())
            ))))
        }
        on("/location/charge/aliNotify") {
            val o = orders[s("out_trade_no")]
            if (o != null && !o.paid && s("trade_status") == "TRADE_SUCCESS") {
                o.paid = true
                val u = users[o.userId]
                val add = o.days * 86_400_000L
                when {
                    o.redId != null -> reds.find { it.id == o.redId }?.status = 1
                    u == null -> {}
                    o.superVip -> { u.redExpire = maxOf(now(), u.redExpire) + add; u.redLevel = "1" }
                    else -> { u.vipExpire = maxOf(now(), u.vipExpire) + add; u.vipLevel = 1 }
                }
            }
            "success"
        }

        on("/location/redbagpicture/createAliRedBag") {
            val u = me()
            val r = Red(next("red"), u.id, s("user_phone"), s("notice_remark"), s("fred_receive_money"), now())
            reds.add(r)
            orders[s("buy_order_number")] = Order(u.id, 0, false, r.id)
            ok(mapOf("str" to orderStr(s("buy_order_number"))))
        }
        on("/location/redbagpicture/redbagList") {
            val id = i("user_id")
            ok(mapOf("lists" to reds.filter { it.userId == id && it.status in 1..2 }.asReversed().page(this).map {
                linkedMapOf<String, Any>("id" to it.id, "user_phone" to it.phone, "notice_remark" to it.remark,
                    "fred_receive_money" to it.money, "create_time" to fmt(it.time), "status" to it.status, "place_str" to it.place)
            }))
        }
        on("/location/redbagpicture/pictureList") {
            val id = i("user_id")
            ok(mapOf("lists" to pics.filter { it.userId == id }.asReversed().page(this).map {
                mapOf("id" to it.id, "create_time" to fmt(it.time), "place_str" to it.place)
            }))
        }
        on("/location/redbagpicture/pictureRemove") {
            val id = i("user_id"); val p = i("photo_id")
            if (!pics.removeIf { it.id == p && it.userId == id }) no("照片不存在")
            ok(msg = "删除成功")
        }
        on("/location/redbagpicture/refund") {
            val id = i("user_id"); val r = i("red_id")
            (reds.find { it.id == r && it.userId == id && it.status == 1 } ?: no("该红包无法退款")).status = 3
            ok(msg = "退款成功")
        }
        on("/location/redbagpicture/redbagTime") {
            val id = i("user_id")
            ok(fmt(reds.filter { it.userId == id && it.status in 1..2 }.maxOfOrNull { it.time } ?: no("暂无记录")))
        }
        on("/location/redbagpicture/pictureTime") {
            val id = i("user_id")
            ok(fmt(pics.filter { it.userId == id }.maxOfOrNull { it.time } ?: no("暂无记录")))
        }
    }

    private fun form(s: String?) = s.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore("=")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        var code = 200
        val out = synchronized(lock) {
            when (ex.requestMethod) {
                "PUT" -> if (ossDown) "<Error><Code>ServiceUnavailable</Code></Error>".toByteArray().also { code = 503 }
                else { store[path.drop(1)] = body; ByteArray(0) }
                else -> routes[path]?.let { h ->
                    val p = form(String(body, Charsets.UTF_8))
                    (try { p.h() } catch (e: Refuse) { fail(e.message!!) } catch (e: Exception) { fail("参数错误") })
                        .toByteArray(Charsets.UTF_8)
                } ?: ByteArray(0).also { code = 404 }
            }
        }
        if (ex.requestMethod == "POST") ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    fun stop() = http.stop(0)

    fun smsCode(mobile: String): String? = synchronized(lock) { codes[mobile] }

    /** The H5 page when a friend opens userId's picture link. */
    fun addPicture(userId: Int, placeStr: String) = synchronized(lock) { pics.add(Pic(next("pic"), userId, now(), placeStr)) }

    /** The H5 page when a friend opens a paid red packet. */
    fun openRedPacket(redId: Int, placeStr: String) = synchronized(lock) {
        val r = reds.find { it.id == redId && it.status == 1 } ?: error("red packet $redId is not open to take")
        r.status = 2; r.place = placeStr
    }

    fun user(mobile: String): Map<String, Any>? = synchronized(lock) { byMobile(mobile)?.json() }
    fun userById(id: Int): Map<String, Any>? = synchronized(lock) { users[id]?.json() }
    fun pushToken(userId: Int): String? = synchronized(lock) { users[userId]?.pushToken }
    fun messages(userId: Int): List<Map<String, Any>> =
        synchronized(lock) { msgs.filter { it.to == userId }.map { it.json() } }

    fun positions(userId: Int): List<Map<String, Any>> = synchronized(lock) { positions[userId].orEmpty().map { it.json() } }
    fun feedbacks(): List<Pair<Int, String>> = synchronized(lock) { ArrayList(feedbacks) }

    /** OSS objects by "bucket/key". */
    val files: Map<String, ByteArray> get() = synchronized(lock) { LinkedHashMap(store) }

    companion object {
        private const val TIME = "yyyy-MM-dd HH:mm:ss"

        fun start(): BackendServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return BackendServer(http).also { b -> http.createContext("/") { b.handle(it) }; http.start() }
        }
    }
}
