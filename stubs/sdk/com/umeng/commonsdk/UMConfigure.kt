// Stand-in for Umeng's common SDK set-up (UMConfigure): it keeps the configuration the app hands
// in; there is no Umeng service to reach here.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    var appKey: String? = null
        private set
    var channel: String? = null
        private set

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        this.appKey = appKey
        this.channel = channel
    }
}
