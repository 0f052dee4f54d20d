package com.renlalio.location

import android.os.Looper
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.model.LoginViewModel
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendServer

/**
 * Shared by the tests: one backend replacement per JVM, the app pointed at it, and helpers that
 * wait for its replies on the main looper.
 */
object AppTestSupport {
    val server: BackendServer by lazy {
        BackendServer.start().also { System.setProperty("location.server", it.url) }
    }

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

    /** Clears what the app keeps between runs: the stored user and settings. */
    fun reset() {
        server
        BaseConstant.context.getSharedPreferences("location_sp", 0).edit().clear().commit()
        UserInfo2.logOut()
    }
}
