// Stand-in for Umeng's common SDK set-up (UMConfigure): there is no Umeng service to reach here,
// so set-up only logs what the app hands in.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init channel $channel")
    }
}
