// Stand-in for the AMap search SDK's input tips (com.amap.api.services.help): answers from android.location.Geocoder.
package com.amap.api.services.help

import android.content.Context
import com.amap.api.services.core.geocodeName
import com.amap.api.services.core.searchText

class InputtipsQuery(val keyword: String, val city: String)

class Tip(val name: String)

class Inputtips(private val context: Context, private val query: InputtipsQuery) {
    interface InputtipsListener {
        fun onGetInputtips(tips: MutableList<Tip>?, rCode: Int)
    }

    private var listener: InputtipsListener? = null

    fun setInputtipsListener(listener: InputtipsListener?) {
        this.listener = listener
    }

    /**
     * Tips come from Geocoder place names, capped at ten, not from AMap's tip service; 1000 is
     * AMap's success code.
     */
    fun requestInputtipsAsyn() = geocodeName(context, searchText(query.keyword, query.city), 10) { addresses ->
        if (addresses == null) listener?.onGetInputtips(null, 1802)
        else listener?.onGetInputtips(addresses.mapTo(ArrayList()) { Tip(it.featureName ?: it.getAddressLine(0) ?: "") }, 1000)
    }
}
