/*
 * Starts LocationUpdateService on every broadcast it receives, without checking the action; a null
 * context is ignored.
 */
package com.renlalio.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.renlalio.location.service.LocationUpdateService

class AutoStartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { LocationUpdateService.startOneSelf(it) }
    }
}
