/*
 * Keeps the account screen in step with the observed user and sends each menu tap to a screen, a
 * share sheet, a logout confirmation or the two-step account deletion flow. onViewCreated attaches
 * the click handlers first and then subscribes to UserInfo2. The handlers read the userInfo field
 * that this subscription fills in. onResume can then replace the VIP card with trial wording.
 * Account deletion runs from the first dialog through ShowWriteOffDialog2Listener to the second
 * dialog, whose confirm button sends the request through the activity-scoped view model.
 */
package com.renlalio.location.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewSwitcher

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.utils.OneClickLogin
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.activity.FeedbackActivity
import com.renlalio.location.activity.PhonePositionActivity
import com.renlalio.location.activity.PositionKindActivity
import com.renlalio.location.activity.QuestionActivity
import com.renlalio.location.activity.SetPermissionActivity
import com.renlalio.location.activity.SettingActivity
import com.renlalio.location.activity.UseTutorialsActivity
import com.renlalio.location.model.MyViewModel
import com.renlalio.location.openVip

import java.text.SimpleDateFormat
import java.util.Locale

class MyFragment : Fragment(R.layout.fragment_my) {

    /**
     * Holds the latest value pushed by the UserInfo2 observer, where null means logged out; click
     * handlers test it to decide between acting and asking the user to log in.
     */
    private var userInfo: UserInfo2? = null
    /**
     * Scoped to the host activity, so this fragment shares one MyViewModel instance with anything
     * else that asks the same activity for it.
     */
    private val myViewModel by lazy {
        ViewModelProvider(requireActivity())[MyViewModel::class.java]
    }

    /**
     * Built on first use and not cancelable, so each request that shows it must dismiss it in both
     * its success and its failure callback, as the share and deletion handlers do.
     */
    private val loadingDialog by lazy {
        LoadingDialog(requireContext()).setTitleText("请稍后...")
            .setCancelable(false)
    }
    private val writeOffDialog by lazy { this.createWriteOffDialog() }
    /**
     * Internal rather than private because ShowWriteOffDialog2Listener shows it from outside this
     * class.
     */
    internal val writeOffDialog2 by lazy { this.createWriteOffDialog2() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Bound to the view lifecycle and run again on every user change, so each branch sets
        // every text it touches instead of relying on what an earlier emission left.
        UserInfo2.observe(viewLifecycleOwner) { userInfo ->
            this.userInfo = userInfo
            requireView().findViewById<TextView>(R.id.userName).text =
                userInfo?.user_mobile ?: "点击登录"
            val isVip = userInfo?.isVip() == true
            // A ViewSwitcher holds two children, so showNext swaps to the other one. It is called
            // only when the wanted state differs from the visible child: for example, isVip is
            // true while another child is showing, so the switcher flips to vipView. When the two
            // already agree, repeated emissions leave it as it is.
            if (isVip != (requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).currentView == requireView().findViewById<RelativeLayout>(R.id.vipView))) {
                requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).showNext()
            }
            if (userInfo?.isPermanentVip() == true) {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "永久VIP"
                requireView().findViewById<TextView>(R.id.vipValidity).text = "永久会员"
            } else {
                requireView().findViewById<TextView>(R.id.vipGrade).text = "会员用户"
                // With no user or no vipExpire, the current time is formatted instead, so the
                // field shows today's date as year-month-day.
                requireView().findViewById<TextView>(R.id.vipValidity).text =
                    SimpleDateFormat(
                        "yyyy-MM-dd",
                        Locale.CHINA
                    ).format(userInfo?.vipExpire ?: System.currentTimeMillis())
            }

