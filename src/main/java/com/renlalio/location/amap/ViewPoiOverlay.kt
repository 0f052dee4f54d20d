package com.renlalio.location.amap

import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.renlalio.baselibrary.BaseConstant

/**
 * Shows each item as a text label marker (title on the item's background, in its text colour),
 * hanging below the item's position.
 */
class ViewPoiOverlay(private val aMap: AMap, private val items: List<MyPoiItem>) {

    private val markers = mutableListOf<Marker>()

    fun addToMap() {
        items.forEach { item ->
            val label = TextView(BaseConstant.context).apply {
                text = item.title
                setTextColor(item.textColor)
                if (item.backgroundRes != 0) setBackgroundResource(item.backgroundRes)
            }
            markers += aMap.addMarker(
                MarkerOptions()
                    .position(item.latLng())
                    .title(item.title)
                    .snippet(item.snippet)
                    .icon(BitmapDescriptorFactory.fromView(label))
                    .anchor(0.5f, 0f)
            )
        }
    }

    fun removeFromMap() {
        markers.forEach { it.remove() }
        markers.clear()
    }

    fun zoomToSpan() {
        if (items.isEmpty()) return
        val builder = LatLngBounds.Builder()
        items.forEach { builder.include(it.latLng()) }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
    }

    private fun MyPoiItem.latLng() = LatLng(latLonPoint.latitude, latLonPoint.longitude)
}
