package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.location.PositionType
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.model.RedPointViewModel

/**
 * 定位方式：红包定位、照片定位及各自的记录；有新记录时显示红点
 */
class PositionKindActivity : AppCompatActivity(R.layout.activity_position_kind) {

    private val appType by lazy {
        ShareAppType.valueOf(intent.getStringExtra(SHARE_APP_KEY) ?: ShareAppType.wechat.name)
    }
    private val redPointViewModel by lazy { ViewModelProvider(this)[RedPointViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.redPacketKind).setOnClickListener {
            startActivity(PositionTutorialsActivity.getIntent(this, PositionType.redPacket, appType))
        }
        findViewById<View>(R.id.pictureKind).setOnClickListener {
            startActivity(PositionTutorialsActivity.getIntent(this, PositionType.pictrue, appType))
        }
        findViewById<View>(R.id.redPacketHistory).setOnClickListener {
            startActivity(PositionHistoryListActivity.getIntent(this, PositionHistoryListActivity.HistoryType.red, appType))
        }
        findViewById<View>(R.id.pictureHistory).setOnClickListener {
            startActivity(PositionHistoryListActivity.getIntent(this, PositionHistoryListActivity.HistoryType.picture, appType))
        }
    }

    override fun onResume() {
        super.onResume()
        // A dot shows when the newest record is later than the list was last seen.
        redPointViewModel.requestRedPacket({
            showDot(R.id.redPacketDot, it > RedPointViewModel.getLastUpdateTime(PositionHistoryListActivity.HistoryType.red))
        }, {})
        redPointViewModel.requestPicture({
            showDot(R.id.pictureDot, it > RedPointViewModel.getLastUpdateTime(PositionHistoryListActivity.HistoryType.picture))
        }, {})
    }

    private fun showDot(id: Int, show: Boolean) {
        findViewById<View>(id).visibility = if (show) View.VISIBLE else View.GONE
    }

    companion object {
        private const val SHARE_APP_KEY = "share_app_k"

        fun getIntent(context: Context, appType: ShareAppType): Intent {
            return Intent(context, PositionKindActivity::class.java).apply {
                putExtra(SHARE_APP_KEY, appType.name)
            }
        }
    }
}
