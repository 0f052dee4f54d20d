package com.renlalio.location

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object SelfStartingUtil {

    /**
     * 厂商的自启动管理页面，按 Build.MANUFACTURER 选择
     */
    private val autoStartPages = mapOf(
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "honor" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        "vivo" to ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        "meizu" to ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")
    )

    /**
     * The vendor's auto-start page when it exists on this device, else this app's details
     * settings; null when neither can be opened.
     */
    fun getAutoStartSettingIntent(context: Context): Intent? {
        val vendorPage = autoStartPages[Build.MANUFACTURER.lowercase()]?.let { Intent().setComponent(it) }
        val detailsPage = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        return listOfNotNull(vendorPage, detailsPage).firstOrNull {
            it.resolveActivity(context.packageManager) != null
        }?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
