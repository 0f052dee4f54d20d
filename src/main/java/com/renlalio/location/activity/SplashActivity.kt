/*
 * Launch screen that shows a splash image and waits for the agreement dialog before initializing
 * the map, sharing, push and analytics SDKs. It then either requests location permission or skips
 * it. Every route ends in gotoNext, which opens BaseConstant.homeActivityCls after a delay and
 * closes the splash. The ad config request is made in onCreate, outside the agreement callback.
 */
package com.renlalio.location.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.amap.api.maps.MapsInitializer
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.ad.AdUtil
import com.renlalio.baselibrary.dialog.AgreementDialog
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.PushHelper
import com.renlalio.location.R
import com.renlalio.location.TencentUtils
import com.renlalio.location.WechatSendUtils
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    companion object {
        private const val REQUEST_CODE = 1212
    }

    // Read lazily, once, from SPUtil; a stored true skips the permission prompt. Nothing in this
    // screen writes it.
    private val isRequest: Boolean by lazy { SPUtil.getInstance().getBoolean("is_request_permission", false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).statusBarColor(android.R.color.transparent).statusBarDarkFont(true).init()

        Glide.with(splashTop).load(R.mipmap.splash).into(splashTop)
        // The map SDK must be told the privacy notice was shown; the matching agreement call is
        // made only inside the dialog callback.
        MapsInitializer.updatePrivacyShow(this, true, true)

        // The lambda runs on agreement, so SDK setup, the activation statistic and the permission
        // check all wait for it.
        AgreementDialog.showDialog(this) {
            MapsInitializer.updatePrivacyAgree(this, true)
            TencentUtils.init(applicationContext)
            WechatSendUtils.init(applicationContext)
            PushHelper.init(this)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)

            clickStatistics(BaseConstant.s99999_activation)

            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                gotoNext()
            } else {
                // The prompt is skipped for the "_vivo" channel, for devices below API 23 (which
                // have no runtime permissions) and when is_request_permission is stored true.
                if (BaseConstant.channel == "_vivo" || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isRequest) {
                    // 跳过权限申请
                    gotoNext()
                } else {
                    //request permissions
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), REQUEST_CODE
                    )
                }
            }

        }

        AdUtil.askADConfig()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The home screen opens whatever the user chose, because grantResults is never inspected.
        if (requestCode == REQUEST_CODE) {
            gotoNext()
        }
    }

    private fun gotoNext() {
        // Posted 1500 ms later on the shared main handler; the isFinishing check stops the home
        // screen from opening if the splash was already closed in the meantime.
        BaseConstant.mainHandler.postDelayed({
            if (!isFinishing) {
                startActivity(Intent(this@SplashActivity, BaseConstant.homeActivityCls))
                finish()
            }
        }, 1500)
    }
}
