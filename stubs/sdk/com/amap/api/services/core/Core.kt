// Stand-in for the AMap search SDK core (com.amap.api.services.core): the real search asks remote AMap
// services; here searches go to android.location.Geocoder.
package com.amap.api.services.core

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.os.Looper

data class LatLonPoint(val latitude: Double, val longitude: Double)

open class PoiItem(poiId: String, val latLonPoint: LatLonPoint, val title: String, val snippet: String)

class AMapException : Exception()

/** The one Geocoder the location and search stand-ins ask (per application); tests feed it with ShadowGeocoder. */
object PlatformGeocoder {
    private var app: Context? = null
    private var geocoder: Geocoder? = null

    @Synchronized
    fun of(context: Context): Geocoder {
        val app = context.applicationContext ?: context
        if (app !== this.app) {
            this.app = app
            geocoder = Geocoder(app)
        }
        return geocoder!!
    }
}

/** Geocodes [name] and hands the addresses (null on a geocoder error) to [done] on the main thread. */
internal fun geocodeName(context: Context, name: String, max: Int, done: (List<Address>?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    val geocoder = PlatformGeocoder.of(context)
    geocoder.getFromLocationName(name, max, object : Geocoder.GeocodeListener {
        override fun onGeocode(addresses: MutableList<Address>) {
            main.post { done(addresses) }
        }

        override fun onError(message: String?) {
            main.post { done(null) }
        }
    })
}

internal fun searchText(keyword: String, city: String) = if (city.isBlank()) keyword else "$city $keyword"
