// Stand-in for the AMap location SDK (com.amap.api.location): the real one asks remote AMap services.
// Fixes come from android.location.LocationManager, addresses from android.location.Geocoder (PlatformGeocoder).
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import com.amap.api.services.core.PlatformGeocoder
import java.io.IOException

class AMapLocation(location: Location) : Location(location) {
    var address: String? = null
    var errorCode = 0
    var errorInfo: String? = "success"
}

class AMapLocationClientOption {
    var interval = 2000L
    var isNeedAddress = true
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation?)
}

class AMapLocationClient(context: Context) {
    private val context = context.applicationContext ?: context
    private val manager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val platformListener = LocationListener { deliver(it) }
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private var lastFix: Location? = null
    private val handler = Handler(Looper.getMainLooper())
    private val retry = Runnable { startLocation() }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        stopLocation()
        try {
            if (PERMISSIONS.none { context.checkPermission(it, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED }) {
                throw SecurityException("no location permission")
            }
            val providers = manager.getProviders(true)
            for (provider in providers) {
                manager.requestLocationUpdates(provider, option.interval, 0f, platformListener, Looper.getMainLooper())
            }
            providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { deliver(it) }
        } catch (e: SecurityException) {
            listener?.onLocationChanged(AMapLocation(Location("")).apply {
                errorCode = 12
                errorInfo = "缺少定位权限: ${e.message}"
            })
            // Continuous location keeps its interval after an error: try again until the permission is given.
            handler.postDelayed(retry, option.interval)
        }
    }

    fun stopLocation() {
        handler.removeCallbacks(retry)
        manager.removeUpdates(platformListener)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    private fun deliver(fix: Location) {
        if (fix == lastFix) return // the passive provider repeats the other providers' fixes
        lastFix = Location(fix)
        // Coordinates are taken unchanged from the platform fix, whereas the AMap SDK reports
        // positions inside mainland China in GCJ-02, so positions here can differ from what AMap
        // would give.
        val location = AMapLocation(fix)
        if (option.isNeedAddress) location.address = try {
            PlatformGeocoder.of(context).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()?.getAddressLine(0)
        } catch (e: IOException) {
            null
        }
        listener?.onLocationChanged(location)
    }

    companion object {
        private val PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}
