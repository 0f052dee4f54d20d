/*
 * Drives the friend features end to end under Robolectric against the backend replacement held by
 * AppTestSupport. Each test first builds state on that server through the app's own view models:
 * logins, reported positions, invites, friendships and VIP payment. It then launches real
 * activities and checks rows, toasts, dialogs and started intents. setUp runs reset() before every
 * test, which signs out and closes the previous screens but leaves the server's records in place,
 * so each test uses its own phone numbers. The two private helpers find the home friend list and
 * wait for a row to be bound before its text is read.
 */
package com.renlalio.location

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.makeFriends
import com.renlalio.location.AppTestSupport.payVip
import com.renlalio.location.AppTestSupport.reportPosition
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity_old
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.MessageFragment
import com.renlalio.location.fragment.TabMessageFragment
import com.renlalio.location.view.MosaicTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FriendsTest {

    /**
     * Runs before each test, so every test starts signed out, with the app pointed at this
     * sandbox's server and the PagerEnum switches off.
     */
    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Each call launches a new HomeActivity, so a list taken after a login shows the user signed
     * in at that moment rather than whoever was signed in when an earlier home screen loaded.
     */
    private fun homeFragmentList(): RecyclerView {
        val home = AppTestSupport.launch(HomeActivity::class.java)
        return home.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
            .findViewById(R.id.friendRecyclerView)
    }

    /**
     * Waits for the adapter to hold the position and for a holder to be bound there. itemCount can
     * rise before layout creates the view, and findViewHolderForAdapterPosition returns null until
     * then.
     */
    private fun RecyclerView.row(position: Int): View {
        waitFor { adapter!!.itemCount > position && findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Native graphics mode is needed because drawn() below reads real pixels from a Canvas.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun friendListShowsMyselfThenFriendsWithTheirLastPlace() {
        // Logged out: only myself and the add-friend footer.
        assertEquals(2, homeFragmentList().adapter!!.itemCount)

        // The future friend reports a place before the friendship exists, so the inviter's list
        // can show it as the friend's last address.
        login("13700000002")
        reportPosition(39.9, 116.4, "北京市朝阳区建国路")
        makeFriends("13700000001", "13700000002")
        login("13700000001")
        val list = homeFragmentList()
        // The third row appears once the friend is loaded: myself at 0, the friend at 1, and the
        // add-friend footer after them, matching the two rows counted while logged out.
        waitFor { list.adapter!!.itemCount == 3 }
        assertEquals("我自己", list.row(0).text(R.id.friendItemName))
        val friend = list.row(1)
        assertEquals("13700000002", friend.text(R.id.friendItemName))
        assertEquals("最后位置:北京市朝阳区建国路", friend.text(R.id.lastAddress))
        assertTrue(friend.text(R.id.friendItemDate).isNotEmpty())
        // Other rows are hidden behind a mosaic for a non-VIP.
        assertTrue(friend.findViewById<MosaicTextView>(R.id.lastAddress).isMosaic)
        // The signed-in user's own row is not masked, even for a non-VIP.
        assertFalse(list.row(0).findViewById<MosaicTextView>(R.id.lastAddress).isMosaic)
        // A new text under the mosaic leaves nothing of the old one.
        val address = friend.findViewById<MosaicTextView>(R.id.lastAddress)
        // drawn() renders the view into a new ARGB_8888 bitmap, which starts fully transparent,
        // and reports whether any pixel is non-zero. This relies on the row being laid out, since
        // createBitmap rejects a width or height of 0.
        fun drawn() = Bitmap.createBitmap(address.width, address.height, Bitmap.Config.ARGB_8888).let { picture ->
            address.draw(Canvas(picture))
            IntArray(picture.width * picture.height).also { picture.getPixels(it, 0, picture.width, 0, 0, picture.width, picture.height) }.any { it != 0 }
        }
        // A run of wide letters gives the mosaic something to paint. The empty text that follows
        // must leave every pixel at 0, so anything kept from the previous text would fail the
        // assertFalse.
        address.text = "WWWWWWWWWWWW"
        assertTrue(drawn())
        address.text = ""
        assertFalse(drawn())
    }

    @Test
    fun addFriendChecksThePhoneGatesVipAndSendsTheInvite() {
        // The invitee signs in first so that the account exists on the server before the inviter
        // adds that number.
        login("13700000012")
        val me = login("13700000011")
        var screen = AppTestSupport.launch(AddFriendsActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.inputPhoneNumber)
        val add = screen.findViewById<View>(R.id.addFriendBtn)
        // Three rejected inputs, each with its own toast: an empty field, eleven characters with a
        // letter inside, and ten digits.
        for ((input, tip) in listOf("" to "请输入手机号码", "1370000a012" to "请输入正确的手机号", "1370000001" to "请输入11位手机号码")) {
            phone.setText(input)
            add.performClick()
            assertEquals(tip, ShadowToast.getTextOfLatestToast())
        }
        // A valid number from a non-VIP with the alert switch off opens the old membership screen
        // instead of sending an invite.
        phone.setText("13700000012")
        add.performClick()
        assertEquals(OpenMemberActivity_old::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)

        // With the alert switch on, a non-VIP is sent back to the find-friend sweep on the map tab.
        val home = AppTestSupport.launch(HomeActivity::class.java)
        // The switch is flipped while the screen is already open, so the click reads it at click
        // time.
        PagerEnum.alertSwitch.state = true
        add.performClick()
        // The add screen closes itself, and the HomeActivity launched just before moves its pager
        // to item 2 and shows the find-friend view.
        assertTrue(screen.isFinishing)
        assertEquals(2, home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.homeViewPager).currentItem)
        assertTrue(home.findViewById<View>(R.id.findFriendView).isShown)
        PagerEnum.alertSwitch.state = false

        // After payment the same account is VIP, so the add button no longer leads to membership.
        payVip(screen)
        // The other layout, chosen by the switch, works the same.
        PagerEnum.payAndFriendsNewSwitch = true
        screen = AppTestSupport.launch(AddFriendsActivity::class.java)
        screen.findViewById<EditText>(R.id.inputPhoneNumber).setText("13700000012")
        screen.findViewById<View>(R.id.addFriendBtn).performClick()
        // On this path the invite is sent only after the dialog's confirm button is pressed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "好友申请信息发送成功" }
        // single() also proves that exactly one invite reached the invitee, so none of the earlier
        // non-VIP clicks sent one.
        val invite = server.messages(server.user("13700000012")!!["user_id"] as Int).single()
        assertEquals(me.user_id, invite["sendout_user_id"])
        // type 1 is also the invite type that the adapter check in the messages test builds with
        // Gson.
        assertEquals(1, invite["type"])
    }

    /** The phone's contacts: every picked row has this number. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("妈妈", number)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Kept in the companion because Robolectric creates the provider instance. The test
             * sets it before each pick.
             */
            var number = ""
        }
    }

    @Test
    fun contactPickFillsThePhoneAndWechatInviteSharesTheLink() {
        login("13700000041")
        // The data URI handed back below uses this same authority, so the app's lookup reaches
        // this provider.
        Robolectric.setupContentProvider(ContactsProvider::class.java, "com.android.contacts")
        // Granted up front so the permission check passes and the pick intent is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val screen = AppTestSupport.launch(AddFriendsActivity::class.java)
        val phone = screen.findViewById<EditText>(R.id.inputPhoneNumber)
        // Each pair is the number stored in the contact and what the phone field should show
        // afterwards. The number with a country code, spaces and dashes becomes eleven digits,
        // while the landline leaves the field empty and raises the dialog checked after the loop.
        for ((picked, shown) in listOf("+86 137-0000-0042" to "13700000042", "0755-123456" to "")) {
            ContactsProvider.number = picked
            screen.findViewById<View>(R.id.toContact).performClick()
            // AndPermission checks the grant on its own thread.
            waitFor { shadowOf(screen).peekNextStartedActivity() != null }
            val pick = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_PICK, pick.action)
            // Hands the pick back as if the user chose a row. Only the authority of this URI
            // matters, since query ignores the rest.
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
            assertEquals(shown, phone.text.toString())
        }
        // The latest dialog comes from the second pick in the loop, the landline.
        assertEquals("手机号码格式不正确", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)

        payVip(screen)
        screen.findViewById<View>(R.id.addWechatFriend).performClick()
        // The dialog is not there right after the click, so the test waits until the latest dialog
        // holds the wenan view.
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.wenan) != null }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.confirm).performClick()
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with this sandbox server's download path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(server.url + "/download"))
    }

    @Test
    fun manageFriendRemarksLetsSeeAndDeletes() {
        // makeFriends leaves the invitee signed in, so the inviter signs in again before opening
        // the home list.
        makeFriends("13700000021", "13700000022")
        login("13700000021")
        val list = homeFragmentList()
        waitFor { list.adapter!!.itemCount == 3 }
        list.row(1).findViewById<View>(R.id.friendItemPermission).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet first offers to hide the owner's position from this friend.
        assertEquals("不让TA看", sheet.findViewById<TextView>(R.id.seeState).text.toString())

        sheet.findViewById<View>(R.id.modifyRemarks).performClick()
        val remark = ShadowDialog.getLatestDialog()
        // Pressing confirm with an empty remark only shows a toast.
        remark.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("请输入新昵称", ShadowToast.getTextOfLatestToast())
        remark.findViewById<EditText>(R.id.inputRemark).setText("老妈")
        remark.findViewById<View>(R.id.tv_sure).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "修改备注成功" }
        // Once saved, the row shows the remark in place of the phone number.
        assertEquals("老妈", list.row(1).text(R.id.friendItemName))

        list.row(1).findViewById<View>(R.id.friendItemPermission).performClick()
        // The notSee button is clicked through the reference kept from the first time the sheet
        // opened.
        sheet.findViewById<View>(R.id.notSee).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "设置成功" }
        login("13700000022")
        // The await finishes once the observed list holds more than one entry, and [1] is the
        // friend. Its fail callback is ignored, so a failed request ends only through waitFor's
        // timeout.
        val friendOfB = AppTestSupport.await<List<com.renlalio.location.bean.UserBean>> { ok, _ ->
            com.renlalio.location.model.HomeViewModel().apply {
                userDataModel.observeForever { if (it.size > 1) ok(it) }
            }.requestFriendData(UserInfo2.userInfo!!.user_id)
        }[1]
        // Even a VIP is then refused the track.
        val screen = AppTestSupport.launch(HomeActivity::class.java)
        // The friend pays, so the refusal below comes from the permission setting rather than from
        // VIP.
        payVip(screen)
        screen.toSeeFriendTrack(friendOfB)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("没有权限"))

        login("13700000021")
        val list2 = homeFragmentList()
        waitFor { list2.adapter!!.itemCount == 3 }
        list2.row(1).findViewById<View>(R.id.friendItemPermission).performClick()
        // Releasing the friend shows a confirmation, and its positive button sends the request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.releaseFriends).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The list drops back to the two rows of myself and the footer.
        waitFor { list2.adapter!!.itemCount == 2 }
    }

    @Test
    fun messagesListInvitesCountNewOnesAgreeAndReject() {
        login("13700000032")
        // Two different senders each invite the same number, one after the other, each signed in
        // at the time of the invite.
        for (from in listOf("13700000031", "13700000033")) {
            val sender = login(from)
            AppTestSupport.await<Unit> { ok, fail ->
                com.renlalio.location.model.HomeViewModel().requestAddFriends(sender.user_id, "13700000032", { ok(Unit) }, fail)
            }
        }
        login("13700000032")
        val controller = AppTestSupport.launchController(HomeActivity::class.java)
        val home = controller.get()
        val tab = home.supportFragmentManager.fragments.first { it is TabMessageFragment }.requireView()
        val count = tab.findViewById<TabLayout>(R.id.messageTabLayout).getTabAt(0)!!.customView!!.findViewById<TextView>(R.id.newCount)
        // The badge on the first tab counts both unread invites.
        waitFor { count.text == "2" && count.visibility == View.VISIBLE }

        // Newest first: the second invite, then the first.
        val recycler = tab.findViewById<RecyclerView>(R.id.messageRecycler)
        assertTrue(recycler.row(0).text(R.id.messageContent).contains("13700000033"))
        recycler.row(0).findViewById<View>(R.id.rejectBtn).performClick()
        // The result view is looked up as nullable because it may not exist until the row is bound
        // again after the reply.
        waitFor { recycler.row(0).findViewById<TextView?>(R.id.friendMessageResult)?.text == "已拒绝" }
        assertTrue(recycler.row(1).text(R.id.messageContent).contains("13700000031"))
        recycler.row(1).findViewById<View>(R.id.agreeBtn).performClick()
        waitFor { recycler.row(1).findViewById<TextView?>(R.id.friendMessageResult)?.text == "已同意" }
        // Agreeing makes the sender a friend, so a new home list gains a third row.
        val friends = homeFragmentList()
        waitFor { friends.adapter!!.itemCount == 3 }
        assertEquals("13700000031", friends.row(1).text(R.id.friendItemName))

        // Seeing the list clears the count.
        tab.findViewById<View>(R.id.myFrameLayout).dispatchTouchEvent(
            android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A touch on the list frame counts as seeing the invites and hides the badge.
        waitFor { count.visibility == View.GONE }

        // A list refreshed while seen keeps its newest time as seen when the tab pauses and resumes.
        home.findViewById<androidx.viewpager.widget.ViewPager>(R.id.homeViewPager).currentItem = 1
        val sender = login("13700000034")
        AppTestSupport.await<Unit> { ok, fail ->
            com.renlalio.location.model.HomeViewModel().requestAddFriends(sender.user_id, "13700000032", { ok(Unit) }, fail)
        }
        val me = login("13700000032")
        waitFor { recycler.adapter!!.itemCount == 3 }
        // The pause and resume must store the newest lastUpdateTime among all three invites on the
        // server as the seen time for friend messages.
        controller.pause().resume()
        assertEquals(server.messages(me.user_id).maxOf { it["lastUpdateTime"] as Long },
            MessageFragment.getOldMsgTime(MessageFragment.MessageType.friends))

        // A recycled invite row gets back its margin and divider when no system message follows it.
        val invite = Gson().fromJson("{type:1,status:2}", MessageBean::class.java)
        val adapter = MessageAdapter(listOf(invite, Gson().fromJson("{type:3}", MessageBean::class.java)))
        val holder = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        // An invite followed by a system message hides its divider.
        assertEquals(View.INVISIBLE, holder.getView(R.id.friendBottomLine).visibility)
        // Rebinding the same holder with a list of two invites must reset the bottom margin to 0
        // and show the divider again, which fails if the holder keeps what the previous bind set.
        adapter.setData(listOf(invite, invite))
        adapter.onBindViewHolder(holder, 0)
        assertEquals(0, (holder.itemView.layoutParams as RecyclerView.LayoutParams).bottomMargin)
        assertEquals(View.VISIBLE, holder.getView(R.id.friendBottomLine).visibility)
    }
}
