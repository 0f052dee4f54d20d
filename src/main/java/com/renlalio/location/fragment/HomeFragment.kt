/*
 * Shows the signed-in user's friend list with pull-to-refresh and opens per-friend management
 * dialogs. The fragment watches the user session to fetch friends through a view model shared with
 * the host activity, and feeds the results into the adapter. Location updates rewrite a shared
 * self bean in place and redraw row 0. Adapter callbacks lead to a reusable bottom dialog for
 * deleting a friend, editing a remark or toggling visibility, and each of these runs a view-model
 * request behind a loading dialog. Most methods call requireView(), so they must run only while
 * the view exists.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.dp2Px
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.activity.AddFriendsActivity
import com.renlalio.location.activity.FriendTrackActivity
import com.renlalio.location.adapter.FriendAdapter
import com.renlalio.location.bean.UserBean
import com.renlalio.location.model.HomeActivityViewModel
import com.renlalio.location.model.HomeViewModel
import com.renlalio.location.service.LocationUpdateService
import com.renlalio.location.toSeeFriendTrack
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.collections.emptyList

class HomeFragment : Fragment(R.layout.fragment_home) {

    /**
     * Scoped to the activity, so this instance is shared with anything else in the same activity
     * that asks for HomeViewModel.
     */
    private val homeViewModel by lazy {
        ViewModelProvider(requireActivity()).get(HomeViewModel::class.java)
    }
    /**
     * Scoped to this fragment. The factory uses reflection to call a constructor that takes a
     * ComponentActivity, so getConstructor throws if the requested class has none.
     */
    private val homeActivityViewModel by lazy {
        ViewModelProvider(this, object :ViewModelProvider.Factory{
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return modelClass.getConstructor(ComponentActivity::class.java).newInstance(requireActivity())
            }
        }).get(HomeActivityViewModel::class.java)
    }

    /**
     * Starts empty and is refilled through setData whenever friend data arrives.
     */
    var friendAdapter = FriendAdapter(emptyList())

    private val loadingDialog by lazy {
        LoadingDialog(requireContext())
    }
    //设置朋友的dialog
    private val settingDialog by lazy {
        // The dialog is built once and reused for every friend. Padding on the transparent decor
        // view leaves a 22dp margin at the sides and bottom of a bottom-aligned sheet.
        Dialog(requireContext()).apply {
            window?.decorView?.apply {
                setPadding(22f.dp2Px(), 0, 22f.dp2Px(), 22f.dp2Px())
                setBackgroundColor(Color.TRANSPARENT)
            }
            // Full width, height of the content.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
            setContentView(R.layout.dialog_setting_friend)
            findViewById<View>(R.id.cancel).setOnClickListener {
                dismiss()
            }
            // This listener holds only until the first settingFriends call, which replaces it.
            setOnShowListener {
                clickStatistics(BaseConstant.s20004_manage_click)

            }
        }
    }

    /**
     * Produces second-precision timestamps for the self row's create time.
     */
    private val simpleDateFormat by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA) }
    /**
     * This is a Builder, so each show() creates a new dialog. settingFriends overwrites its
     * positive button each time, so the confirm action acts on the most recently chosen friend.
     */
    private val deleteDialog by lazy {
        AlertDialog.Builder(requireContext())
            .setMessage("删除后,双方将不再是好友,双方位置将不再共享")
            .setNegativeButton("取消") { dialog, which ->
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tip is shown only when the free-use switch is on and the channel is exactly
        // "_huawei"; in every other case it is hidden.
        requireView().findViewById<View>(R.id.tip).visibility = if (PagerEnum.freeuseSwitch && BaseConstant.channel =="_huawei"){
            View.VISIBLE
        }else{
            View.GONE
        }

        //配置用户监听器
        UserInfo2.observe(viewLifecycleOwner){userInfo->
            userInfo?.user_id?.let {
                homeViewModel.requestFriendData(it)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            }?: homeViewModel.resetData()
        }
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.friendRecyclerView).adapter = friendAdapter
        // A null list is treated as empty, and the spinner stops on every delivery.
        homeViewModel.userDataModel.observe(viewLifecycleOwner){
            friendAdapter.setData(it?: emptyList())
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }

        //配置定位监听器
        LocationUpdateService.observe(viewLifecycleOwner){aMapLocation->
            aMapLocation?.let {
                // Mutates the shared self bean in place instead of replacing it. When no one is
                // logged in, the user id falls back to 0. Only row 0 is redrawn.
                HomeViewModel.myselfUserBean.apply {
                    setUser_id(UserInfo2.userInfo?.user_id?:0)
                    setLongitude(it.longitude.toString())
                    setLatitude(it.latitude.toString())
                    setCreate_time(simpleDateFormat.format(System.currentTimeMillis()))
                    setPlace_str(it.address)
                }
                friendAdapter.notifyItemChanged(0)
            }
        }

        //配置其他监听器
        initListener()

        // Clears the adapter right away; the observers above fill it when they deliver.
        friendAdapter.setData(emptyList())
    }
    private fun initListener(){
        // Without a logged-in user there is nothing to fetch, so the spinner is just cancelled.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            UserInfo2.userInfo?.user_id?.let {
                homeViewModel.requestFriendData(it)
            }?: let {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }
        }

        requireView().findViewById<ImageView>(R.id.homeAddFriendBtn).setOnClickListener {
            clickStatistics(BaseConstant.s20001_addfriends)
            // A logged-out user gets the one-click login flow instead of the add-friends screen.
            if(UserInfo2.userInfo == null){
                OneClickLogin(requireActivity()).getLoginToken()
            }else{
                startActivity(Intent(requireContext(),AddFriendsActivity::class.java))
            }
        }

        friendAdapter.settingAction = {
            settingFriends(it)
        }

        friendAdapter.seeAction = {
            clickStatistics(BaseConstant.s20003_friend_track)
            requireActivity().toSeeFriendTrack(it)
        }
        // Goes through the header button's click so the statistic and the login check run the same
        // way.
        friendAdapter.addFriendAction = {
            requireView().findViewById<ImageView>(R.id.homeAddFriendBtn).performClick()
        }

        // Opens the same track screen as seeAction but records a different statistic.
        friendAdapter.reRemarksAction = {
            requireActivity().toSeeFriendTrack(it)
            clickStatistics(BaseConstant.s20002_friend_phonenum_click)
        }

        // The user's own row opens their own track when logged in, and otherwise shows the login
        // dialog.
        friendAdapter.myselfAction = {
            UserInfo2.userInfo?.user_id?.also {
                startActivity(FriendTrackActivity.getIntent(requireContext(),it))
            }?: let {
                homeActivityViewModel.showLoginDialog(requireActivity())
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Friends are refetched on every resume. When logged out, the spinner is set true and then
        // false, so it ends up off.
        UserInfo2.userInfo?.user_id?.also {
            homeViewModel.requestFriendData(it)
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
        }?:let {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = true
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        }
    }

    private fun settingFriends(userBean: UserBean){
        // Without a user id, the method shows a toast and returns before the dialog is shown.
        val id = (UserInfo2.userInfo?.user_id?: kotlin.run {
            toast("获取用户id失败")
            return
        })
        // Listeners are reassigned on each call so the shared dialog's buttons capture the current
        // userBean.
        settingDialog.findViewById<View>(R.id.exerciseTrack).setOnClickListener {
            clickStatistics(BaseConstant.s20005_track)
            // Opening the track screen leaves the settings dialog open.
            activity?.toSeeFriendTrack(userBean)
        }
        settingDialog.findViewById<View>(R.id.releaseFriends).setOnClickListener {
            settingDialog.dismiss()
            clickStatistics(BaseConstant.s20006_delete_friend)
            deleteDialog
                .setPositiveButton("确定"){_,_->
                    loadingDialog.setTitleText("正在删除...").show()
                    // The row is removed from the adapter only in the success callback. On failure
                    // the toast shows the error message.
                    homeViewModel.requestDeleteFriends(id,userBean.getUser_id(),{
                        friendAdapter.removeItem(userBean)
                        loadingDialog.dismiss()
                    },{
                        toast(it)
                        loadingDialog.dismiss()
                    })
                }.show()
        }
        settingDialog.findViewById<View>(R.id.modifyRemarks).setOnClickListener {
            clickStatistics(BaseConstant.s20007_edit_remarks)
            modifyRemarks(userBean)
            settingDialog.dismiss()
        }
        // The statistic depends on the friend's current permission: s20008 when the friend has
        // permission, s20009 when not.
        settingDialog.findViewById<View>(R.id.notSee).setOnClickListener {
            if(userBean.friendHavePermission()){
                clickStatistics(BaseConstant.s20008_delete_blacklist)
            }else{
                clickStatistics(BaseConstant.s20009_add_blacklist)
            }
            notSee(userBean)
            settingDialog.dismiss()
        }
        // Replaces any earlier show listener, so it records the manage click too. The label
        // offers the opposite of the friend's current permission.
        settingDialog.setOnShowListener {
            clickStatistics(BaseConstant.s20004_manage_click)
            settingDialog.findViewById<TextView>(R.id.seeState).text = if (userBean.friendHavePermission()){
                "不让TA看"
            }else{
                "让TA看"
            }
        }
        settingDialog.show()
    }

    /**
     * On success only a toast is shown, and neither userBean nor the adapter is touched here. The
     * dialog label is recomputed from userBean.friendHavePermission() when it next opens.
     */
    fun notSee(userBean: UserBean){
        UserInfo2.userInfo?.user_id?.also {
            loadingDialog.setTitleText("请稍后...").show()
            homeViewModel.requestNotSeeFriends(it,userBean,{
                toast("设置成功")
                loadingDialog.dismiss()
            },{
                toast(it)
                loadingDialog.dismiss()
            })
        }?:let {
            toast("获取用户id失败")
        }
    }
    fun modifyRemarks(userBean: UserBean){
        // A fresh remark dialog is built on each call, unlike the reused settings dialog.
        val dialog = Dialog(requireContext()).apply {
            setContentView(R.layout.dialog_re_remarks)
        }
        val text = dialog.findViewById<EditText>(R.id.inputRemark)
        dialog.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<View>(R.id.tv_sure).setOnClickListener {
            UserInfo2.userInfo?.user_id?.also { userId->
                val remark = text.text.toString()
                // Blank input such as "   " fails isNotBlank and gets a prompt instead of a
                // request.
                if(remark.isNotBlank()){
                    loadingDialog.setTitleText("请稍后...")
                    loadingDialog.show()
                    homeViewModel.requestModifyRemarks(userId,userBean.getUser_id(),remark,{
                        // The local bean gets the new remark only after the server succeeds, and
                        // then the adapter redraws that bean's row.
                        userBean.setRemark(remark)
                        toast("修改备注成功")
                        friendAdapter.notifyItemChanged(userBean)
                        loadingDialog.dismiss()
                    },{
                        toast(it)
                        loadingDialog.dismiss()
                    })
                    // The input dialog closes as soon as the request is sent, while the loading
                    // dialog stays up until a callback dismisses it.
                    dialog.dismiss()
                }else{
                    toast("请输入新昵称")
                }
            }?: toast("获取用户id失败")
        }
        dialog.show()
    }



}
