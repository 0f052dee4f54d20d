/*
 * Drives the screens reached from the fifth home page under Robolectric (feedback, the question
 * list and its answers, tutorials, settings, about and permission pages), plus the process-wide
 * uncaught-exception handler. Most tests reset shared state, launch HomeActivity, turn its
 * ViewPager to index 4 where MyFragment lives, click a row, and pass the started Intent to launch
 * to build the next screen. The results checked are toasts, clipboard contents, started intents
 * and records on the fake server. The shadow package manager and checkActivities decide whether an
 * outside app resolves.
 */
package com.renlalio.location

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.PowerManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renlalio.baselibrary.AboutActivity
import com.renlalio.baselibrary.PrivacyStatementActivity
import com.renlalio.baselibrary.ui.AgreementContentActivity
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.AnswerActivity
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SendFeedbackActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.SettingActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MiscTest {

    /**
     * Runs before every test so each one starts from the state AppTestSupport.reset sets up. The
     * logged-out cases elsewhere depend on this.
     */
    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Pops the newest Intent the activity started; nextStartedActivity consumes it, so a second
     * call with nothing new started gives null, which fails the non-null return type.
     */
    private fun next(activity: android.app.Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Opens MyFragment's page, clicks the view with the given id in its layout, and returns the
     * Intent that click started, ready to hand to launch.
     */
    private fun myTabClick(id: Int): Intent {
        val home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 4
        // first{} throws if no MyFragment is among the attached fragments, so the page must be set
        // before this lookup.
        home.supportFragmentManager.fragments.first { it is MyFragment }.requireView().findViewById<View>(id).performClick()
        return next(home)
    }

    @Test
    fun feedbackOffersMailQqCopyAndSendsText() {
        // The returned user's id is matched against the stored feedback at the end.
        val me = login("13100000001")
        val screen = launch(FeedbackActivity::class.java, myTabClick(R.id.feedback))
        // With checkActivities(true) the shadow application refuses intents no activity resolves,
        // so the mail and QQ buttons land in their not-installed toasts. It is switched off before
        // later clicks start activities.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        screen.findViewById<View>(R.id.sendMail).performClick()
        assertEquals("请先安装邮箱应用", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.sendQQ).performClick()
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each copy icon puts one value on the clipboard; only the first clip item is compared.
        screen.findViewById<View>(R.id.endIcon2).performClick()
        assertEquals("feedback@mail.example", clipboard.primaryClip!!.getItemAt(0).text)
        screen.findViewById<View>(R.id.endIcon3).performClick()
        assertEquals("12345678", clipboard.primaryClip!!.getItemAt(0).text)

        screen.findViewById<View>(R.id.sendFeedback).performClick()
        val send = launch(SendFeedbackActivity::class.java, next(screen))
        // An empty content field is rejected with a toast before any request is made.
        send.findViewById<View>(R.id.sendFeedbackBtn).performClick()
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        send.findViewById<EditText>(R.id.feedbackContent).setText("轨迹不准")
        send.findViewById<View>(R.id.sendFeedbackBtn).performClick()
        // The send is asynchronous; once the screen finishes, the pair (user id, text) must be
        // among the server's feedback.
        waitFor { send.isFinishing }
        assertTrue(server.feedbacks().contains(me.user_id to "轨迹不准"))
    }

    @Test
    fun questionOpensItsAnswerHighlightedUntilTheFirstTouch() {
        val questions = launch(QuestionActivity::class.java, myTabClick(R.id.question))
        // Child index 2 is the third question, so question3 is the block expected to be
        // highlighted.
        questions.findViewById<LinearLayout>(R.id.questionList).getChildAt(2).performClick()
        val answer = launch(AnswerActivity::class.java, next(questions))
        waitFor { true }
        val third = answer.findViewById<View>(R.id.question3)
        // Each question and its answer's heading agree.
        for (i in 1..7) {
            // Answer blocks are found by the resource name question1 to question7. Each list item
            // must read as its number, the separator 、 and the block's first TextView; for i = 3
            // that is "3、" followed by block question3's heading.
            val block = answer.findViewById<LinearLayout>(answer.resources.getIdentifier("question$i", "id", answer.packageName))
            assertEquals((questions.findViewById<LinearLayout>(R.id.questionList).getChildAt(i - 1) as TextView).text, "$i、${(block.getChildAt(0) as TextView).text}")
        }
        // The Long literal is past the Int range, so toInt() keeps its bit pattern as a negative
        // Int to match ColorDrawable.getColor().
        assertEquals(0xFFC9E7FF.toInt(), (third.background as ColorDrawable).color)
        // One ACTION_DOWN at (1,1) sent to the activity is enough to reset the highlight to color
        // 0.
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(0, (third.background as ColorDrawable).color)
    }

    @Test
    fun tutorialsSettingsAboutAndPermissionScreens() {
        val tutorials = launch(UseTutorialsActivity::class.java, myTabClick(R.id.useTutorials))
        val tabs = tutorials.findViewById<TabLayout>(R.id.useTabLayout)
        // The labels are read from each tab's custom view, not from the tab's own text, in tab
        // order.
        assertEquals(listOf("添加好友", "删除好友", "好友轨迹", "紧急警报"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.useTabTitle).text.toString() })

        val settings = launch(SettingActivity::class.java, myTabClick(R.id.setting))
        // Each settings row must start exactly the listed class; next() consumes each intent, so
        // one row's start is never read for another.
        for ((row, screen) in listOf(R.id.settingAbout to AboutActivity::class.java,
                R.id.settingAgreement to AgreementContentActivity::class.java, R.id.settingPrivacy to PrivacyStatementActivity::class.java)) {
            settings.findViewById<View>(row).performClick()
            assertEquals(screen.name, next(settings).component?.className)
        }
        val about = launch(AboutActivity::class.java)
        // The version and app name come from ids in the baselibrary layout; the name must match
        // this app's app_name string.
        assertEquals("1.0", about.findViewById<TextView>(com.renlalio.baselibrary.R.id.version).text.toString())
        assertEquals(about.getString(R.string.app_name), about.findViewById<TextView>(com.renlalio.baselibrary.R.id.appName).text.toString())

        val permission = launch(SetPermissionActivity::class.java, myTabClick(R.id.permission))
        // Before the app is exempt, the button requests the battery-optimisation exemption with a
        // package: URI for this package.
        permission.findViewById<View>(R.id.batteryWhite).performClick()
        val battery = next(permission)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to "package:com.renlalio.location", battery.action to battery.dataString)
        // Marking the package as already exempt turns the second click into a toast instead of a
        // new start.
        shadowOf(permission.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations("com.renlalio.location", true)
        permission.findViewById<View>(R.id.batteryWhite).performClick()
        assertEquals("当前已处于白名单中无需设置", ShadowToast.getTextOfLatestToast())
        // The system settings app takes the app-details page when no vendor page exists.
        val details = ComponentName("com.android.settings", "com.android.settings.InstalledAppDetails")
        // Registering an activity with an ACTION_APPLICATION_DETAILS_SETTINGS filter for the
        // package scheme makes that intent resolvable, so the self-start button's start is
        // recorded with that action.
        shadowOf(permission.packageManager).apply {
            addActivityIfNotPresent(details)
            addIntentFilterForActivity(details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addDataScheme("package"); addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        permission.findViewById<View>(R.id.selfStartingBtn).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(permission).action)
    }

    @Test
    fun anUncaughtExceptionIsLoggedThenPassedOn() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // The default handler must already be the baselibrary CrashHandler before the test touches
        // it.
        assertEquals("com.renlalio.baselibrary.CrashHandler", handler.javaClass.name)
        var passedOn: Throwable? = null
        // Its private defaultHandler field is swapped by reflection for a recorder, so the test
        // sees what is passed on without calling the real handler.
        ReflectionHelpers.setField(handler, "defaultHandler", Thread.UncaughtExceptionHandler { _, e -> passedOn = e })
        val boom = IllegalStateException("boom")
        handler.uncaughtException(Thread.currentThread(), boom)
        assertSame(boom, passedOn)
        // Exactly one log entry under this tag is expected, and it must carry the exception's
        // class and message.
        assertTrue(ShadowLog.getLogsForTag("闪退").single().msg.contains("IllegalStateException: boom"))
    }
}
