/*
 * Shows one user's recorded movement between two chosen times on an AMap map, for the id passed in
 * the launching intent. onCreate sets a default window of the last 24 hours and requests the track
 * at once, and the button asks again for whatever window the pickers hold. Fetched points become a
 * line, a marker that moves along it, start and end markers, and a pair of labels. Each draw
 * removes the objects kept from the previous draw. When the result is empty, a dialog offers to
 * share an invite link instead.
 */
package com.renlalio.location.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.utils.overlay.SmoothMoveMarker
import com.amap.api.services.core.LatLonPoint
import com.renlalio.baselibrary.MyDialog
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.longToast
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.R
import com.renlalio.location.amap.MyPoiItem
import com.renlalio.location.amap.ViewPoiOverlay
import com.renlalio.location.fragment.DatePickerFragment
import com.renlalio.location.fragment.TimePickerFragment
import com.renlalio.location.model.FriendTrackViewModel
import com.renlalio.location.model.MyViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class FriendTrackActivity : AppCompatActivity(R.layout.activity_friend_track) {

    /**
     * Falls back to 0 when the intent has no extra, so callers should go through getIntent.
     */
    private val friendId: Int by lazy { intent.getIntExtra(FRIEND_ID_KEY, 0) }

    private val friendTrackViewModel: FriendTrackViewModel by lazy {
        ViewModelProvider(
            this
        ).get(FriendTrackViewModel::class.java)
    }
    private val timePickerDialog: TimePickerFragment by lazy { TimePickerFragment() }
    private val myViewModel: MyViewModel by lazy { ViewModelProvider(this).get(MyViewModel::class.java) }
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this).apply { setTitleText("请稍后...") }
    }
    private lateinit var datePickerDialog: DatePickerFragment
    private val cal: Calendar by lazy { Calendar.getInstance() }

    /**
     * Built on first use, which is the first time a query returns no usable points.
     */
    private val notTrackDialog: MyDialog by lazy {
        MyDialog(this).apply {
            setTitle("当前时间段没有运动轨迹")
            setContextText("请查看其他时间段，或排查如下原因：\n1、没有在后台运行APP\n2、没有开启定位权限\n3、没有联网")
            // Confirm fetches a share text, then tries to open another app's share screen by its
            // explicit component name with that text attached.
            setConfirmAction {
                loadingDialog.show()
                myViewModel.requestShareLink(
                    { text ->
                        loadingDialog.dismiss()
                        Intent().apply {
                            component = ComponentName(
                                "com.tencent.mm",
                                "com.tencent.mm.ui.tools.ShareImgUI"
                            )
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, text)
                            //分享到微信的自定义文字
                            putExtra("Kdescription", text)
                        }.run {
                            // If launching that component throws, for example because the app is
                            // not installed, the add-friends screen opens instead.
                            try {
                                startActivity(this)
                            } catch (e: Exception) {
                                startActivity(AddFriendsActivity.getIntent(this@FriendTrackActivity, true))
                            }
                        }
                    },
                    {
                        loadingDialog.dismiss()
                        toast(this@FriendTrackActivity, it)
                    }
                )
            }
            setCancelText("知道了")
            setConfirmText("去邀请")
        }
    }

    /**
     * The setter keeps the start at least one hour before the end. For example, with the end at
     * 18:00, picking 17:30 stores 17:00 and shows a toast. This clamp relies on endTimeValue, so
     * the end has to be set first.
     */
    internal var startTimeValue = 0L
        set(time) {
            field = if (time > endTimeValue - TimeUnit.HOURS.toMillis(1)) {
                longToast(this, "选择的开始时间必须小于结束时间一小时，已自动设为结束时间前一小时。")
                endTimeValue - TimeUnit.HOURS.toMillis(1)
            } else {
                time
            }
            // The label shows minutes only. The stored millisecond value is what gets sent with
            // the request.
            findViewById<TextView>(R.id.startTime)?.text =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    /**
     * The setter replaces an end at or before the start, or one later than now, with the current
     * time. It never falls back to the chosen value. At startup the start is still 0, so any real
     * time passes the first check.
     */
    internal var endTimeValue = 0L
        set(time) {
            field = when {
                time <= startTimeValue -> {
                    longToast(this, "选择的结束时间必须大于开始时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }

                time > System.currentTimeMillis() -> {
                    longToast(this, "选择的结束时间必须小于等于当前时间，已自动设为当前时间。")
                    System.currentTimeMillis()
                }

                else -> time
            }

            findViewById<TextView>(R.id.endTime)?.text =
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(field)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MapView must receive onCreate before its map is read below, and the lifecycle overrides
        // at the bottom forward the rest of its callbacks.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        datePickerDialog = DatePickerFragment()
        // When the id being viewed is the signed-in user's own id, only the title changes.
        UserInfo2.userInfo
            ?.takeIf { friendId == it.user_id }
            ?.run {
                findViewById<ActionBar>(R.id.myActionBar).setTitle("自己的轨迹")
            }

        // aMap stays null if the view returns no map. Every later use goes through ?. and quietly
        // does nothing in that case.
        aMap = findViewById<MapView>(R.id.mapView).map?.apply {
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker?): View? {
                    return null
                }

                override fun getInfoContents(marker: Marker?): View? {
                    return null
                }
            })
        }

        initMapSetting()
        initListener()
        // The end is assigned before the start because the start setter clamps against it. Now
        // minus 24 hours is more than an hour before now, so the start is kept as given.
        endTimeValue = System.currentTimeMillis()
        startTimeValue = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        upDataTrack()
    }

    /**
     * Each time label opens the same two-step picker and writes the result through the matching
     * setter, so the clamping rules apply to picked values too.
     */
    private fun initListener() {
        findViewById<TextView>(R.id.startTime).setOnClickListener {
            chooseDate { startTimeValue = it }
        }
        findViewById<TextView>(R.id.endTime).setOnClickListener {
            chooseDate { endTimeValue = it }
        }
        findViewById<TextView>(R.id.getTrackBtn).setOnClickListener {
            upDataTrack()
        }
    }

    /**
     * Without a signed-in user only a toast appears and nothing is requested.
     */
    private fun upDataTrack() {
        val userInfo = UserInfo2.userInfo

        if (userInfo == null)
            toast(this, "未登录，请先登录。")
        else {
            val thisUserId = userInfo.user_id
            // The button stays disabled until one of the two callbacks runs, which blocks
            // overlapping requests.
            findViewById<TextView>(R.id.getTrackBtn).apply { isEnabled = false }

            friendTrackViewModel.requestTrack(
                thisUserId,
                friendId,
                startTimeValue,
                endTimeValue,
                { list ->
                    findViewById<TextView>(R.id.getTrackBtn).apply { isEnabled = true }
                    list
                        .map { bean -> LatLng(bean.latitude.toDouble(), bean.longitude.toDouble()) }
                        .filter { !(it.latitude == 0.0 && it.longitude == 0.0) }
                        .run { drawTrack(this) }
                },
                { s ->
                    findViewById<TextView>(R.id.getTrackBtn).apply { isEnabled = true }
                    toast(this, s)
                })
        }
    }

    /**
     * The date picker comes first, and its callback opens the time picker. The shared Calendar
     * receives year, month, day, hour and minute, and its millisecond value is passed to timeCall.
     * Each call replaces both listeners, so only the latest timeCall fires.
     */
    internal fun chooseDate(timeCall: (Long) -> Unit) {
        datePickerDialog.show(supportFragmentManager, null)
        datePickerDialog.onDateSetListener = { year, month, day ->
            timePickerDialog.show(supportFragmentManager, null)
            timePickerDialog.onTimeSetListener = { hour, minute ->
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, month)
                cal.set(Calendar.DAY_OF_MONTH, day)
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)
                timeCall(cal.timeInMillis)
            }
        }
    }

    /**
     * Turns off the my-location button and layer, so the map shows only what drawTrack adds.
     */
    private fun initMapSetting() {
        aMap?.uiSettings?.isMyLocationButtonEnabled = false
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.run {
            showMyLocation(false)
            myLocationType(1)
            aMap?.isMyLocationEnabled = false
        }
        aMap?.myLocationStyle = myLocationStyle
    }

    /**
     * An empty list leaves the previous drawing in place and only shows the dialog.
     */
    private fun drawTrack(latLngs: List<LatLng>) {
        // Each non-empty result replaces the polyline and end markers of the last query.
        if (latLngs.isEmpty()) notTrackDialog.show()
        else {
            trackLine?.remove()
            endMarkers.forEach { it.remove() }
            endMarkers.clear()
            PolylineOptions()
                .addAll(latLngs)
                .width(10f)
                .color(Color.parseColor("#6A3DFF"))
                .also { trackLine = aMap?.addPolyline(it) }

            // The moving marker is created lazily on this first use, which is after aMap has been
            // assigned. It is reused and restarted for each track.
            smoothMarker.setPoints(latLngs)
            smoothMarker.isVisible = true
            smoothMarker.setTotalDuration(20)
            smoothMarker.startSmoothMove()

            val blueDescriptor = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.mipmap.ic_location_1)
            )
            val blackDescriptor = BitmapDescriptorFactory.fromBitmap(
                BitmapFactory.decodeResource(resources, R.mipmap.ic_location_3)
            )
            // After the empty check above, both lookups find a point, and the two markers are
            // tracked in endMarkers so the next draw can remove them.
            val firstLatLng = latLngs.firstOrNull() ?: return
            val lastLatLng = latLngs.lastOrNull() ?: return
            aMap?.addMarker(
                MarkerOptions()
                    .position(firstLatLng)
                    .title("起点")
                    .snippet("DefaultMarker")
                    .icon(blueDescriptor)
            )?.let { endMarkers += it }
            aMap?.addMarker(
                MarkerOptions()
                    .position(lastLatLng)
                    .title("终点")
                    .snippet("DefaultMarker")
                    .icon(blackDescriptor)
            )?.let { endMarkers += it }
            drawPoiOverlay(firstLatLng, lastLatLng)
        }

    }

    /**
     * Both labels carry the friend id as their id and title fields, with fixed start and end text
     * and different colours.
     */
    private fun drawPoiOverlay(firstLatLng: LatLng, lastLatLng: LatLng) {
        val firstPoiItem = MyPoiItem(
            friendId.toString(),
            LatLonPoint(firstLatLng.latitude, firstLatLng.longitude),
            "起点",
            friendId.toString()
        )
        firstPoiItem.setBackgroundRes(R.drawable.ic_label_3)
        firstPoiItem.setTextColor(Color.parseColor("#FF58C7"))

        val lastPoiItem = MyPoiItem(
            friendId.toString(),
            LatLonPoint(lastLatLng.latitude, lastLatLng.longitude),
            "终点",
            friendId.toString()
        )
        lastPoiItem.setBackgroundRes(R.drawable.ic_label_2)
        lastPoiItem.setTextColor(Color.WHITE)
        val poiItemList = listOf(firstPoiItem, lastPoiItem)


        aMap?.apply {
            // The labels of the last track go, then a fresh overlay for the two end points is
            // zoomed to fit.
            poiOverlay?.removeFromMap()
            // removeFromMap on the new overlay runs before addToMap, and zoomToSpan then fits the
            // camera to the two end points.
            poiOverlay = ViewPoiOverlay(this, poiItemList).apply {
                removeFromMap()
                addToMap()
                zoomToSpan()
            }
        }
    }

    /**
     * The icon comes from a drawable converted to a bitmap. The marker needs aMap to be set before
     * it is first read.
     */
    private val smoothMarker: SmoothMoveMarker by lazy {
        SmoothMoveMarker(aMap).apply {
            setDescriptor(
                BitmapDescriptorFactory.fromBitmap(
                    ContextCompat.getDrawable(this@FriendTrackActivity, R.drawable.ic_track)?.toBitmap()
                )
            )
        }
    }

    /**
     * Set once in onCreate and read by every drawing method.
     */
    private var aMap: AMap? = null
    /**
     * poiOverlay, trackLine and endMarkers hold what the last successful draw added, so that
     * drawTrack and drawPoiOverlay can take it off the map before drawing again.
     */
    private var poiOverlay: ViewPoiOverlay? = null
    private var trackLine: Polyline? = null
    private val endMarkers = mutableListOf<Marker>()

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView)?.onPause()
    }

    /**
     * The moving marker is stopped before it is destroyed, and only then is the MapView torn down.
     * If no track was ever drawn, this access creates the marker here.
     */
    override fun onDestroy() {
        super.onDestroy()
        smoothMarker.run {
            stopMove()
            destroy()
        }
        findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    /**
     * Forwards the bundle so the MapView can store its own state next to the activity's.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }

    companion object {

        private const val FRIEND_ID_KEY = "friend_key"

        /**
         * Puts the id under the private key that friendId reads back.
         */
        fun getIntent(context: Context, friendId: Int): Intent {
            return Intent(context, FriendTrackActivity::class.java).apply {
                putExtra(FRIEND_ID_KEY, friendId)
            }
        }
    }
}
