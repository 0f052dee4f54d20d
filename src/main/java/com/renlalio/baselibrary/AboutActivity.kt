/*
 * Shows an about screen with the app's version name, label and launcher icon, all read from the
 * package manager when the activity is created.
 */
package com.renlalio.baselibrary

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity:AppCompatActivity(R.layout.activity_about) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout passed to the constructor is set inside super.onCreate, so the view lookups
        // below must come after this call.
        super.onCreate(savedInstanceState)
        val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text=packageInfo.versionName
        findViewById<TextView>(R.id.appName).text= applicationInfo.loadLabel(packageManager)
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))
    }


}
