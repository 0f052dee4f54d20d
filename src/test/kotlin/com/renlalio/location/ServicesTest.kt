/*
 * Checks services the app calls outside its screens: sharing to QQ or SMS, file upload through
 * OSSUtils into the fake server's storage, geo-fence create, list, modify and delete through
 * RailAddressViewModel, and POI search and input tips answered by the platform geocoder's shadow.
 * The callback APIs are wrapped in await, which returns the value handed to ok, so each step sees
 * the server state the step before it left.
 */
package com.renlalio.location

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.amap.api.services.core.PlatformGeocoder
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.renlalio.location.AppTestSupport.await
import com.renlalio.location.AppTestSupport.launch
import com.renlalio.location.AppTestSupport.login
import com.renlalio.location.AppTestSupport.makeFriends
import com.renlalio.location.AppTestSupport.server
import com.renlalio.location.AppTestSupport.waitFor
import com.renlalio.location.TencentUtils.myShareToQQ
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.bean.RailAddressBean
import com.renlalio.location.fragment.MyFragment
import com.renlalio.location.model.RailAddressViewModel
import com.renlalio.location.model.SearchPoiViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Before
    fun setUp() = AppTestSupport.reset()

    @Test
    fun shareSendsTheBackendLinkAndTargetsQqOrSms() {
        login("13200000001")
        val home = launch(HomeActivity::class.java)
        home.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 4
        // The share row on MyFragment's page starts a share whose text comes from the backend.
        home.supportFragmentManager.fragments.first { it is MyFragment }.requireView()
            .findViewById<View>(R.id.shareFriend).performClick()
        // The share starts asynchronously, so the test polls with peek before consuming the
        // intent.
        waitFor { shadowOf(home).peekNextStartedActivity() != null }
        val shared = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(server.url + "/download"))

        // QQ is installed and takes text: the share goes straight to it; no SMS app: the link is sent as text.
        val qq = ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
        // Registering a QQ activity that accepts text/plain ACTION_SEND makes a QQ share resolve;
        // the intent is then aimed at that component.
        shadowOf(home.packageManager).apply {
            addActivityIfNotPresent(qq)
            addIntentFilterForActivity(qq, IntentFilter(Intent.ACTION_SEND).apply { addDataType("text/plain"); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        home.shareText("标题", "http://link", ShareAppType.qq, "描述")
        val toQq = shadowOf(home).nextStartedActivity
        assertEquals(qq, toQq.component)
        // For QQ, shareText builds the text as title, blank line, description, then link.
        assertEquals("标题\n\n描述\nhttp://link", toQq.getStringExtra(Intent.EXTRA_TEXT))
        // With checkActivities(true) the SMS target does not resolve, so shareText falls back to a
        // plain ACTION_SEND with only the link. That intent still starts because the QQ activity
        // above accepts text sends.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        home.shareText("13200000002", "http://link", ShareAppType.phone, "")
        val fallback = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "http://link", fallback.action to fallback.getStringExtra(Intent.EXTRA_TEXT))
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)

        // The app's title, summary and link reach QQ.
        TencentUtils.init(home)
        // After init, myShareToQQ joins title, description and link with single newlines, unlike
        // shareText.
        home.myShareToQQ("标题", "http://link", "描述")
        assertEquals("标题\n描述\nhttp://link", shadowOf(home).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pictureUploadStoresTheFileWithItsTypeOrFails() {
        // The temp file name has no extension, yet the stored key must end in ".png".
        val picture = File.createTempFile("picture", "").apply {
            writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3))
        }
        // On success the callback gives the bucket and the object path, returned here as a pair.
        val (bucket, path) = await<Pair<String, String>> { ok, fail ->
            OSSUtils.pushFile(picture, { b, p -> ok(b to p) }, { fail("upload failed") })
        }
        assertEquals("locationfairy", bucket)
        assertTrue(path.startsWith("/") && path.endsWith(".png"))
        // The key's time is the upload's, to the second.
        val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(path.substringAfterLast("/").substringBefore("_"))!!
        assertTrue(System.currentTimeMillis() - stamp.time in 0..5000)
        // Stored files are keyed by bucket plus path, and the bytes must match the file.
        assertTrue(server.files.getValue(bucket + path).contentEquals(picture.readBytes()))

        // ossDown makes the upload fail so the error callback runs; finally clears it even if the
        // assertion throws.
        server.ossDown = true
        try {
            assertEquals("failed", await<String> { ok, _ -> OSSUtils.pushFile(picture, { _, _ -> ok("stored") }, { ok("failed") }) })
        } finally {
            server.ossDown = false
        }
    }

    @Test
    fun fencesAreListedAddedModifiedAndDeleted() {
        makeFriends("13200000011", "13200000012")
        val friend = login("13200000012")
        // me logs in last; each request below passes both user ids.
        val me = login("13200000011")
        val model = RailAddressViewModel()
        // Re-queries the server on every call, so each check sees the latest fences.
        fun list() = await<List<RailAddressBean>> { ok, fail -> model.requestRailList(me.user_id, friend.user_id, ok, fail) }
        assertEquals(0, list().size)
        await<Unit> { ok, fail ->
            model.requestAddRail(me.user_id, friend.user_id, me.user_mobile, "13200000012", 500, "学校",
                "113.3", "23.1", "广州市天河区", { ok(Unit) }, fail)
        }
        val fence = list().single()
        assertEquals("学校" to 500, fence.remark to fence.distance)
        await<Unit> { ok, fail ->
            model.requestModifyRail(fence.id, me.user_id, friend.user_id, 800, "家", "113.2", "23.2", "广州市越秀区", { ok(Unit) }, fail)
        }
        assertEquals("家" to 800, list().single().let { it.remark to it.distance })
        await<Unit> { ok, fail -> model.requestDeleteRail(fence.id, me.user_id, friend.user_id, { ok(Unit) }, fail) }
        assertEquals(0, list().size)
        // A second delete reports the server's message through the error callback, wired to ok
        // here so its text comes back.
        assertEquals("围栏不存在", await<String> { ok, _ -> model.requestDeleteRail(fence.id, me.user_id, friend.user_id, { ok("deleted") }, ok) })
    }

    @Test
    fun poiSearchAndInputTipsAnswerFromTheGeocoder() {
        val app = RuntimeEnvironment.getApplication()
        val model = SearchPoiViewModel(app)
        // One Address served by the geocoder shadow becomes the single POI and the single tip
        // below.
        shadowOf(PlatformGeocoder.of(app)).setFromLocation(listOf(Address(Locale.CHINA).apply {
            featureName = "天河体育中心"
            setAddressLine(0, "广州市天河区体育西路")
            latitude = 23.14
            longitude = 113.32
        }))
        // A null error message is turned into "" so fail always gets a String.
        val result = await<PoiResult> { ok, fail -> model.searchAddress("体育中心", "广州", ok) { fail(it ?: "") } }
        assertEquals("天河体育中心", result.pois.single().title)
        model.inputTipsQuery("体育", "广州")
        // Tips arrive through LiveData after an asynchronous query, so the test polls until a
        // value is set.
        waitFor { model.tipListLiveData.value != null }
        assertEquals("天河体育中心", (model.tipListLiveData.value as List<Tip>).single().name)

        // Once the geocoder reports an error, searchAddress calls its error callback with the
        // no-results text.
        shadowOf(PlatformGeocoder.of(app)).setErrorMessage("offline")
        assertEquals("没有搜索到结果", await<String> { ok, _ -> model.searchAddress("体育中心", "广州", { ok("found") }) { ok(it!!) } })
    }
}