            requireView().findViewById<TextView>(R.id.userName2).text =
                userInfo?.user_mobile ?: "点击登录"
            // The login hint text and its icon are visible only while no user is present.
            arrayOf(
                requireView().findViewById<TextView>(R.id.tip1),
                requireView().findViewById<ImageView>(R.id.iv2)
            ).forEach {
                it.visibility = if (userInfo == null) View.VISIBLE else View.GONE
            }
        }
        // Evaluated once per view creation rather than inside the observer, so later changes to
        // the channel or the flag have no effect until the view is created again.
        val xinzhishichang =
            BaseConstant.channel == "_ali" && PagerEnum.freeuseSwitch
        // Uses the same mismatch test as the VIP switcher, where true means notVipFun should be
        // the visible child.
        if (xinzhishichang != (requireView().findViewById<ViewSwitcher>(R.id.notVipSwitch).currentView == requireView().findViewById<RelativeLayout>(
                R.id.notVipFun
            ))
        ) {
            requireView().findViewById<ViewSwitcher>(R.id.notVipSwitch).showNext()
        }

    }

    override fun onResume() {
        super.onResume()
        val userInfo = UserInfo2.userInfo
        // Applies only to a logged-out or non-VIP user whose trial expiry is still in the future.
        // The next observer emission writes the non-trial texts over these again.
        if ((userInfo == null || !userInfo.isVip()) && PagerEnum.trialExpireTime() > System.currentTimeMillis()) {
            // Unlike onViewCreated, this only ever moves the switcher toward vipView, never away
            // from it.
            if (requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).currentView != requireView().findViewById<RelativeLayout>(
                    R.id.vipView
                )
            ) {
                requireView().findViewById<ViewSwitcher>(R.id.vipSwitcher).showNext()
            }
            requireView().findViewById<TextView>(R.id.vipGrade).text = "试用会员"
            // Trial expiry is shown as month-day and time, unlike the year-month-day format used
            // for a paid expiry.
            requireView().findViewById<TextView>(R.id.vipValidity).text =
                SimpleDateFormat(
                    "MM-dd HH:mm:ss",
                    Locale.CHINA
                ).format(PagerEnum.trialExpireTime())
        }
    }

    private fun initListener() {
        // This entry and the red packet entry both need a user: without one they show a toast and
        // start one-click login instead of navigating.
        requireView().findViewById<RelativeLayout>(R.id.phoneLocation).setOnClickListener {
            if (userInfo == null) {
                toast("请先登录")
                OneClickLogin(requireActivity()).getLoginToken()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), PhonePositionActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.redPacket).setOnClickListener {
            if (userInfo == null) {
                toast("请先登录")
                OneClickLogin(requireActivity()).getLoginToken()
                return@setOnClickListener
            }
            startActivity(
                PositionKindActivity.getIntent(
                    requireContext(),
                    ShareAppType.wechat
                )
            )
        }

        // Shows the user id, or an empty string when logged out, and returns true to consume the
        // long press.
        requireView().findViewById<ImageView>(R.id.userHead).setOnLongClickListener {
            toast(UserInfo2.userInfo?.user_id?.toString() ?: "")
            true
        }
        requireView().findViewById<RelativeLayout>(R.id.useTutorials).setOnClickListener {
            startActivity(Intent(requireContext(), UseTutorialsActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }
        requireView().findViewById<View>(R.id.openHuiy).setOnClickListener {
            clickStatistics(BaseConstant.s60002_my_open_vip)
            // The ?. call skips opening when the fragment currently has no activity.
            activity?.openVip()
        }

        requireView().findViewById<RelativeLayout>(R.id.shareFriend).setOnClickListener {
            clickStatistics(BaseConstant.s60004_my_share)
            // The loading dialog is shown before the request; the success callback and the failure
            // callback each dismiss it.
            loadingDialog.show()
            // The first callback receives the share link and the second receives a message that is
            // shown as a toast.
            myViewModel.requestShareLink({ link ->
                loadingDialog.dismiss()
                // 创建一个用于分享纯文本的Intent
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, link)
                    type = "text/plain"
                }

                // 开始分享
                startActivity(shareIntent)
            }, {
                loadingDialog.dismiss()
                toast(it)
            })
        }

        requireView().findViewById<RelativeLayout>(R.id.question).setOnClickListener {
            clickStatistics(BaseConstant.s60005_my_qa)
            startActivity(Intent(requireContext(), QuestionActivity::class.java))
        }

        requireView().findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            clickStatistics(BaseConstant.s60006_my_customer_service)
            startActivity(Intent(requireContext(), FeedbackActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.permission).setOnClickListener {
            clickStatistics(BaseConstant.s60007_my_permission_setting)
            startActivity(Intent(requireContext(), SetPermissionActivity::class.java))
        }
        requireView().findViewById<RelativeLayout>(R.id.logout).setOnClickListener {
            clickStatistics(BaseConstant.s60003_my_exit)
            // The confirmation appears only for a logged-in user; logOut runs only after the user
            // confirms, and cancel does nothing.
            if (userInfo != null) {
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            } else
                toast("您还没有登录")
        }

        requireView().findViewById<RelativeLayout>(R.id.writeOff).setOnClickListener {
            clickStatistics(BaseConstant.s60009_my_log_off)
            // The first deletion dialog opens only when a user is present; its confirm button
            // leads on to the second dialog.
            if (userInfo != null) writeOffDialog.show() else toast("您还没有登录")
        }

        // Forwards the tap to loginInfo, so this entry behaves exactly like tapping the login
        // area.
        requireView().findViewById<RelativeLayout>(R.id.notVipFun)
            .setOnClickListener { requireView().findViewById<LinearLayout>(R.id.loginInfo).performClick()
        }

        requireView().findViewById<LinearLayout>(R.id.loginInfo).setOnClickListener {
            // Tests the phone number, not the user object, so a user with an empty mobile is also
            // sent to login.
            if (userInfo?.user_mobile.isNullOrEmpty()) {
                clickStatistics(BaseConstant.s60001_my_head_login)
                OneClickLogin(requireActivity()).getLoginToken()
            } else {
                // A logged-in tap records the same exit statistic as the logout entry and shows
                // the same confirmation dialog.
                clickStatistics(BaseConstant.s60003_my_exit)
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        UserInfo2.logOut()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            }

        }
    }

    // 注销弹窗：确认后转到第二个注销弹窗，取消则关闭
    private fun createWriteOffDialog(): Dialog = Dialog(requireContext()).apply {
        setContentView(R.layout.dialog_write_off)
        // The listener gets both this dialog and the fragment, so it can open the second step and
        // then close this one.
        findViewById<View>(R.id.confirm).setOnClickListener(ShowWriteOffDialog2Listener(this, this@MyFragment))
        findViewById<View>(R.id.cancel).setOnClickListener(DismissDialogClickListener(this))
    }

    private fun createWriteOffDialog2(): Dialog = Dialog(requireContext()).apply {
        setContentView(R.layout.dialog_write_off2)
        findViewById<View>(R.id.confirm).setOnClickListener {
            // With no user id the dialog simply closes and no request is sent.
            val userId = userInfo?.user_id ?: return@setOnClickListener dismiss()
            loadingDialog.show()
            // On success both the loading dialog and this dialog close; on failure only the
            // loading dialog closes, leaving this one open to retry or cancel.
            myViewModel.requestWriteOff(userId, {
                loadingDialog.dismiss()
                dismiss()
                toast("账号已注销")
            }, {
                loadingDialog.dismiss()
                toast(it)
            })
        }
        findViewById<View>(R.id.cancel).setOnClickListener(DismissDialogClickListener(this))
    }
}
