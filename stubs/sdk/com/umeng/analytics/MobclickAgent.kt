// Stand-in for Umeng analytics (MobclickAgent): the real SDK reports to Umeng's servers, which
// can't be reached here, and its classes fail the JVM verifier. Events are logged.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    enum class PageMode { AUTO }

    @JvmStatic
    fun setPageCollectionMode(mode: PageMode) {
        Log.i("MobclickAgent", "page mode $mode")
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        Log.i("MobclickAgent", "event $eventId")
    }
}
