package com.renlalio.location.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.network.LocationNetworkUtil
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.baselibrary.utils.iLog

/**
 * 持续定位：每次定位结果发布给界面，并为已登录用户上传到后台
 */
class LocationUpdateService : Service() {

    private val locationClient by lazy { AMapLocationClient(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        locationClient.setLocationOption(AMapLocationClientOption().apply {
            interval = LOCATION_INTERVAL
        })
        locationClient.setLocationListener { location ->
            if (location == null || location.errorCode != 0) {
                eLog(this, "定位失败:${location?.errorCode},${location?.errorInfo}", "定位")
                return@setLocationListener
            }
            locationLiveData.value = location
            upload(location)
        }
        locationClient.startLocation()
    }

    private fun upload(location: AMapLocation) {
        val userId = UserInfo2.getUserInfo()?.user_id ?: return
        LocationNetworkUtil.sendPostSecret("http://position.example/location/first/uploadPlace",
            mapOf(
                "user_id" to userId,
                "longitude" to location.longitude,
                "latitude" to location.latitude,
                "place_str" to (location.address ?: "")
            ), {
                iLog(this, it, "上传位置")
            }, {
                eLog(this, it, "上传位置")
            })
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        locationClient.stopLocation()
        locationClient.onDestroy()
    }

    companion object {
        private const val LOCATION_INTERVAL = 30_000L
        private val locationLiveData = MutableLiveData<AMapLocation>()

        fun startOneSelf(context: Context) {
            context.startService(Intent(context, LocationUpdateService::class.java))
        }

        fun observe(owner: LifecycleOwner, observer: Observer<AMapLocation>) {
            locationLiveData.observe(owner, observer)
        }
    }
}
