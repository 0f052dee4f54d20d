package com.renlalio.location

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.baselibrary.ui.AgreementType
import com.renlalio.baselibrary.ui.OpenAgreementActivity
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.ui.WebViewActivity
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.payVip
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.SplashActivity
import com.renlalio.location.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun refusingTheAgreementClosesTheSplash() {
        val splash = AppTestSupport.launch(SplashActivity::class.java)
        shadowOf(splash).receiveResult(shadowOf(splash).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertTrue(splash.isFinishing)
        assertFalse(OpenAgreementActivity.isAgreement())
    }

    @Test
    fun agreementPrivacyAndLocationProtocolAreShown() {
        val content = AppTestSupport.launch(AgreementContentActivity::class.java,
            AgreementContentActivity.getIntent(RuntimeEnvironment.getApplication(), AgreementType.fuwu))
        val text = content.findViewById<TextView>(com.renlalio.baselibrary.R.id.agreementContent).text.toString()
        assertTrue(text.contains(content.getString(R.string.app_name)) && text.contains("星河示范企业"))

        val privacy = AppTestSupport.launch(PrivacyStatementActivity::class.java)
        assertEquals(privacy.getString(R.string.privacyStatement),
            privacy.findViewById<TextView>(com.renlalio.baselibrary.R.id.agreementContent).text.toString())

        val protocolView = LocationProtocolView(content)
        assertTrue(protocolView.isSelected)
        protocolView.performClick()
        assertFalse(protocolView.isSelected)
        protocolView.findViewById<View>(R.id.locationProtocol).performClick()
        val web = AppTestSupport.launch(WebViewActivity::class.java, shadowOf(content).nextStartedActivity)
        val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertEquals("file:///android_asset/location_protocol.html", url)
    }

    @Test
    fun smsLoginChecksInputAndKeepsTheUser() {
        val screen = AppTestSupport.launch(PhoneLoginActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.inputPhoneNumber)
        val code = screen.findViewById<EditText>(R.id.inputVerifyCode)
        phone.setText("1380000")
        screen.findViewById<View>(R.id.getVerifyCode).performClick()
        assertEquals("请输入11位的手机号", lastToast())

        phone.setText("13800000001")
        screen.findViewById<View>(R.id.getVerifyCode).performClick()
        waitFor { server.smsCode("13800000001") != null && lastToast() == "验证码已成功发送到你的手机上" }
        assertFalse(screen.findViewById<View>(R.id.getVerifyCode).isEnabled)

        screen.findViewById<View>(R.id.toLogin).performClick()
        assertEquals("请先同意用户协议", lastToast())
        screen.findViewById<View>(R.id.protocol).performClick()
        screen.findViewById<View>(R.id.toLogin).performClick()
        assertEquals("请输入验证码", lastToast())
        code.setText("000000".takeIf { it != server.smsCode("13800000001") } ?: "111111")
        screen.findViewById<View>(R.id.toLogin).performClick()
        waitFor { lastToast() == "验证码错误" }
        assertNull(UserInfo2.userInfo)

        code.setText(server.smsCode("13800000001"))
        screen.findViewById<View>(R.id.toLogin).performClick()
        waitFor { screen.isFinishing }
        assertEquals("13800000001", UserInfo2.userInfo?.user_mobile)

        // A new process reads the stored user back.
        UserInfo2.userInfoLiveData.value = null
        UserInfo2.visitorLogin()
        assertEquals("13800000001", UserInfo2.userInfo?.user_mobile)
    }

    @Test
    fun oneClickLoginIsUnavailableAndOpensSmsLogin() {
        val login = AppTestSupport.launch(PhoneLoginActivity::class.java)
        login.findViewById<View>(R.id.oneLogin).performClick()
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("一键登录不可用，请使用验证码登录", lastToast())
    }

    private fun myTab(): Pair<HomeActivity, View> {
        val home = AppTestSupport.launch(HomeActivity::class.java)
        return home to home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
    }

    @Test
    fun profileShowsMobileAndVipStateThenLogsOut() {
        login("13800000002")
        val (home, view) = myTab()
        assertEquals("13800000002", view.findViewById<TextView>(R.id.userName).text.toString())
        assertFalse(view.findViewById<View>(R.id.vipView).isShown)

        payVip(home)
        waitFor { view.findViewById<View>(R.id.vipView).isShown }
        assertEquals("永久VIP", view.findViewById<TextView>(R.id.vipGrade).text.toString())

        view.findViewById<View>(R.id.logout).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { UserInfo2.userInfo == null }
        assertEquals("点击登录", view.findViewById<TextView>(R.id.userName).text.toString())
    }

    @Test
    fun writeOffAsksTwiceAndRemovesTheAccount() {
        login("13800000003")
        val (_, view) = myTab()
        view.findViewById<View>(R.id.writeOff).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        val second = ShadowDialog.getLatestDialog()
        assertTrue(second.isShowing)
        second.findViewById<View>(R.id.confirm).performClick()
        waitFor { UserInfo2.userInfo == null }
        assertNull(server.user("13800000003"))
        assertFalse(second.isShowing)
    }
}
