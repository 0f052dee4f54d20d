/*
 * Screen that shows the account about to be located, using the ShareAppType and phone number from
 * its intent. It links to the red-packet and picture positioning tutorials and to the full
 * position history, and each link passes the same app type on.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.renlalio.baselibrary.annotation.BindIntentData
import com.renlalio.baselibrary.utils.bindIntentData
import com.renlalio.location.PositionType
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import kotlinx.android.synthetic.main.activity_we_qq_decoration.*

class WeQQDecorationActivity : AppCompatActivity(R.layout.activity_we_qq_decoration) {


    companion object {
        private const val SHARE_APP_KEY = "share_app_k"
        private const val PHONE_KEY = "phone_key"

        /**
         * The app type is stored by its enum name so that valueOf can rebuild it.
         */
        fun getIntent(context: Context, appType: ShareAppType, phone: String): Intent {
            return Intent(context, WeQQDecorationActivity::class.java).apply {
                putExtra(SHARE_APP_KEY, appType.name)
                putExtra(PHONE_KEY, phone)
            }
        }
    }

    // A missing or unknown name makes valueOf throw; the catch turns that into wechat.
    private val appType by lazy {
        try {
            ShareAppType.valueOf(intent.getStringExtra(SHARE_APP_KEY) ?: "")
        } catch (e: Exception) {
            ShareAppType.wechat
        }
    }

    @BindIntentData(PHONE_KEY)
    private lateinit var phone: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before the text below reads phone, because reading a lateinit property that was
        // never set throws.
        bindIntentData()
        runGetLocationTip.text = "正在准备获取${appType.label}号$phone" + "的位置"


        redPacketPosition.setOnClickListener {

            startActivity(PositionTutorialsActivity.getIntent(this, PositionType.redPacket, appType))
        }

        picturePosition.setOnClickListener {
            startActivity(PositionTutorialsActivity.getIntent(this, PositionType.pictrue, appType))
        }

        history.setOnClickListener {
            startActivity(PositionHistoryListActivity.getIntent(this, PositionHistoryListActivity.HistoryType.all, appType))
        }

    }


}
