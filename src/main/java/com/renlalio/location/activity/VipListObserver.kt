package com.renlalio.location.activity

import android.graphics.Paint
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.Observer
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.location.R
import kotlinx.android.synthetic.main.activity_open_member_new.*
import java.text.NumberFormat

/**
 * 把会员档位逐行放进开通页的 vipListView，点击行选中该档位
 */
class VipListObserver(private val activity: OpenMemberActivity) : Observer<List<VipInfo>> {

    private val format = NumberFormat.getInstance().apply { maximumFractionDigits = 2 }

    override fun onChanged(list: List<VipInfo>?) {
        val vipListView = activity.vipListView
        vipListView.removeAllViews()
        list?.forEachIndexed { index, item ->
            val child = LayoutInflater.from(activity).inflate(R.layout.item_vip_list, vipListView, false)
            child.findViewById<TextView>(R.id.des).text = item.describe
            child.findViewById<TextView>(R.id.now).text = "￥" + item.now_price
            child.findViewById<TextView>(R.id.old).apply {
                text = "￥" + item.original_price
                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
            }
            child.findViewById<TextView>(R.id.day).text =
                if (item.expire > 2000) "强力推荐" else "仅${format.format(item.now_price / item.expire)}元/天"
            child.setOnClickListener(VipItemClickListener(index, activity))
            vipListView.addView(child)
        }
        // A new list selects its first plan, which also updates the highlight.
        if (!list.isNullOrEmpty()) {
            activity.vipIndex.value = 0
        }
    }
}
