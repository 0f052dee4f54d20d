/*
 * Binds one page per user, showing the date part of create_time, the remark and the last address.
 * Track and add-friend taps first log a click statistic, then go to caller-set lambdas. The list
 * is copied and replaced by setData. For the signed-in user's own row, myLocationView receives
 * that row's address TextView. Every row after the first has isMosaic set unless the user is a
 * VIP.
 */
package com.renlalio.location.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.view.MosaicTextView

class LocationPagerAdapter2(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    var addFriendsAction: ((UserBean) -> Unit)? = null
    var toSeeAction: ((UserBean) -> Unit)? = null
    var myLocationView: ((textView: TextView) -> Unit)? = null
    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getCurrentItem(position: Int): UserBean = listData[position]
    private val listData: ArrayList<UserBean> = ArrayList(listData)
    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_location_friend_item, parent, false)
        return BaseViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // With a single page the view's scale is set back to 1.0; with more pages the scale is
        // left as it is.
        if (itemCount == 1) {
            holder.itemView.apply {
                scaleX = 1.0f
                scaleY = 1.0f
            }
        }

        val userBean = getCurrentItem(position)
        // take(10) keeps the first ten characters, or the whole string if it is shorter.
        holder.setText(R.id.lastDate, userBean.create_time.take(10))
        holder.setText(R.id.myselfLabel, userBean.remark)
        val textView = holder.getView(R.id.currentLocation) as TextView
        val uid = userBean.user_id
        val userInfo = UserInfo2.userInfo
        if (userInfo != null && uid == userInfo.user_id) {
            // Runs before the address is written below, so any text the callback sets right away
            // is replaced.
            myLocationView?.invoke(textView)
        }
        textView.text = userBean.address
        (holder.getView(R.id.currentLocation) as MosaicTextView).isMosaic =
            position != 0 && !UserInfo2.isVip()
        holder.getView(R.id.myTrack).setOnClickListener {
            clickStatistics(BaseConstant.s40001_map_track)
            toSeeAction?.invoke(userBean)
        }
        holder.getView(R.id.addPeople).setOnClickListener {
            clickStatistics(BaseConstant.s40002_map_addfriend)
            addFriendsAction?.invoke(userBean)
        }
    }

    override fun getItemCount(): Int = listData.size
}
