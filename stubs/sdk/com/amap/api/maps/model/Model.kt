// Stand-in for the AMap 3D map SDK's model classes (com.amap.api.maps.model): plain values kept by the map stand-in.
package com.amap.api.maps.model

import android.graphics.Bitmap
import android.graphics.Canvas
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

class Marker internal constructor(private val map: AMap, val options: MarkerOptions) {
    var position: LatLng? = options.position
    val title get() = options.title
    val snippet get() = options.snippet
    var isVisible = true

    fun remove() {
        map.markers.remove(this)
    }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var snippet: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    fun anchor(u: Float, v: Float) = this
}

class Polyline internal constructor(val points: List<LatLng>, val width: Float, val color: Int)

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var width = 10f
        private set
    var color = 0xFF000000.toInt()
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun add(vararg points: LatLng) = apply { this.points += points }
    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
}

class MyLocationStyle {
    var interval = 1000L
        private set
    var isMyLocationShowing = true
        private set
    var myLocationType = 4
        private set

    fun interval(interval: Long) = apply { this.interval = interval }
    fun showMyLocation(show: Boolean) = apply { isMyLocationShowing = show }
    fun myLocationType(type: Int) = apply { myLocationType = type }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromBitmap(bitmap: Bitmap?) = BitmapDescriptor(bitmap)

    fun fromView(view: View): BitmapDescriptor {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return BitmapDescriptor(bitmap)
    }
}
