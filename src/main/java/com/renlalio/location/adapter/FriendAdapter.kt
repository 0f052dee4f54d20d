/*
 * Shows a list of friends followed by one extra row for adding a friend, and hands every tap to a
 * caller-set lambda instead of acting on it. The list passed in is copied into a private
 * ArrayList. setData replaces that list wholesale, while notifyItemChanged(UserBean) and
 * removeItem change one row, each finding it with indexOf. Binding compares each row with
 * HomeViewModel.myselfUserBean to hide the see and permission buttons and to send a row tap to
 * myselfAction instead of itemAction.
 */
package com.renlalio.location.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.location.R
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.view.MosaicTextView

class FriendAdapter(listData: List<UserBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    var itemAction: ((UserBean) -> Unit)? = null
    var myselfAction: ((UserBean) -> Unit)? = null
    var addFriendAction: ((View) -> Unit)? = null
    var seeAction: ((UserBean) -> Unit)? = null
    var settingAction: ((UserBean) -> Unit)? = null
    var reRemarksAction: ((UserBean) -> Unit)? = null
    /**
     * Because this is a copy, setData clears only this list and never the one the caller passed
     * in.
     */
    private val listData: ArrayList<UserBean> = ArrayList(listData)
    fun setData(list: List<UserBean>) {
        listData.clear()
        listData.addAll(list)
        notifyDataSetChanged()
    }

    companion object {
        private const val BOTTOM_ITEM_TYPE = -1
    }

    /**
     * One more than the data size, for the footer row; an empty list still shows one row, the
     * add-friend footer.
     */
    override fun getItemCount() = listData.size + 1
    /**
     * Only the last position is the footer, so data rows have the same index in listData and in
     * the adapter.
     */
    override fun getItemViewType(position: Int) = if (position == itemCount - 1) {
        BOTTOM_ITEM_TYPE
    } else {
        0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = if (viewType == BOTTOM_ITEM_TYPE) {
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_addfriend, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_friend, parent, false)
        }
        return BaseViewHolder(view)
    }

    /**
     * Read on first access during binding and then kept for this adapter's lifetime; the == checks
     * below call UserBean.equals.
     */
    private val myselfUserBean by lazy { HomeViewModel.myselfUserBean }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == BOTTOM_ITEM_TYPE) {
            holder.getView(R.id.addFriendView).setOnClickListener {
                addFriendAction?.invoke(it)
            }
        } else {
            val userBean = listData[position]

            holder.setText(R.id.friendItemName, userBean.remark)//remark
            holder.setText(R.id.friendItemDate, userBean.create_time)
            holder.setText(R.id.lastAddress, "最后位置:${userBean.address}")//最后位置
            (holder.getView(R.id.lastAddress) as MosaicTextView).isMosaic = position != 0 && !UserInfo2.isVip()
            holder.getView(R.id.friendItemName).setOnClickListener {
                reRemarksAction?.invoke(userBean)
            }
            holder.getView(R.id.friendItemPermission).setOnClickListener {
                settingAction?.invoke(userBean)
            }
            holder.getView(R.id.friendItemSee).setOnClickListener {
                seeAction?.invoke(userBean)
            }
            // Both branches set visibility because a recycled holder may still carry the state of
            // the row it showed before.
            if (userBean == myselfUserBean) {
                holder.getView(R.id.friendItemSee).visibility = View.INVISIBLE
                holder.getView(R.id.friendItemPermission).visibility = View.INVISIBLE
            } else {
                holder.getView(R.id.friendItemSee).visibility = View.VISIBLE
                holder.getView(R.id.friendItemPermission).visibility = View.VISIBLE
            }
            holder.itemView.setOnClickListener {
                if (userBean == myselfUserBean) {
                    myselfAction?.invoke(userBean)
                } else {
                    itemAction?.invoke(userBean)
                }
            }
        }


    }

    /**
     * indexOf uses equals and takes the first match; a bean not in the list is ignored. The index
     * is used as the adapter position as it is, since the footer comes after all data rows.
     */
    fun notifyItemChanged(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1)
            notifyItemChanged(indexOf)
    }

    /**
     * After the removal itemCount drops by one, and the footer moves up into the freed last
     * position.
     */
    fun removeItem(userBean: UserBean) {
        val indexOf = listData.indexOf(userBean)
        if (indexOf != -1) {
            listData.removeAt(indexOf)
            notifyItemRemoved(indexOf)
        }
    }
}
