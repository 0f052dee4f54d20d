/*
 * Shows a map of the user and their friends, with a swipeable pager of user cards under it.
 * onViewCreated sets up the MapView, the listeners and the pager, and observes the activity-scoped
 * HomeViewModel so that each new user list refills the adapter and calls drawFriendsLocation.
 * Fixes from LocationUpdateService are cached through the companion's SPUtil and Gson helpers and
 * update the own-address label. oldFriends and isFirst are the shared state that decides whether a
 * redraw happens and whether the camera zooms to fit. The map's lifecycle calls are forwarded from
 * the fragment's lifecycle methods.
 */
package com.renlalio.location.fragment

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.google.gson.Gson
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.LocationPagerAdapter2
import com.renlalio.location.amap.MyPoiItem
import com.renlalio.location.amap.ViewPoiOverlay
import com.renlalio.location.bean.UserBean
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.openVip
import com.renlalio.location.toSeeFriendTrack
import com.renlalio.location.vipFun

class LocationFragment : Fragment(R.layout.fragment_location) {

    /**
     * Scoped to the host activity, so every fragment of that activity shares this model. It is
     * created on first access, which needs the fragment to be attached.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity())[HomeViewModel::class.java]
    }
    private val locationPagerAdapter2 = LocationPagerAdapter2(emptyList())
    /**
     * Supplied later by the adapter's myLocationView callback and null until then, so address
     * updates that arrive before a card binds it are not shown.
     */
    private var currentLocation: TextView? = null

    private var currentLocationValue: Location? = null

    companion object {
        /**
         * The two SPUtil keys below hold the whole fix as Gson JSON and the wall-clock time it was
         * stored.
         */
        private const val LAST_LOCATION_KEY = "last_location_k"
        private const val LAST_LOCATION_TIME_KEY = "last_location_time_k"

        // 将最近一次定位及其记录时间缓存到本地
        fun updateLastLocation(address: AMapLocation) {

            SPUtil.getInstance().putString(LAST_LOCATION_KEY, gson.toJson(address))

            SPUtil.getInstance().putLong(
                LAST_LOCATION_TIME_KEY, System.currentTimeMillis()
            )
        }

        private val gson: Gson by lazy {
            Gson()
        }

        /**
         * Any exception while parsing the stored JSON is caught, so a bad record reads as no
         * location (null).
         */
        fun getLastLocation(): AMapLocation? {
            try {
                return gson.fromJson(
                    SPUtil.getInstance().getString(LAST_LOCATION_KEY), AMapLocation::class.java
                )
            } catch (e: Exception) {
                return null
            }
        }

        // 返回上次记录定位的时间（毫秒），没有记录时返回当前时间
        fun getLastLocationTime(): Long {
            // With no stored time, the default is the current time, so the elapsed time since the
            // last fix reads as about zero.
            return SPUtil.getInstance()
                .getLong(LAST_LOCATION_TIME_KEY, System.currentTimeMillis())
        }
    }

