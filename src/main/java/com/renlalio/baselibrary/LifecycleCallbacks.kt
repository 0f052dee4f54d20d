package com.renlalio.baselibrary

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts started activities to tell when the app comes back to the foreground, and how long it
 * was in the background.
 */
class LifecycleCallbacks private constructor() : Application.ActivityLifecycleCallbacks {

    interface AppEnterQuit {
        /**
         * @param time how long the app was in the background, in ms
         */
        fun enterForeground(activity: Activity, time: Long)

        fun onActivityStarted(activity: Activity)
    }

    private val listeners = mutableListOf<AppEnterQuit>()
    private var startedCount = 0
    private var backgroundTime = 0L

    fun addEnterQuitListener(listener: AppEnterQuit) {
        listeners.add(listener)
    }

    override fun onActivityStarted(activity: Activity) {
        // The first start after all activities stopped is a return from the background.
        if (startedCount++ == 0 && backgroundTime > 0) {
            val time = System.currentTimeMillis() - backgroundTime
            listeners.forEach { it.enterForeground(activity, time) }
        }
        listeners.forEach { it.onActivityStarted(activity) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) {
            backgroundTime = System.currentTimeMillis()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        val instance by lazy { LifecycleCallbacks() }
    }
}
