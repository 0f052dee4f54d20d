/*
 * Screen whose buttons send the user to system settings so the app can keep running in the
 * background: one asks for an exemption from battery optimization, another opens the auto-start
 * page that SelfStartingUtil finds for the device.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.appcompat.app.AppCompatActivity

import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.SelfStartingUtil
import kotlinx.android.synthetic.main.activity_set_permission.*

class SetPermissionActivity : AppCompatActivity(R.layout.activity_set_permission) {



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        batteryWhite.setOnClickListener {
            // The battery-optimization whitelist only exists from API 23, so older devices just
            // get a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Asks only when the app is not already exempt; otherwise a toast says no change
                // is needed.
                if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                } else {
                    toast("当前已处于白名单中无需设置")
                }
            } else {
                toast("暂不支持")
            }
        }

        selfStartingBtn.setOnClickListener {
            // A null intent means the tap does nothing.
            SelfStartingUtil.getAutoStartSettingIntent(this)?.let{
                startActivity(it)
            }
        }

        seeCourse.setOnClickListener {
        }
    }
}
