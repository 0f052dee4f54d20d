package com.renlalio.location.amap

import android.graphics.Color
import androidx.annotation.DrawableRes
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

/**
 * A point with the label look used by [ViewPoiOverlay].
 */
class MyPoiItem(id: String, point: LatLonPoint, title: String, snippet: String) :
    PoiItem(id, point, title, snippet) {

    @DrawableRes
    var backgroundRes = 0
        private set
    var textColor = Color.BLACK
        private set

    fun setBackgroundRes(@DrawableRes res: Int) {
        backgroundRes = res
    }

    fun setTextColor(color: Int) {
        textColor = color
    }
}
