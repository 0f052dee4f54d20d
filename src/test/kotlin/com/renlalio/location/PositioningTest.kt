/*
 * Covers locating and red packets: the phone-number flow through the QQ decoration screen and its
 * tutorials, the red dot on PositionKindActivity, CreateRedPacketActivity's input checks and fee
 * text, and the history list's order, refund, delete and paging. PayTask's static payNext flag
 * decides whether the next pay call succeeds. payRedPacket sets it and calls
 * CreateRedPacketViewModel directly, so a paid packet is already on the fake server before any
 * screen reads it. Lists are read through PositionHistoryViewModel or the RecyclerView and polled
 * with waitFor, since requests finish asynchronously.
 */
package com.renlalio.location

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alipay.sdk.app.PayTask
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.location.AppTestSupport.await
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.CreateRedPacketActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.PhonePositionActivity
import com.renlalio.location.activity.PositionHistoryListActivity
import com.renlalio.location.activity.PositionHistoryListActivity.HistoryType
import com.renlalio.location.activity.PositionKindActivity
import com.renlalio.location.activity.PositionTutorialsActivity
import com.renlalio.location.activity.WeQQDecorationActivity
import com.renlalio.location.bean.PositionHistoryBean
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.model.CreateRedPacketViewModel
import com.renlalio.location.model.PositionHistoryViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PositioningTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Pays a red packet of 500 to the given name through Alipay and blocks in await until the
     * success callback, passing failures to fail. The history later titles such a packet "￥5.0",
     * so the amount is in hundredths.
     */
    private fun payRedPacket(activity: Activity, name: String) {
        // Set on every call, because a send without it does not complete (see the "支付未完成" case
        // below).
        PayTask.payNext = true
        await<Unit> { ok, fail -> CreateRedPacketViewModel().sendRedPackPosition(activity, name, "", 500, PayType.ali, { ok(Unit) }, fail) }
    }

    @Test
    fun positioningScreensLeadOnAndShowRedDots() {
        login("13300000001")
        val home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 4
        val my = home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
        my.findViewById<View>(R.id.phoneLocation).performClick()
        val phoneScreen = launch(PhonePositionActivity::class.java, next(home))
        // Seven digits fail the 11-digit check with a toast, and nothing is started.
        phoneScreen.findViewById<EditText>(R.id.inputPhoneNumber).setText("1330000")
        phoneScreen.findViewById<View>(R.id.byQQ).performClick()
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast())
        phoneScreen.findViewById<EditText>(R.id.inputPhoneNumber).setText("13300000009")
        phoneScreen.findViewById<View>(R.id.byQQ).performClick()
        val decoration = launch(WeQQDecorationActivity::class.java, next(phoneScreen))
        // The tip repeats the entered number.
        assertEquals("正在准备获取QQ号13300000009的位置", decoration.findViewById<TextView>(R.id.runGetLocationTip).text.toString())
        decoration.findViewById<View>(R.id.picturePosition).performClick()
        val tutorial = launch(PositionTutorialsActivity::class.java, next(decoration))
        tutorial.findViewById<View>(R.id.startPosition).performClick()
        // The picture tutorial shares asynchronously, so the intent is peeked until one exists;
        // peek leaves it queued for next() to take.
        waitFor { shadowOf(tutorial).peekNextStartedActivity() != null }
        val shared = next(tutorial)
        assertEquals(Intent.ACTION_SEND, shared.action)
        // The shared text must contain the fake server's base URL, so the link comes from the
        // backend.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(server.url))
        decoration.findViewById<View>(R.id.redPacketPosition).performClick()
        val redTutorial = launch(PositionTutorialsActivity::class.java, next(decoration))
        redTutorial.findViewById<View>(R.id.startPosition).performClick()
        assertEquals(CreateRedPacketActivity::class.java.name, next(redTutorial).component?.className)
        decoration.findViewById<View>(R.id.history).performClick()
        assertEquals(PositionHistoryListActivity::class.java.name, next(decoration).component?.className)

        // A new red packet shows a dot until its list is seen.
        my.findViewById<View>(R.id.redPacket).performClick()
        // The red-packet click's intent is taken first and the kind screen is built from it only
        // after paying, so the packet already exists when the screen loads.
        val kindIntent = next(home)
        payRedPacket(home, "小明")
        // A controller is kept instead of launch so the activity can be paused and resumed below.
        val kindScreen = AppTestSupport.launchController(PositionKindActivity::class.java, kindIntent)
        val kind = kindScreen.get()
        // The red dot appears once the new packet is loaded; the picture dot stays hidden because
        // no picture was added.
        waitFor { kind.findViewById<View>(R.id.redPacketDot).isShown }
        assertTrue(!kind.findViewById<View>(R.id.pictureDot).isShown)
        kind.findViewById<View>(R.id.redPacketHistory).performClick()
        launch(PositionHistoryListActivity::class.java, next(kind))
        // Back from the list, its dot is gone.
        kindScreen.pause().resume()
        // After the resume, the dot must be gone because the red-packet history was opened.
        waitFor { !kind.findViewById<View>(R.id.redPacketDot).isShown }
    }

    @Test
    fun createRedPacketChecksInputShowsTheChargeAndPaysThroughAlipay() {
        login("13300000002")
        val screen = launch(CreateRedPacketActivity::class.java)
        val send = screen.findViewById<View>(R.id.sendRedPacked)
        val money = screen.findViewById<EditText>(R.id.money)
        // The protocol box starts checked: the first click unchecks it so send is refused, and the
        // second checks it again.
        screen.findViewById<View>(R.id.protocol).performClick()
        send.performClick()
        assertEquals("请先同意“定位协议”", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.protocol).performClick()
        send.performClick()
        assertEquals("请输入TA的昵称", ShadowToast.getTextOfLatestToast())
        screen.findViewById<EditText>(R.id.sendName).setText("小红")
        // Bounds: 201 is above the 200 cap and 0 is not above zero; each gives its own toast.
        for ((amount, tip) in listOf("201" to "红包金额必须小于等于200元", "0" to "红包金额必须大于0")) {
            money.setText(amount)
            send.performClick()
            assertEquals(tip, ShadowToast.getTextOfLatestToast())
        }
        // Fee examples: 10 carries a 1.00 fee (11.00 in all), and 20 carries 0.00 (20.00), so the
        // fee depends on the amount.
        money.setText("10")
        assertEquals("您需要支付11.00元(手续费1.00元)", screen.findViewById<TextView>(R.id.payMoney).text.toString())
        money.setText("20")
        assertEquals("您需要支付20.00元(手续费0.00元)", screen.findViewById<TextView>(R.id.payMoney).text.toString())

        // Without payNext the pay step fails with the not-completed toast; setting it lets the
        // retry succeed.
        send.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付未完成" }
        PayTask.payNext = true
        send.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "支付成功" }
        // A successful payment clears the amount field.
        assertEquals("", money.text.toString())
        // The server then holds exactly one packet for this user: 20.0 with the greeting remark,
        // which this test never typed.
        val paid = await<List<PositionHistoryBean>> { ok, fail -> PositionHistoryViewModel().resetRedPacketList(ok, fail) }.single()
        assertEquals("恭喜发财 大吉大利" to "20.0", paid.notice_remark to paid.fred_receive_money)

        screen.findViewById<View>(R.id.toRedList).performClick()
        // The list button opens the history filtered to red packets, with the enum name under
        // history_type_k, and finishes this screen.
        assertEquals(HistoryType.red.name, next(screen).getStringExtra("history_type_k"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun historyListsRedPacketsThenPicturesAndRemovesDeletedAndRefunded() {
        val me = login("13300000003")
        val home = launch(HomeActivity::class.java)
        payRedPacket(home, "甲")
        payRedPacket(home, "乙")
        server.addPicture(me.user_id, "广州市天河区")
        // last() is the packet to 甲, the first one paid. Opening it on the server gives it a
        // place.
        val opened = await<List<PositionHistoryBean>> { ok, fail -> PositionHistoryViewModel().resetRedPacketList(ok, fail) }.last()
        server.openRedPacket(opened.id, "广州市越秀区")

        // HistoryType.all lists both red packets and pictures.
        val history = launch(PositionHistoryListActivity::class.java,
            PositionHistoryListActivity.getIntent(home, HistoryType.all, ShareAppType.wechat))
        val list = history.findViewById<RecyclerView>(R.id.historyRecycler)
        // Rows exist only once the RecyclerView has laid them out, so each lookup waits for the
        // holder at index i.
        fun row(i: Int): View {
            waitFor { list.findViewHolderForAdapterPosition(i) != null }
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }
        fun title(i: Int) = row(i).findViewById<TextView>(R.id.historyTitle).text.toString()
        waitFor { list.adapter!!.itemCount == 3 }
        // Red packets come first, newest first (乙 was paid after 甲), then pictures.
        assertEquals(listOf("红包 ￥5.0 给乙", "红包 ￥5.0 给甲", "照片定位"), (0..2).map { title(it) })
        assertEquals("位置：广州市越秀区", row(1).findViewById<TextView>(R.id.historyPlace).text.toString())
        // The opened packet shows its place and offers no action button.
        assertTrue(!row(1).findViewById<View>(R.id.historyAction).isShown)

        // Row 0 is the unopened packet to 乙; its action refunds it and removes the row, leaving 2.
        row(0).findViewById<View>(R.id.historyAction).performClick()
        waitFor { list.adapter!!.itemCount == 2 }
        assertEquals("退款成功", ShadowToast.getTextOfLatestToast())
        // After the refund the picture is row 1; its action deletes it, leaving only the opened
        // packet.
        row(1).findViewById<View>(R.id.historyAction).performClick()
        waitFor { list.adapter!!.itemCount == 1 }
        assertEquals("红包 ￥5.0 给甲", title(0))

        // With 22 pictures a pull shows the first 20 of them, loading more the other two.
        repeat(22) { server.addPicture(me.user_id, "广州市海珠区") }
        // The refresh shows the one packet plus the first 20 of the 22 pictures, 21 rows; loading
        // more adds the other 2, giving 23.
        val refresh = history.findViewById<SmartRefreshLayout>(R.id.historyRefresh)
        refresh.autoRefresh()
        waitFor { list.adapter!!.itemCount == 21 }
        refresh.autoLoadMore()
        waitFor { list.adapter!!.itemCount == 23 }
    }
}
