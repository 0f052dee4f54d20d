/*
 * Shows a list of messages in four row layouts picked from each message's type and status, and
 * passes agree and reject taps on pending friend requests to caller-set lambdas. getItemViewType
 * maps a message to a LayoutType value, onCreateViewHolder inflates that entry's layout, and
 * onBindViewHolder looks the entry up again to fill the row. Friend rows also look at the types of
 * the rows just before and after them to choose their bottom margin, divider and background shape.
 * The list is held by reference, not copied, and itemChange rebinds one message found with
 * indexOf.
 */
package com.renlalio.location.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.baselibrary.adapter.BaseViewHolder
import com.renlalio.location.R
import com.renlalio.location.bean.MessageBean

class MessageAdapter(listData: List<MessageBean>) : RecyclerView.Adapter<BaseViewHolder>() {
    var agreeAction: ((MessageBean) -> Unit)? = null
    var rejectAction: ((MessageBean) -> Unit)? = null
    /**
     * setData swaps this reference; changes made to the list object itself show only after a
     * notify call.
     */
    private var listData: List<MessageBean> = listData

    /**
     * All types are negative, so 0 can stand for a message that fits none of them.
     */
    enum class LayoutType(val type: Int, val layout: Int) {
        sys(-1, R.layout.item_message_type1), //系统消息
        friendHandled(-2, R.layout.item_message_type2), //好友消息已经处理过
        friendUnhandled(-3, R.layout.item_message_type3), //好友消息未处理
        urgent(-4, R.layout.item_message_type4); //紧急消息
    }

    fun setData(data: List<MessageBean>) {
        this.listData = data
        notifyDataSetChanged()
    }

    /**
     * A message not found by equals is ignored.
     */
    fun itemChange(message: MessageBean) {
        val indexOf = listData.indexOf(message)
        if (indexOf != -1) {
            notifyItemChanged(indexOf)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Out-of-range positions give 0, which lets onBindViewHolder ask about the neighbours of
        // the first and last rows without a bounds check. Type 1 with status 1 is pending (-3),
        // type 1 with any other status is handled (-2), type 2 is urgent (-4), type 3 is system
        // (-1), and any other type gives 0.
        return if (position >= 0 && listData.size > position) {
            val messageBean = listData[position]
            when (messageBean.type) {
                1 -> if (messageBean.status == 1) {
                    LayoutType.friendUnhandled.type
                } else {
                    LayoutType.friendHandled.type
                }
                2 -> {
                    LayoutType.urgent.type
                }
                3 -> {
                    LayoutType.sys.type
                }
                else -> 0
            }
        } else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        //根据不同类型加载不同布局
        val layout = LayoutType.values().find {
            it.type == viewType
        }?.layout

        // Type 0 matches no entry, so such a row gets an empty View, and binding it later sets
        // nothing.
        val view = layout?.let {
            LayoutInflater.from(parent.context).inflate(it, parent, false)
        } ?: View(parent.context)
        return BaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val layoutType = LayoutType.values().find {
            it.type == getItemViewType(position)
        }

        val messageBean = listData[position]

        if (layoutType == LayoutType.friendHandled
            || layoutType == LayoutType.friendUnhandled
        ) {
            val layoutTypeBottom = LayoutType.values().find {
                // At position 0 the previous type is 0, and at the last position the next type is
                // 0; neither matches filterType.
                it.type == getItemViewType(position - 1)
            }
            val layoutTypeTop = LayoutType.values().find {
                it.type == getItemViewType(position + 1)
            }
            val filterType = arrayOf(
                LayoutType.sys,
                LayoutType.urgent
            )
            //下边为其他消息时，只对层级进行修正
            if (filterType.contains(layoutTypeTop)) {
                var layoutParams = holder.itemView.layoutParams as? RecyclerView.LayoutParams
                // 18 dp converted to pixels, e.g. 54 px at density 3.0; 0 if the context or its
                // resources are null.
                layoutParams?.bottomMargin =
                    holder.itemView.context?.resources?.displayMetrics?.density?.times(18)
                        ?.toInt() ?: 0
                layoutParams?.let {
                    // Setting the params again makes the view lay itself out with the new margin.
                    holder.itemView.layoutParams = it
                }
                holder.getView(R.id.friendBottomLine).visibility = View.INVISIBLE
            } else {
                // A recycled row gets back the layout's margin and divider.
                (holder.itemView.layoutParams as? RecyclerView.LayoutParams)?.let {
                    it.bottomMargin = 0
                    holder.itemView.layoutParams = it
                }
                holder.getView(R.id.friendBottomLine).visibility = View.VISIBLE
            }
            // Both neighbours are system or urgent: shape 3. Only the previous one is: shape 1.
            // Only the next one is: shape 2. Otherwise the layout's white background is set again.
            if (filterType.contains(layoutTypeBottom) && filterType.contains(layoutTypeTop)) {
                holder.getView(R.id.messageContentView).setBackgroundResource(R.drawable.shape_msg_friend3)
            } else if (filterType.contains(layoutTypeBottom)) {
                holder.getView(R.id.messageContentView).setBackgroundResource(R.drawable.shape_msg_friend1)
            } else if (filterType.contains(layoutTypeTop)) {
                holder.getView(R.id.messageContentView).setBackgroundResource(R.drawable.shape_msg_friend2)
            } else {
                holder.getView(R.id.messageContentView).setBackgroundResource(R.color.white)
            }
        }
        when (layoutType) {

            LayoutType.sys -> {
                holder.setText(R.id.sysMsgContent, messageBean.textContent)
            }
            //没有处理
            LayoutType.friendUnhandled -> {
                holder.setText(R.id.messageContent, messageBean.textContent)
                holder.setText(R.id.messageDate, messageBean.create_time)
                // Own requests hide both buttons; other requests show them and bind listeners to
                // this row's message.
                if (messageBean.isMySelfSend) {//自己申请好友
                    holder.getView(R.id.rejectBtn).visibility = View.GONE
                    holder.getView(R.id.agreeBtn).visibility = View.GONE
                } else {
                    holder.getView(R.id.rejectBtn).visibility = View.VISIBLE
                    holder.getView(R.id.agreeBtn).visibility = View.VISIBLE
                    holder.getView(R.id.rejectBtn).setOnClickListener {
                        rejectAction?.invoke(messageBean)
                    }

                    holder.getView(R.id.agreeBtn).setOnClickListener {
                        agreeAction?.invoke(messageBean)
                    }
                }
            }
            //处理结束
            LayoutType.friendHandled -> {
                holder.setText(R.id.messageContent, messageBean.textContent)
                holder.setText(R.id.messageDate, messageBean.create_time)
                (holder.getView(R.id.friendMessageResult) as TextView).apply {
                    // A null status result shows as an empty string, and the view's selected state
                    // follows isAgree.
                    text = messageBean.getStatusResult() ?: ""
                    isSelected = messageBean.isAgree
                }
            }
            LayoutType.urgent -> {
                holder.setText(R.id.urgentContent, messageBean.textContent)
            }
            else -> {
            }
        }
    }

    override fun getItemCount(): Int {
        return listData.size
    }
}
