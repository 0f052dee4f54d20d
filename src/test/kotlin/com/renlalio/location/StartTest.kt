/*
 * Follows a first launch: SplashActivity asks for OpenAgreementActivity, the agreement's OK result
 * is fed back by hand, and after a main-looper delay HomeActivity starts with five tabs. It then
 * checks that a later splash launch starts nothing, and that after an SMS login the backend stores
 * the push token set up once the agreement was accepted.
 */
package com.renlalio.location

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renlalio.baselibrary.ui.OpenAgreementActivity
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.SplashActivity
import com.renlalio.location.fragment.TabMessageFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    @Test
    fun launcherGoesThroughAgreementToHomeWithFiveTabsAndRegistersForPush() {
        val splash = AppTestSupport.launch(SplashActivity::class.java, Intent(Intent.ACTION_MAIN))
        // With no agreement recorded yet, the splash starts the agreement screen first.
        val asked = shadowOf(splash).nextStartedActivity
        assertEquals(OpenAgreementActivity::class.java.name, asked.component?.className)

        val agreement = AppTestSupport.launch(OpenAgreementActivity::class.java, asked)
        // The sure button records the agreement and sets RESULT_OK on the agreement screen.
        agreement.findViewById<android.view.View>(com.renlalio.baselibrary.R.id.sure).performClick()
        assertTrue(OpenAgreementActivity.isAgreement())
        assertEquals(Activity.RESULT_OK, shadowOf(agreement).resultCode)
        // The result is not delivered to the splash on its own, so it is passed back here.
        shadowOf(splash).receiveResult(asked, Activity.RESULT_OK, null)
        // Runs main-thread posts due within 1600 ms, including the splash's jump to home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        val home = AppTestSupport.launch(HomeActivity::class.java, next)
        assertEquals(5, home.findViewById<TabLayout>(R.id.homeTabLayout).tabCount)
        assertEquals(5, home.findViewById<ViewPager>(R.id.homeViewPager).adapter!!.count)
        assertTrue(home.supportFragmentManager.fragments.any { it is TabMessageFragment })
        // The agreement is kept: the next start asks no more.
        assertEquals(null, shadowOf(AppTestSupport.launch(SplashActivity::class.java)).nextStartedActivity)

        // After an SMS login the backend holds the push token that the agreement's set-up registered.
        val token = PushHelper.deviceToken!!
        val user = AppTestSupport.login("13800000026")
        AppTestSupport.waitFor { AppTestSupport.server.pushToken(user.user_id) == token }
    }
}
