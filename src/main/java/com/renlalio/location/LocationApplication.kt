package com.renlalio.location

import com.renlalio.baselibrary.BaseApplication
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.CrashHandler
import com.renlalio.baselibrary.LifecycleCallbacks
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.activity.HomeActivity
import com.renlalio.location.dialog.EnterAppPayDialogUtil

class LocationApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        BaseConstant.homeActivityCls = HomeActivity::class.java
        registerActivityLifecycleCallbacks(LifecycleCallbacks.instance)
        EnterAppPayDialogUtil.init()
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        // 读取本地保存的用户并向后台刷新
        UserInfo2.visitorLogin()
    }
}
