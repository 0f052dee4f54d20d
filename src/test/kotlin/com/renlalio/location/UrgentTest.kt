/*
 * Exercises the emergency-contact tab at ViewPager index 3 of HomeActivity. Logged out, it shows a
 * MyDialog2 prompt and hides the list. Logged in, it rejects bad numbers, fills a number from
 * contacts, adds it, sends help and deletes it. urgentTab launches home, turns to the page and
 * returns the activity with UrgentFragment's view. Adding is done after payVip, and the contacts
 * provider is the one FriendsTest defines.
 */
package com.renlalio.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.renlalio.baselibrary.MyDialog2
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.payVip
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.fragment.UrgentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UrgentTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * first{} throws unless UrgentFragment is attached after the page change.
     */
    private fun urgentTab(): Pair<HomeActivity, View> {
        val home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        waitFor { true }
        return home to home.supportFragmentManager.fragments.first { it is UrgentFragment }.requireView()
    }

    @Test
    fun loggedOutShowsTheEmptyViewAndAsksToLogIn() {
        val (_, tab) = urgentTab()
        // The newest dialog must be a MyDialog2 that is showing.
        assertTrue(ShadowDialog.getLatestDialog() is MyDialog2 && ShadowDialog.getLatestDialog().isShowing)
        assertTrue(!tab.findViewById<View>(R.id.listView).isShown)

        // Recreated (turned, say), the screen asks again on its own window.
        val controller = AppTestSupport.launchController(HomeActivity::class.java)
        controller.get().findViewById<ViewPager>(R.id.homeViewPager).currentItem = 3
        controller.recreate()
        waitFor { controller.get().findViewById<ViewPager>(R.id.homeViewPager).currentItem == 3 }
        // The newest dialog's base context must be the recreated instance, so the prompt is tied
        // to the new activity and not the destroyed one.
        assertTrue((ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext === controller.get())
    }

    @Test
    fun addPickDeleteAndSendHelp() {
        // The contact's user is registered first so its messages can be looked up by id later;
        // 13500000001 logs in last.
        login("13500000002")
        login("13500000001")
        val (home, tab) = urgentTab()
        val list = tab.findViewById<LinearLayout>(R.id.listView)
        // With no contacts saved, sending help stops at a toast.
        tab.findViewById<View>(R.id.sendHelp).performClick()
        assertEquals("请先添加紧急联系人", ShadowToast.getTextOfLatestToast())

        payVip(home)
        tab.findViewById<View>(R.id.addUrgent).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.urgentEditText)
        // Ten digits fail the 11-digit check.
        input.setText("1350000000")
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast())
        // The clear icon empties the field and hides itself.
        dialog.findViewById<View>(R.id.xxView).performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.xxView).visibility)

        // A contact picked from the phone's contacts fills the field.
        Robolectric.setupContentProvider(FriendsTest.ContactsProvider::class.java, "com.android.contacts")
        FriendsTest.ContactsProvider.number = "135 0000 0002"
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        dialog.findViewById<View>(R.id.phoneFriends).performClick()
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        // The picker's result is delivered by hand, with a data URI on that provider.
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivity, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.contacts/data/2")))
        assertEquals("13500000002", input.text.toString())
        dialog.findViewById<View>(R.id.urgentAddBtn).performClick()
        waitFor { list.childCount == 1 }
        assertEquals("13500000002", list.getChildAt(0).findViewById<TextView>(R.id.urgentLabel).text.toString())

        tab.findViewById<View>(R.id.sendHelp).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // The contact receives exactly one message, and its type must be 2.
        val help = server.messages(server.user("13500000002")!!["user_id"] as Int).single()
        assertEquals(2, help["type"])

        // The delete asks for confirmation; after the positive button the list is empty and
        // hidden.
        list.getChildAt(0).findViewById<View>(R.id.urgentDelete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { list.childCount == 0 && !list.isShown }
    }
}
