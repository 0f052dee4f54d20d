/*
 * A view model that runs two asynchronous AMap lookups using the application context: a keyword
 * POI search whose outcome goes to caller-supplied success and failure callbacks, and input-tip
 * suggestions that the view model receives itself as listener and publishes through LiveData. The
 * two paths share no state, since each call builds a fresh query and search client.
 */
package com.renlalio.location.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch

class SearchPoiViewModel(application: Application) : AndroidViewModel(application), Inputtips.InputtipsListener {

    /**
     * Replaced wholesale on every tips callback, including with null when the service supplies no
     * list.
     */
    val tipListLiveData = MutableLiveData<List<Tip>>()

    @Throws(AMapException::class)
    fun searchAddress(
        keyWord: String,
        cityCode: String,
        successAction: (PoiResult) -> Unit,
        failAction: (String?) -> Unit
    ) {
        val query = PoiSearch.Query(keyWord, "", cityCode) //根据关键字搜索
        query.pageSize = 10
        query.extensions = "all"
        val searchPoi = PoiSearch(getApplication(), query)
        searchPoi.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(poiResult: PoiResult?, rCode: Int) {
                // Only result code 1000 counts as success; any other code reaches failAction with
                // the same message as a null result.
                if (rCode == 1000) {
                    if (poiResult != null && poiResult.query != null) { //搜索出poi列表
                        successAction(poiResult)
                    } else {
                        failAction("没有搜索到结果")
                    }

                } else {
                    failAction("没有搜索到结果")
                }
            }

            override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {
            }
        })
        // Returns at once, so results arrive only later through the listener above.
        searchPoi.searchPOIAsyn()
    }

    //关键字联想
    fun inputTipsQuery(keyWord: String, cityCode: String) {
        val inputQuery = InputtipsQuery(keyWord, cityCode)
        val inputTips = Inputtips(getApplication(), inputQuery)
        inputTips.setInputtipsListener(this)
        inputTips.requestInputtipsAsyn()
    }

    override fun onGetInputtips(tip: MutableList<Tip>?, rCode: Int) {
        tipListLiveData.value = tip
    }
}
