// Stand-in for the AMap 3D map SDK's model classes (com.amap.api.maps.model): plain values kept by the map stand-in.
package com.amap.api.maps.model

import android.graphics.Bitmap
import android.view.View
import com.amap.api.maps.AMap

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = ArrayList<LatLng>()
        fun include(point: LatLng) = apply { points += point }
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }
}

class Marker internal constructor(private val map: AMap, options: MarkerOptions) {
    var position: LatLng? = options.position
    val title = options.title

    fun remove() {
        map.markers.remove(this)
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    /**
     * Snippet, icon and anchor are dropped in this stub, whereas the real options keep them for
     * the marker's drawing and info window.
     */
    fun snippet(snippet: String?) = this
    fun icon(icon: BitmapDescriptor?) = this
    fun anchor(u: Float, v: Float) = this
}

class Polyline internal constructor(private val map: AMap, val points: List<LatLng>) {
    fun remove() {
        map.lines.remove(this)
    }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun width(width: Float) = this
    fun color(color: Int) = this
}

// Without a renderer the location layer's style and the marker icons are not drawn.
class MyLocationStyle {
    fun interval(interval: Long) = this
    fun showMyLocation(show: Boolean) = this
    fun myLocationType(type: Int) = this
}

class BitmapDescriptor internal constructor()

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor()

    fun fromView(view: View) = BitmapDescriptor()
}
