/*
 * Robolectric tests that drive the membership flow through real screens: opening VIP from home,
 * picking and paying a plan, the prompt on leaving unpaid, the super VIP plan, the free trial and
 * the pay tip on home start. Each test starts from AppTestSupport.reset(), logs in with its own
 * phone number and clicks views. It then checks started intents, the latest toast or dialog,
 * UserInfo2 and the server's records. Server-side switches reach the app through fetchSwitches,
 * and an Alipay call pays only when PayTask.payNext is set.
 */
package com.renlalio.location

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.location.AppTestSupport.await
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.payVip
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity
import com.renlalio.location.activity.OpenMemberActivity_old
import com.renlalio.location.activity.SuccessDialog
import com.renlalio.location.dialog.EnterAppPayDialogUtil
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.model.OpenMemberViewModel
import com.twx.androidposition.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VipTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Robolectric hands back each recorded start once, so this call consumes the next one. Null
     * means no activity was started since the previous call, which the permanent-member check
     * depends on.
     */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    /**
     * Asks the app to reload its switch config, then polls until both PagerEnum switches equal the
     * server's current settings, so screens launched afterwards read the new values.
     */
    private fun fetchSwitches() {
        AdUtil.askADConfig()
        waitFor { PagerEnum.alertSwitch.state == server.alertSwitchState && PagerEnum.freetrialSwitch.state == server.freetrialSwitchState }
    }

    @Test
    fun openVipGoesToLoginTheMemberPageOrSaysPermanent() {
        val home = launch(HomeActivity::class.java)
        home.openVip()
        assertEquals(PhoneLoginActivity::class.java.name, started(home))
        // An order the server refuses with an error body fails the payment.
        assertEquals("服务器异常", await<String> { ok, _ ->
            OpenMemberViewModel().payByWxOrAli2(home, PayBean2.getPayParameter(VipInfo(), PayType.ali), PayType.ali, {}, ok)
        })
        login("13400000001")
        // Once logged in, and with payAndFriendsNewSwitch not yet turned on, the same call opens
        // the old member page; turning the switch on routes it to the new one.
        home.openVip()
        assertEquals(OpenMemberActivity_old::class.java.name, started(home))
        PagerEnum.payAndFriendsNewSwitch = true
        home.openVip()
        assertEquals(OpenMemberActivity::class.java.name, started(home))
        payVip(home)
        // After payVip has paid, openVip starts nothing and only toasts that the user is already a
        // permanent member.
        home.openVip()
        assertNull(started(home))
        assertEquals("您已经是永久会员", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun memberPageListsPlansAndPaysOnlyWhenTheTestSaysSo() {
        val me = login("13400000002")
        val screen = launch(OpenMemberActivity::class.java)
        val rows = screen.findViewById<LinearLayout>(R.id.vipListView)
        // Plan rows are filled in asynchronously, so wait until all four are laid out before
        // reading them; the first row starts selected.
        waitFor { rows.childCount == 4 }
        assertEquals("永久", rows.getChildAt(0).findViewById<TextView>(R.id.des).text.toString())
        assertTrue(rows.getChildAt(0).isSelected)
        rows.getChildAt(2).performClick()
        assertEquals(listOf(false, false, true, false), (0 until 4).map { rows.getChildAt(it).isSelected })

        // PayTask.payNext is not set, so the Alipay call comes back unpaid and the screen toasts
        // an unfinished payment.
        screen.findViewById<View>(R.id.alipay).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付未完成" }
        // The WeChat toast appears at once, while WXPayEntryActivity.appid only later takes the
        // appid from the server's WeChat order, hence the poll; neither attempt makes the user
        // VIP.
        screen.findViewById<View>(R.id.wechat).performClick()
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        waitFor { WXPayEntryActivity.appid == "wx_stand_in" }
        assertFalse(UserInfo2.isVip())

        // payNext lets exactly one Alipay call pay; the success dialog and the VIP flag both come
        // after the click returns, so both are polled.
        PayTask.payNext = true
        screen.findViewById<View>(R.id.alipay).performClick()
        waitFor { ShadowDialog.getLatestDialog() is SuccessDialog && UserInfo2.isVip() }
        // The third row is the 6-month plan: VIP, not permanent.
        assertFalse(UserInfo2.userInfo!!.isPermanentVip())
        assertEquals(UserInfo2.userInfo!!.user_vipExpire, server.userById(me.user_id)!!["user_vipExpire"])
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.end).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun leavingUnpaidAsksOnceAndSuperVipPaysItsFixedPlan() {
        login("13400000003")
        val screen = launch(OpenMemberActivity_old::class.java)
        waitFor { screen.findViewById<LinearLayout>(R.id.vipListView).childCount == 4 }
        // With no plans from the server, paying says the service failed.
        screen.vipList.value = emptyList()
        screen.findViewById<View>(R.id.alipay).performClick()
        assertEquals("服务异常", ShadowToast.getTextOfLatestToast())
        // On an unpaid screen the first finish is held back and a dialog shows instead; after it
        // is confirmed, the next finish goes through, so the prompt comes only once.
        screen.finish()
        assertFalse(screen.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        screen.finish()
        assertTrue(screen.isFinishing)

        // With alertSwitch on, set directly on PagerEnum rather than fetched, leaving shows a
        // PayTipDialog of the leave type instead.
        PagerEnum.alertSwitch.state = true
        val other = launch(OpenMemberActivity_old::class.java)
        other.finish()
        assertFalse(other.isFinishing)
        assertEquals(PayTipDialog.PayTipType.leave, (ShadowDialog.getLatestDialog() as PayTipDialog).payType)

        PayTask.payNext = true
        // await returns once paySuperVip calls back; the super VIP flag is then polled, and buying
        // super VIP must leave the ordinary VIP flag off.
        await<Unit> { ok, fail -> OpenMemberViewModel().paySuperVip(other, PayType.ali, { ok(Unit) }, fail) }
        waitFor { UserInfo2.isSuperVip() }
        assertFalse(UserInfo2.userInfo!!.isVip())
    }

    @Test
    fun trialStartsOnceAndEndsAtItsExpiry() {
        // The switch is set on the server only for the fetch and put back in finally, so a fetch
        // that times out still leaves it off.
        server.freetrialSwitchState = true
        try {
            fetchSwitches()
        } finally {
            server.freetrialSwitchState = false
        }
        login("13400000004")
        val screen = launch(OpenMemberActivity_old::class.java)
        assertTrue(screen.findViewById<View>(R.id.tryUse).isShown)
        screen.findViewById<View>(R.id.tryUse).performClick()
        waitFor { screen.isFinishing }
        assertEquals("试用开通成功", ShadowToast.getTextOfLatestToast())
        assertTrue(PagerEnum.trialTime() && UserInfo2.isVip())
        val expiry = PagerEnum.trialExpireTime()
        // The trial runs 30 minutes from when it was granted; the one-minute window absorbs the
        // time elapsed since then.
        assertTrue(expiry - System.currentTimeMillis() in 29 * 60_000L..30 * 60_000L)
        val home = launch(HomeActivity::class.java)
        home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.homeViewPager).currentItem = 4
        val my = home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
        assertEquals("试用会员", my.findViewById<TextView>(R.id.vipGrade).text.toString())

        // A second trial is refused and nothing extends the first.
        launch(OpenMemberActivity_old::class.java).findViewById<View>(R.id.tryUse).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "您已经试用过了" }
        assertEquals(expiry, PagerEnum.trialExpireTime())
    }

    @Test
    fun payTipShowsForALoggedInNonVipOnHomeStartAndAfterTimeAway() {
        // A one-second alert time lets a short sleep cross the away threshold; both server values
        // are put back after the fetch.
        server.alertSwitchState = true
        server.alertSwitchTime = 1
        try {
            fetchSwitches()
        } finally {
            server.alertSwitchState = false
            server.alertSwitchTime = 600
        }
        ReflectionHelpers.setStaticField(EnterAppPayDialogUtil::class.java, "isOpenApp", true)
        login("13400000005")
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val tip = ShadowDialog.getLatestDialog() as PayTipDialog
        assertEquals(PayTipDialog.PayTipType.place, tip.payType)
        tip.findViewById<View>(R.id.payTipNext).performClick()
        assertEquals(OpenMemberActivity_old::class.java.name, started(controller.get()))

        // Away for less than the configured time (1 s here): nothing; longer: the tip again.
        controller.pause().stop()
        controller.restart().resume()
        assertTrue(ShadowDialog.getLatestDialog() === tip)
        controller.pause().stop()
        // Sleeping 1.1 s passes the 1 s threshold, so the resume brings up a fresh PayTipDialog.
        Thread.sleep(1100)
        controller.restart().resume()
        assertFalse(ShadowDialog.getLatestDialog() === tip)
        assertTrue(ShadowDialog.getLatestDialog() is PayTipDialog)
        controller.pause().stop().destroy()
    }
}
