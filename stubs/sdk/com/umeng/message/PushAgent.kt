// Stand-in for Umeng push (PushAgent): the real SDK registers the device with Umeng's push servers,
// which can't be reached here. Registration makes a token of its own for this install, kept in the
// app's preferences, and hands it to the callback.
package com.umeng.message

import android.content.Context
import java.util.UUID

interface UPushRegisterCallback {
    fun onSuccess(deviceToken: String)
}

class PushAgent private constructor(private val context: Context) {

    fun register(callback: UPushRegisterCallback) {
        val prefs = context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE)
        val token = prefs.getString("device_token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also { prefs.edit().putString("device_token", it).apply() }
        callback.onSuccess(token)
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PushAgent(context.applicationContext)
    }
}