    private var aMap: AMap? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap(savedInstanceState)
    }

    /**
     * Stays true until a draw puts at least one point on the map. While true it forces a draw even
     * when the list is unchanged, and the next such draw zooms to fit.
     */
    private var isFirst = true
    /**
     * Created on first use. Its next button opens the VIP flow only if the fragment is still
     * attached to an activity.
     */
    private val payTipDialog by lazy {
        PayTipDialog(requireContext(), PayTipDialog.PayTipType.suoding).also {
            it.nextBtnAction = {
                activity?.let { activity ->
                    activity.openVip()
                }
            }
        }
    }

    private fun initMap(savedInstanceState: Bundle?) {
        // The MapView must receive onCreate with the saved state before its map is read. aMap
        // stays null if the view lacks the map.
        requireView().findViewById<MapView>(R.id.mapView)?.onCreate(savedInstanceState)
        aMap = requireView().findViewById<MapView>(R.id.mapView)?.map
        initMapSetting()
        initListener()
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        homeViewModel.userDataModel.observe(viewLifecycleOwner) {
            locationPagerAdapter2.setData(it)
            drawFriendsLocation()
        }
        val viewPager = requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
        locationPagerAdapter2.toSeeAction = {
            requireActivity().toSeeFriendTrack(it)
        }

        locationPagerAdapter2.addFriendsAction = {
            startActivity(Intent(requireContext(), AddFriendsActivity::class.java))
        }

        // The adapter hands back the TextView that shows the own address, and later fixes write
        // into it.
        locationPagerAdapter2.myLocationView = {
            currentLocation = it
        }

        viewPager.adapter = locationPagerAdapter2
        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).apply {
            // 缩放效果
            setPageTransformer { page, pos ->
                // 确定缩放比例，使用 1 - Math.abs(position) 来实现缩放效果
                val scaleFactor = 0.85f

                // Scale shrinks linearly with distance from the centre: pos 0 gives 1.0, pos 0.5
                // gives 1 - 0.5 * 0.15 = 0.925, and pos 1 or -1 gives 0.85.
                val scale = 1 - Math.abs(pos) * (1 - scaleFactor)

                page.scaleX = scale
                page.scaleY = scale
            }

        }

        requireView().findViewById<ViewPager2>(R.id.locationViewPager2).apply {
            // Keeps up to three pages on each side attached, so the scaled neighbours next to the
            // current card are already laid out.
            this.offscreenPageLimit = 3
        }
    }

    private fun initListener() {
        // A non-VIP user sees the paywall dialog when alertSwitch is on. Otherwise the button
        // opens the track of the user on the current card: the own card opens it directly, and any
        // other card goes through vipFun.
        requireView().findViewById<ImageView>(R.id.openVipYindao).setOnClickListener {
            if (!UserInfo2.isVip() && PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                val pager = requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
                val userId = locationPagerAdapter2.getCurrentItem(pager.currentItem).user_id
                val userInfo = UserInfo2.getUserInfo()
                if (userInfo != null && userInfo.user_id == userId) {
                    startActivity(
                        FriendTrackActivity.getIntent(
                            requireContext(),
                            locationPagerAdapter2.getCurrentItem(pager.currentItem).user_id
                        )
                    )
                } else {
                    activity?.let { activity ->
                        activity.vipFun {
                            // The pager position is read again when this block runs instead of
                            // reusing userId from above.
                            val currentPager =
                                requireView().findViewById<ViewPager2>(R.id.locationViewPager2)
                            startActivity(
                                FriendTrackActivity.getIntent(
                                    requireContext(),
                                    locationPagerAdapter2.getCurrentItem(currentPager.currentItem).user_id
                                )
                            )
                        }
                    }
                }
            }
        }

        // Fixes with a null or blank address are ignored. Accepted fixes are cached and shown, and
        // oldFriends is emptied so the unchanged-list check cannot skip the redraw.
        LocationUpdateService.observe(viewLifecycleOwner) { location ->
            if (location.address.isNullOrBlank()) return@observe
            currentLocationValue = location
            updateLastLocation(location)
            currentLocation?.text = "当前位置：${location.address}"
            oldFriends.clear()
            drawFriendsLocation()
        }
    }

    private val oldFriends = mutableListOf<UserBean>()

    private fun drawFriendsLocation() {
        val userData = homeViewModel.userDataModel.value ?: emptyList()
        // The map is redrawn only when the friend list differs in size or contents from the last
        // one drawn, or until the first draw succeeds (isFirst still true). A location update
        // clears oldFriends first, so the own marker moves with each fix.
        if (!(oldFriends.containsAll(userData) && (oldFriends.size == userData.size))) {
            // Takes a copy of the list so the next call compares against what is drawn now.
            oldFriends.clear()
            oldFriends.addAll(userData)
        } else {
            // 无需修改了
            if (!isFirst) {
                // The comparison ignores order: old [A, B] and new [B, A] pass both checks, so
                // nothing is redrawn once isFirst is false.
                return
            }
        }

        val poItems = mutableListOf<MyPoiItem>()
        val markOptions = mutableListOf<MarkerOptions>()

        homeViewModel.userDataModel.value?.forEach {
            // Text that does not parse becomes null, and that entry is skipped.
            val latitude = it.latitude.toDoubleOrNull()
            val longitude = it.longitude.toDoubleOrNull()
            // A position of exactly 0.0, 0.0 counts as unset and gets no marker or label.
            if (latitude == 0.0 && longitude == 0.0) return@forEach
            if (latitude != null && longitude != null) {
                markOptions.add(
                    MarkerOptions().position(LatLng(it.latitude.toDouble(), it.longitude.toDouble()))
                        .title(it.remark).snippet("DefaultMarker").icon(
                            BitmapDescriptorFactory.fromBitmap(
                                BitmapFactory.decodeResource(
                                    resources,
                                    if (it.isOneSelf) R.mipmap.ic_location_1 else R.mipmap.ic_location_2
                                )
                            )
                        )
                )
                // The label uses the remark as title and snippet, plus the address. Only its
                // background differs between the own user and others, and both use white text.
                val poItem = MyPoiItem(
                    it.remark, LatLonPoint(latitude, longitude), it.remark, it.address
                )
                if (it.isOneSelf) {
                    poItem.setBackgroundRes(R.drawable.ic_label_1)
                    poItem.setTextColor(Color.WHITE)
                } else {
                    poItem.setBackgroundRes(R.drawable.ic_label_2)
                    poItem.setTextColor(Color.WHITE)
                }
                poItems.add(
                    poItem
                )
            }
        }
        // When no entry has usable coordinates, the map is left as it was and isFirst stays true.
        if (poItems.size > 0) {
            // Clears all markers and overlays on the map, so the previous labels go too before the
            // new set is added.
            aMap?.clear()
            markOptions.forEach { options ->
                aMap?.addMarker(options)
            }
            aMap?.let { map ->
                val poiOverlay = ViewPoiOverlay(map, poItems)
                poiOverlay.removeFromMap()
                poiOverlay.addToMap()
                if (isFirst) {
                    isFirst = false
                    // Fits the camera to all labels only on the first successful draw, so later
                    // redraws keep the user's own pan and zoom.
                    poiOverlay.zoomToSpan()
                }
            }

        }
    }

    private fun initMapSetting() {
        // Returning null from both methods leaves info-window rendering to the map's default.
        aMap?.setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
            override fun getInfoWindow(marker: Marker?): View? {
                return null
            }

            override fun getInfoContents(marker: Marker?): View? {
                return null
            }

        })
        aMap?.uiSettings?.apply {
            isZoomControlsEnabled = false
            isMyLocationButtonEnabled = true
        }

        // The map's built-in location dot is turned off (showMyLocation false, isMyLocationEnabled
        // false). The own position is drawn only as a marker from the user list.
        val myLocationStyle = MyLocationStyle()
        myLocationStyle.interval(2000)
        myLocationStyle.showMyLocation(false)
        myLocationStyle.myLocationType(1)
        aMap?.isMyLocationEnabled = false
        aMap?.myLocationStyle = myLocationStyle


    }

    override fun onResume() {
        super.onResume()
        // MapView needs the fragment's resume and pause passed on to it.
        requireView().findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view still exists during onDestroyView, so the map can release its resources here.
        requireView().findViewById<MapView>(R.id.mapView)?.onDestroy()
        // What was drawn went with this map, so the next view's map draws the friends again.
        oldFriends.clear()
        isFirst = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A fragment on the back stack has no view, and so no map state to keep.
        view?.findViewById<MapView>(R.id.mapView)?.onSaveInstanceState(outState)
    }
}
