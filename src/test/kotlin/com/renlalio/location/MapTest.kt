/*
 * Checks the location side of the app under Robolectric: LocationUpdateService being started on
 * boot and by the home screen, uploaded fixes appearing on the home list and the map tab, the map
 * tab's VIP-dependent buttons, and the friend-track screen. Positions come from
 * AppTestSupport.reportPosition, which grants location, sets the geocoder's address, simulates a
 * GPS fix and waits until the server holds one more position for the signed-in user. The
 * assertions then read what the app fetched back. reset() runs before each test, and each test
 * uses its own phone numbers because the server's records are kept between tests.
 */
package com.renlalio.location

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.amap.api.maps.MapView
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.makeFriends
import com.renlalio.location.AppTestSupport.reportPosition
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.activity.OpenMemberActivity_old
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.HomeFragment
import com.renlalio.location.fragment.LocationFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.service.LocationUpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MapTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    /**
     * Returns the class name of the next started activity, or null if none was started, and
     * removes that intent from the shadow's queue, so each call sees only newer starts.
     */
    private fun startedClass(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    @Test
    fun locationServiceStartsOnBootAndPublishesUploadedFixes() {
        val app = RuntimeEnvironment.getApplication()
        // The receiver is called directly with the boot action and must start the service.
        AutoStartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        val me = login("13600000001")
        val home = launch(HomeActivity::class.java)
        // Reading nextStartedService removed the boot start from the queue, so this one comes from
        // launching the home screen.
        assertEquals(LocationUpdateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // It runs before location is allowed, and takes the fix once the user allows it.
        val running = Robolectric.buildService(LocationUpdateService::class.java).create().get()
        reportPosition(31.23, 121.47, "上海市黄浦区南京东路", running)
        assertEquals("上海市黄浦区南京东路", server.positions(me.user_id).last()["place_str"])
        // The map fragment's last location holds the geocoded address too, not only the server
        // record.
        assertEquals("上海市黄浦区南京东路", LocationFragment.getLastLocation()?.address)
        val myself = home.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        assertEquals("最后位置:上海市黄浦区南京东路", myself.findViewById<TextView>(R.id.lastAddress).text.toString())
        // The fix time is written like the other rows' times.
        assertTrue(myself.findViewById<TextView>(R.id.friendItemDate).text.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
    }

    @Test
    fun mapTabShowsFriendsAndItsTrackButtonFollowsVip() {
        login("13600000012")
        // The future friend reports a place first, so the friend's marker has a position to show
        // once the friendship exists.
        reportPosition(22.54, 114.06, "深圳市福田区")
        makeFriends("13600000011", "13600000012")
        val me = login("13600000011")
        val controller = AppTestSupport.launchController(HomeActivity::class.java)
        val home = controller.get()
        val fragment = home.supportFragmentManager.fragments.first { it is LocationFragment }
        val tab = fragment.requireView()
        val map = tab.findViewById<MapView>(R.id.mapView).map
        waitFor { map.getMapScreenMarkers().any { it.title == "13600000012" } }
        // My own fix puts my marker beside the friend's.
        reportPosition(22.60, 114.10, "深圳市南山区")
        // The latitude is compared exactly because the reported 22.60 is expected back unchanged
        // on the owner's marker.
        waitFor { map.getMapScreenMarkers().any { it.title == "我自己" && it.position?.latitude == 22.60 } }
        assertTrue(map.cameraBounds != null)
        val cards = tab.findViewById<ViewPager2>(R.id.locationViewPager2)
        assertEquals(2, cards.adapter!!.itemCount)

        // With the alert switch on, a non-VIP pressing the button gets the pay tip dialog.
        PagerEnum.alertSwitch.state = true
        tab.findViewById<View>(R.id.openVipYindao).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is PayTipDialog && ShadowDialog.getLatestDialog().isShowing)
        PagerEnum.alertSwitch.state = false

        // Earlier starts are cleared so the next read sees only what these clicks start.
        shadowOf(home).clearNextStartedActivities()
        tab.findViewById<View>(R.id.openVipYindao).performClick()
        val mine = shadowOf(home).nextStartedActivity
        assertEquals(FriendTrackActivity::class.java.name, mine.component?.className)
        // On card 0 the button opens the user's own track, passing the user's own id as
        // friend_key, without VIP.
        assertEquals(me.user_id, mine.getIntExtra("friend_key", 0))
        cards.currentItem = 1
        tab.findViewById<View>(R.id.openVipYindao).performClick()
        // On card 1 the same button leads a non-VIP to the old membership screen.
        assertEquals(OpenMemberActivity_old::class.java.name, startedClass(home))

        // The pager binds its card views later, so the test waits for the addPeople view to exist.
        waitFor { cards.findViewById<View>(R.id.addPeople) != null }
        cards.findViewById<View>(R.id.addPeople).performClick()
        assertEquals(AddFriendsActivity::class.java.name, startedClass(home))

        // Back with a new view, the tab shows the same friends on its new map (a fix without an
        // address changes nothing), and with its view gone it still saves its state.
        reportPosition(22.60, 114.10, "")
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // Detaching and attaching again destroys the fragment's view and builds a new one with a
        // new map.
        home.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        val newMap = fragment.requireView().findViewById<MapView>(R.id.mapView).map
        waitFor { newMap.getMapScreenMarkers().any { it.title == "13600000012" } }
        home.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        // The fragment is detached again, so the activity saves its state while this fragment has
        // no view. The test passes if no step throws.
        controller.pause().stop().saveInstanceState(Bundle()).restart().resume()
    }

    @Test
    fun friendTrackDrawsUploadedPositionsClampsTheWindowAndOffersAnInvite() {
        val friend = login("13600000022")
        // Two positions in this order become the start and the end of the track.
        reportPosition(30.10, 120.10, "杭州市西湖区")
        reportPosition(30.20, 120.20, "杭州市上城区")
        makeFriends("13600000021", "13600000022")
        login("13600000023")
        makeFriends("13600000021", "13600000023")
        // This friend has uploaded no positions, so the track window is empty.
        val lonely = login("13600000023").user_id
        // The user signed in here is a friend of both accounts used below.
        login("13600000021")

        val track = launch(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(RuntimeEnvironment.getApplication(), friend.user_id))
        val map = track.findViewById<MapView>(R.id.mapView).map
        waitFor { map.polylines.isNotEmpty() }
        val points = map.polylines.single().points
        // The polyline's first and last latitudes follow the upload order.
        assertEquals(30.10 to 30.20, points.first().latitude to points.last().latitude)
        assertTrue(map.getMapScreenMarkers().map { it.title }.containsAll(listOf("起点", "终点")))

        // A start later than an hour before the end is pulled back to that hour.
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(track.findViewById<TextView>(R.id.endTime).text.toString())!!
        track.findViewById<View>(R.id.startTime).performClick()
        waitFor { track.supportFragmentManager.fragments.any { it is DatePickerFragment } }
        // Picking today at the current hour and minute as the start puts it less than an hour
        // before the end.
        val now = Calendar.getInstance()
        (track.supportFragmentManager.fragments.first { it is DatePickerFragment } as DatePickerFragment)
            .onDateSetListener!!(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
        waitFor { track.supportFragmentManager.fragments.any { it is TimePickerFragment } }
        (track.supportFragmentManager.fragments.first { it is TimePickerFragment } as TimePickerFragment)
            .onTimeSetListener!!(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("选择的开始时间必须小于结束时间一小时"))
        val start = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(track.findViewById<TextView>(R.id.startTime).text.toString())!!
        // The start is set to exactly 3600000 ms before the end.
        assertEquals(end.time - 3600_000, start.time)

        // No positions in the window: the dialog's invite shares the link to WeChat.
        val empty = launch(FriendTrackActivity::class.java, FriendTrackActivity.getIntent(RuntimeEnvironment.getApplication(), lonely))
        // An empty window shows a MyDialog instead of a track.
        waitFor { ShadowDialog.getLatestDialog() is MyDialog }
        ShadowDialog.getLatestDialog().findViewById<View>(com.renlalio.baselibrary.R.id.confirm).performClick()
        waitFor { shadowOf(empty).peekNextStartedActivity() != null }
        val share = shadowOf(empty).nextStartedActivity
        // The share intent is aimed at the messaging app's package, and its text contains the
        // sandbox server's address.
        assertEquals("com.tencent.mm", share.component?.packageName)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(server.url))
    }
}
