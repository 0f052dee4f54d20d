package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.PositionType
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.shareText

/**
 * 红包定位或照片定位的使用说明；开始：红包去填写红包，照片把链接经所选应用发给对方
 */
class PositionTutorialsActivity : AppCompatActivity(R.layout.activity_position_tutorials) {

    private val positionType by lazy {
        PositionType.valueOf(intent.getStringExtra(POSITION_TYPE_KEY) ?: PositionType.redPacket.name)
    }
    private val appType by lazy {
        ShareAppType.valueOf(intent.getStringExtra(SHARE_APP_KEY) ?: ShareAppType.wechat.name)
    }
    private val myViewModel by lazy { ViewModelProvider(this)[MyViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val isRedPacket = positionType == PositionType.redPacket
        findViewById<ActionBar>(R.id.myActionBar).setTitle(if (isRedPacket) "红包定位" else "照片定位")
        findViewById<ImageView>(R.id.tutorialImage).setImageResource(positionType.icon)
        findViewById<TextView>(R.id.tutorialText).text = if (isRedPacket) {
            "1、填写TA的昵称和红包金额并支付\n2、把红包发送给TA\n3、TA领取红包时，即可获得TA的位置"
        } else {
            "1、通过${appType.label}把照片链接发送给TA\n2、TA打开照片时，即可获得TA的位置"
        }
        findViewById<TextView>(R.id.startPosition).setOnClickListener {
            if (isRedPacket) {
                startActivity(Intent(this, CreateRedPacketActivity::class.java))
            } else {
                myViewModel.requestShareLink({ link ->
                    // For an SMS the title is the recipient, who is not known here.
                    shareText(if (appType == ShareAppType.phone) "" else "照片定位", link, appType, "")
                }, {
                    toast(it)
                })
            }
        }
        findViewById<TextView>(R.id.toHistory).setOnClickListener {
            val historyType = if (isRedPacket) PositionHistoryListActivity.HistoryType.red else PositionHistoryListActivity.HistoryType.picture
            startActivity(PositionHistoryListActivity.getIntent(this, historyType, appType))
        }
    }

    companion object {
        private const val POSITION_TYPE_KEY = "position_type_k"
        private const val SHARE_APP_KEY = "share_app_k"

        fun getIntent(context: Context, positionType: PositionType, appType: ShareAppType): Intent {
            return Intent(context, PositionTutorialsActivity::class.java).apply {
                putExtra(POSITION_TYPE_KEY, positionType.name)
                putExtra(SHARE_APP_KEY, appType.name)
            }
        }
    }
}
