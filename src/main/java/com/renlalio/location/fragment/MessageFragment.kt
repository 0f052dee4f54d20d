package com.renlalio.location.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.SPUtil
import com.renlalio.baselibrary.utils.iLog
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.adapter.MessageAdapter
import com.renlalio.location.bean.MessageBean
import com.renlalio.location.model.MessageViewModel
import kotlinx.android.synthetic.main.fragment_message.view.*

class MessageFragment : Fragment(R.layout.fragment_message) {
    companion object {
        private const val MESSAGE_TYPE_KEY = "message_type_k"
        private const val MESSAGE_TIME_KEY = "msg_time_key_"

        fun newInstance(msgType: MessageType): MessageFragment {
            val fragment = MessageFragment()
            val bundle = Bundle()
            bundle.putString(MESSAGE_TYPE_KEY, msgType.name)
            fragment.arguments = bundle
            return fragment
        }

        fun putMsgTime(time: Long, type: MessageType) {
            SPUtil.getInstance().putLong(MESSAGE_TIME_KEY + type.name, time)
        }

        fun getOldMsgTime(type: MessageType): Long {
            return SPUtil.getInstance().getLong(MESSAGE_TIME_KEY + type.name, 0)
        }
    }

    private val newMessage: MutableLiveData<Int> by lazy {
        MutableLiveData()
    }
    var userId: Int? = null

    fun observerNewMsg(owner: LifecycleOwner, observer: Observer<Int>) {
        newMessage.observe(owner, observer)
    }

    fun getNewMsgCount(): Int {
        return newMessage.value ?: 0
    }

    val messageAdapter = MessageAdapter(listOf())
    val messageViewMode: MessageViewModel by lazy {
        ViewModelProvider(requireActivity())[MessageViewModel::class.java]
    }
    private val messageType: MessageType by lazy {
        val type = arguments?.getString(MESSAGE_TYPE_KEY, MessageType.friends.name) ?: MessageType.friends.name
        lastUpdateTime = getOldMsgTime(MessageType.valueOf(type))
        MessageType.valueOf(type)
    }
    private val messageListLiveData: MutableLiveData<List<MessageBean>> = MutableLiveData()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        UserInfo2.observe(viewLifecycleOwner) { info ->
            userId = info?.user_id
        }
        view.messageRecycler.layoutManager = LinearLayoutManager(requireContext())
        view.messageRecycler.adapter = messageAdapter

        messageListLiveData.observe(viewLifecycleOwner, Observer { list ->
            messageAdapter.setData(list)
            val notEmpty = list.isNotEmpty()
            if (notEmpty xor (view.messageViewSwitcher.currentView == view.messageRecycler)) {
                view.messageViewSwitcher.showNext()
            }
            list.firstOrNull()?.apply {
                maxTime = lastUpdateTime
            }
        })

        initListener()

        view.notDataTip.text = "还没有收到消息"

        view.myFrameLayout.touchValue.observe(viewLifecycleOwner, Observer { value ->
            if (value == true) {
                putMsgTime(lastUpdateTime, messageType)

                //用户查看后新消息数清零
                val newCount = newMessage.value
                if (newCount != null && newCount > 0) {
                    newMessage.value = 0
                }
            }
        })
    }

    private var isFirst = true
    override fun onResume() {
        super.onResume()
        val noMessage = !isFirst || messageType != MessageType.friends
        if (noMessage) {
            if (view?.myFrameLayout?.touchValue?.value != true) {
                view?.myFrameLayout?.touchValue?.value = true
            }
        }
        isFirst = false
        MessageViewModel.updateOldCount(maxTime)
    }

    override fun onPause() {
        super.onPause()
        if (view?.myFrameLayout?.touchValue?.value != false) {
            view?.myFrameLayout?.touchValue?.value = false
        }
    }

    private fun initListener() {
        messageAdapter.agreeAction = {
            messageViewMode.requestAgree(userId ?: 0, it.id, it.sendout_user_id, {
                it.agree()
                messageAdapter.itemChange(it)
                UserInfo2.getUserInfo()?.let { info ->
                    refreshMessage(info.user_id, {}, {})
                }
            }, {
                toast(it)
            })
        }
        messageAdapter.rejectAction = {
            messageViewMode.requestReject(userId ?: 0, it.id, {
                it.reject()
                messageAdapter.itemChange(it)
                UserInfo2.getUserInfo()?.let { info ->
                    refreshMessage(info.user_id, {}, {})
                }
            }, {
                toast(it)
            })
        }

        view?.messageRefresh?.setOnRefreshListener {
            refreshUiMessage()
        }

        view?.messageRefresh?.setOnLoadMoreListener {
            val userId = UserInfo2.getUserInfo()?.user_id
            if (userId == null) {
                loadMoreFinish(false)
                if (view?.messageViewSwitcher?.currentView == view?.messageRecycler) {
                    view?.messageViewSwitcher?.showNext()
                }
                return@setOnLoadMoreListener
            }
            pager++
            messageViewMode.requestMessage(
                messageType,
                userId,
                pager,
                {
                    if (it.isEmpty()) {
                        pager--
                    } else {
                        messageListLiveData.value = mutableListOf<MessageBean>().apply {
                            addAll(messageListLiveData.value ?: listOf())
                            addAll(it)
                        }
                    }
                    loadMoreFinish(true)
                },
                {
                    toast(it)
                    loadMoreFinish(false)
                })
        }
    }

    private var lastUpdateTime: Long = 0L
    private var maxTime: Long = 0L

    private fun refreshUiMessage() {
        val userId = UserInfo2.getUserInfo()?.user_id
        if (userId == null) {
            refreshFinish(false)
            if (view?.messageViewSwitcher?.currentView == view?.messageRecycler) {
                view?.messageViewSwitcher?.showNext()
            }
            return
        }
        pager = 1
        refreshMessage(userId, {
            refreshFinish(true)
        }, {
            refreshFinish(false)
            toast(it)
        })
    }

    var pager = 1
    fun refreshMessage(
        userId: Int,
        successAction: (List<MessageBean>) -> Unit,
        failAction: (String) -> Unit
    ) {
        iLog("${messageType.lable},请求")
        pager = 1
        messageViewMode.requestMessage(messageType, userId, pager, {
            messageListLiveData.value = it
            successAction(it)
            val currentTime = it.maxOfOrNull { message ->
                message.lastUpdateTime
            }
            val oldTime = getOldMsgTime(messageType)
            if (currentTime != null) {
                if (view?.myFrameLayout?.touchValue?.value == true) {
                    putMsgTime(currentTime, messageType)
                    lastUpdateTime = currentTime
                } else {
                    val msgCount = it.count { message ->
                        message.lastUpdateTime > oldTime
                    }
                    newMessage.value = msgCount
                    lastUpdateTime = currentTime
                }
            } else {
                newMessage.value = 0
            }
        }, {
            newMessage.value = 0
            messageListLiveData.value = listOf()
            failAction(it)
        })
    }

    private fun refreshFinish(refreshSuccess: Boolean) {
        view?.messageRefresh?.finishRefresh(refreshSuccess)
    }

    private fun loadMoreFinish(success: Boolean) {
        view?.messageRefresh?.finishLoadMore(success)
    }

    enum class MessageType(val lable: String, val id: Int) {
        all("全部", -1),
        friends("好友申请", 1),
        urgent("紧急消息", 2),
        didian("地点提醒", 4),
        sys("系统消息", 3),
    }
}
