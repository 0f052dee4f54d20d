// Stand-in for the AMap 3D map SDK (com.amap.api.maps): the real one needs its native renderer.
// Keeps markers, polylines and the camera in memory; the view draws a plain background.
package com.amap.api.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = AMap()

    init {
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9))
    }

    /**
     * These lifecycle calls do nothing in this stub, whereas the real MapView needs each of them
     * from its host to run and release its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}
}

class AMap internal constructor() {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker?): View?
        fun getInfoContents(marker: Marker?): View?
    }

    internal val markers = ArrayList<Marker>()
    internal val lines = ArrayList<Polyline>()
    val uiSettings = UiSettings()
    var isMyLocationEnabled = false
    var myLocationStyle: MyLocationStyle? = null
    val polylines: List<Polyline> get() = lines
    var cameraBounds: LatLngBounds? = null
        private set

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {}

    fun addMarker(options: MarkerOptions) = Marker(this, options).also { markers += it }

    fun addPolyline(options: PolylineOptions) =
        Polyline(this, options.points.toList()).also { lines += it }

    fun clear() {
        markers.clear()
        lines.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        cameraBounds = update.bounds
    }

    fun getMapScreenMarkers(): List<Marker> = markers.toList()
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = false
    var isZoomControlsEnabled = true
}

class CameraUpdate internal constructor(val bounds: LatLngBounds)

object CameraUpdateFactory {
    /**
     * Padding is ignored in this stub, while the real factory keeps that many pixels free around
     * the bounds.
     */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds)
}

object MapsInitializer {
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
}
