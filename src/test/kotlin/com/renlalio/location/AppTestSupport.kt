package com.renlalio.location

import android.Manifest
import android.app.Activity
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.amap.api.services.core.PlatformGeocoder
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.model.MessageViewModel
import com.renlalio.location.model.OpenMemberViewModel
import com.renlalio.location.service.LocationUpdateService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import java.util.Locale
import android.content.Intent
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.PagerEnum
import org.robolectric.android.controller.ActivityController
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/**
 * Shared by the tests: one backend replacement per sandbox, the app pointed at it, and helpers that
 * wait for its replies on the main looper.
 */
object AppTestSupport {
    val server: BackendServer by lazy { BackendServer.start() }

    /** Runs the main looper until condition holds (replies arrive from Volley's threads). */
    fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Signs in through the app's own LoginViewModel with the code the backend sent. */
    fun login(mobile: String): UserInfo2 {
        server
        var done = false
        val model = LoginViewModel()
        model.getVerifyCode(mobile, { done = true }, { throw AssertionError(it) })
        waitFor { done }
        done = false
        model.bindMobile(mobile, server.smsCode(mobile)!!, { done = true }, { throw AssertionError(it) })
        waitFor { done && UserInfo2.userInfo?.user_mobile == mobile }
        return UserInfo2.userInfo!!
    }

    /** Runs an asynchronous app call and returns what it hands to its success callback. */
    fun <T> await(call: (success: (T) -> Unit, fail: (String) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call({ result = Result.success(it) }, { result = Result.failure(AssertionError(it)) })
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** Pays the permanent plan through the app, the Alipay stand-in told to pay this once. */
    fun payVip(activity: Activity) {
        PayTask.payNext = true
        await<Unit> { ok, fail ->
            OpenMemberViewModel().payByWxOrAli2(activity, PayBean2.getPayParameter(VipInfo(), PayType.ali), PayType.ali, { ok(Unit) }, fail)
        }
        waitFor { UserInfo2.userInfo?.isVip() == true }
    }

    /** The device reports a fix with this address; the app's location service (a new one unless running is given) uploads it. */
    fun reportPosition(latitude: Double, longitude: Double, address: String, running: LocationUpdateService? = null) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(PlatformGeocoder.of(app)).setFromLocation(listOf(Address(Locale.CHINA).also {
            it.setAddressLine(0, address)
            it.latitude = latitude
            it.longitude = longitude
        }))
        val userId = UserInfo2.userInfo!!.user_id
        val count = server.positions(userId).size
        // A service started before the grant tries again at its interval.
        val service = running?.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) }
            ?: Robolectric.buildService(LocationUpdateService::class.java).create().get()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
        waitFor { server.positions(userId).size > count }
        service.onDestroy()
    }

    /** a invites b through the app's view models and b agrees. */
    fun makeFriends(a: String, b: String) {
        login(b)
        val userA = login(a)
        await<Unit> { ok, fail -> HomeViewModel().requestAddFriends(userA.user_id, b, { ok(Unit) }, fail) }
        val userB = login(b)
        val invite = await<List<MessageBean>> { ok, fail ->
            MessageViewModel().requestMessage(MessageFragment.MessageType.friends, userB.user_id, 1, ok, fail)
        }.first { it.sendout_user_id == userA.user_id && it.status == 1 }
        await<Unit> { ok, fail -> MessageViewModel().requestAgree(userB.user_id, invite.id, userA.user_id, { ok(Unit) }, fail) }
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** Starts an activity as the system would and keeps it for reset() to close. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T = launchController(cls, intent).get()

    fun <T : Activity> launchController(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().visible()

    /** Closes the screens of the last test and clears what the app keeps in memory. */
    fun reset() {
        // Each Robolectric sandbox (one per graphics mode) has its own backend replacement: the app
        // is pointed at this one.
        System.setProperty("location.server", server.url)
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // Replies still on their way belong to the last test.
        BaseConstant.volley.cancelAll { true }
        shadowOf(Looper.getMainLooper()).idle()
        UserInfo2.logOut()
        PagerEnum.freeuseSwitch = false
        PagerEnum.payAndFriendsNewSwitch = false
        PagerEnum.alertSwitch.state = false
        PagerEnum.freetrialSwitch.state = false
    }
}
