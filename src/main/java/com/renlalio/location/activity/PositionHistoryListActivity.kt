package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.utils.toast
import com.renlalio.baselibrary.widget.ActionBar
import com.renlalio.location.PositionType
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.bean.PositionHistoryBean
import com.renlalio.location.model.PositionHistoryViewModel
import com.renlalio.location.model.PositionResultViewModel
import com.renlalio.location.model.RedPointViewModel
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 定位记录：红包记录在前，照片记录在后，分页加载；照片可删除，未领取的红包可退款
 */
class PositionHistoryListActivity : AppCompatActivity(R.layout.activity_position_history_list) {

    /**
     * code matches PositionType.code for the two kinds; the red dots are kept per code.
     */
    enum class HistoryType(val code: Int, val title: String) {
        all(-1, "定位记录"),
        red(PositionType.redPacket.code, "红包定位记录"),
        picture(PositionType.pictrue.code, "照片定位记录")
    }

    private val historyType by lazy {
        HistoryType.valueOf(intent.getStringExtra(HISTORY_TYPE_KEY) ?: HistoryType.all.name)
    }
    private val historyViewModel by lazy { ViewModelProvider(this)[PositionHistoryViewModel::class.java] }
    private val resultViewModel by lazy { ViewModelProvider(this)[PositionResultViewModel::class.java] }
    private val listData = mutableListOf<PositionHistoryBean>()
    private val adapter = HistoryAdapter()
    private val refreshLayout by lazy { findViewById<SmartRefreshLayout>(R.id.historyRefresh) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ActionBar>(R.id.myActionBar).setTitle(historyType.title)
        findViewById<RecyclerView>(R.id.historyRecycler).apply {
            layoutManager = LinearLayoutManager(this@PositionHistoryListActivity)
            adapter = this@PositionHistoryListActivity.adapter
        }
        refreshLayout.setOnRefreshListener { load(true) }
        refreshLayout.setOnLoadMoreListener { load(false) }
        // Opening the list counts as having seen its records.
        listOf(HistoryType.red, HistoryType.picture)
            .filter { historyType == HistoryType.all || historyType == it }
            .forEach { RedPointViewModel.putLastUpdateTime(it, System.currentTimeMillis()) }
        load(true)
    }

    private fun load(reset: Boolean) {
        val success: (List<PositionHistoryBean>) -> Unit = {
            if (reset) listData.clear()
            listData.addAll(it)
            adapter.notifyDataSetChanged()
            findViewById<View>(R.id.historyEmpty).visibility = if (listData.isEmpty()) View.VISIBLE else View.GONE
            if (reset) refreshLayout.finishRefresh() else refreshLayout.finishLoadMore()
        }
        val fail: (String) -> Unit = {
            toast(it)
            if (reset) refreshLayout.finishRefresh(false) else refreshLayout.finishLoadMore(false)
        }
        when (historyType) {
            HistoryType.all -> if (reset) historyViewModel.resetAllList(success, fail) else historyViewModel.requestAllList(success, fail)
            HistoryType.red -> if (reset) historyViewModel.resetRedPacketList(success, fail) else historyViewModel.requestRedPacketList(success, fail)
            HistoryType.picture -> if (reset) historyViewModel.resetPictureList(success, fail) else historyViewModel.requestPictureList(success, fail)
        }
    }

    private fun remove(bean: PositionHistoryBean, msg: String) {
        toast(msg)
        listData.remove(bean)
        adapter.notifyDataSetChanged()
    }

    private inner class HistoryAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        override fun getItemCount() = listData.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_position_history, parent, false))

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val bean = listData[position]
            val isRedPacket = bean.positionTypeCode == PositionType.redPacket.code
            holder.setText(R.id.historyTitle, if (isRedPacket) "红包 ￥${bean.fred_receive_money} 给${bean.user_phone}" else "照片定位")
            holder.setText(R.id.historyTime, bean.create_time)
            holder.setText(R.id.historyPlace, if (bean.place_str.isNullOrEmpty()) "对方还未打开" else "位置：${bean.place_str}")
            val action = holder.getView(R.id.historyAction) as TextView
            // Only a paid red packet that nobody opened yet can be refunded.
            action.visibility = if (!isRedPacket || bean.status == 1) View.VISIBLE else View.GONE
            action.text = if (isRedPacket) "退款" else "删除"
            action.setOnClickListener {
                if (isRedPacket) {
                    resultViewModel.refundRequest(bean.id, { remove(bean, "退款成功") }, { toast(it) })
                } else {
                    resultViewModel.deletePicturePosition(bean.id, { remove(bean, "删除成功") }, { toast(it) })
                }
            }
        }
    }

    companion object {
        private const val HISTORY_TYPE_KEY = "history_type_k"

        fun getIntent(context: Context, historyType: HistoryType, appType: ShareAppType): Intent {
            return Intent(context, PositionHistoryListActivity::class.java).apply {
                putExtra(HISTORY_TYPE_KEY, historyType.name)
            }
        }
    }
}
