// Stand-in for the AMap search SDK's POI search (com.amap.api.services.poisearch): answers from android.location.Geocoder.
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.geocodeName
import com.amap.api.services.core.searchText

class PoiResult internal constructor(val query: PoiSearch.Query, val pois: ArrayList<PoiItem>)

class PoiSearch(private val context: Context, private val query: Query) {
    /**
     * The category is dropped and extensions is never read, whereas the real query uses both to
     * shape the search and its results.
     */
    class Query(val queryString: String, category: String, val city: String) {
        var pageSize = 20
        var extensions = "base"
    }

    interface OnPoiSearchListener {
        fun onPoiSearched(result: PoiResult?, rCode: Int)
        fun onPoiItemSearched(item: PoiItem?, rCode: Int)
    }

    private var listener: OnPoiSearchListener? = null

    fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
        this.listener = listener
    }

    fun searchPOIAsyn() = geocodeName(context, searchText(query.queryString, query.city), query.pageSize) { addresses ->
        if (addresses == null) listener?.onPoiSearched(null, 1802)
        else listener?.onPoiSearched(PoiResult(query, addresses.mapTo(ArrayList()) {
            val line = it.getAddressLine(0) ?: ""
            PoiItem("${it.latitude},${it.longitude}", LatLonPoint(it.latitude, it.longitude), it.featureName ?: line, line)
        }), 1000)
    }
}
