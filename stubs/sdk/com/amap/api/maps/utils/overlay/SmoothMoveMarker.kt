// Stand-in for the AMap 3D map SDK's SmoothMoveMarker: one marker on the map stand-in; "moving" puts it at the last point.
package com.amap.api.maps.utils.overlay

import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class SmoothMoveMarker(private val map: AMap?) {
    private var points: List<LatLng> = emptyList()
    private var marker: Marker? = null
    var isVisible = true

    fun setDescriptor(descriptor: BitmapDescriptor) {}

    fun setPoints(points: List<LatLng>) {
        this.points = points.toList()
        marker?.remove()
        marker = points.firstOrNull()?.let { map?.addMarker(MarkerOptions().position(it)) }
    }

    fun setTotalDuration(seconds: Int) {}

    fun startSmoothMove() {
        points.lastOrNull()?.let { marker?.position = it }
    }

    fun stopMove() {}

    fun destroy() {
        marker?.remove()
        marker = null
    }
}
