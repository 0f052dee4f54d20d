/*
 * Application base that installs MultiDex early, exposes itself as a global context, and logs the
 * package name and build channel.
 */
package com.renlalio.baselibrary

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.renlalio.baselibrary.utils.iLog

open class BaseApplication :Application(){

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

     companion object{
         lateinit var context: Application
             private set
     }

     override fun onCreate() {
         super.onCreate()
         // This must run before BaseConstant is first touched, because that object reads this
         // field as soon as it initializes.
         context = this

         iLog(BaseApplication.context,
             "包名：$packageName,渠道：${BaseConstant.channel}",
             "应用信息")
     }

}
