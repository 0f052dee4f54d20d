/*
 * Shows membership plans fetched through OpenMemberViewModel and starts a WeChat or Alipay payment
 * for the selected plan. The plans are held in vipList, which is handed to VipListObserver. The
 * choice is held in vipIndex, whose observer highlights the matching child of vipListView and
 * records a statistic. A successful payment, reported either by the view model callback or by
 * WXPayEntryActivity.wechatPayResult, sets isAsk and shows successDialog. While isAsk is false,
 * finish shows a retention dialog instead of closing.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.twx.androidposition.wxapi.WXPayEntryActivity
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.PayBean2
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.dialog.loaddialog.LoadingDialog
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.pay.VipInfo
import com.renlalio.baselibrary.ui.PhoneLoginActivity
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.forEach_
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.dialog.PayTipDialog
import com.renlalio.location.model.OpenMemberViewModel
import kotlinx.android.synthetic.main.activity_open_member_new.*

class OpenMemberActivity : AppCompatActivity(R.layout.activity_open_member_new) {

    private var currentInfo: UserInfo2? = null
    // Once true, finish closes the screen directly; it is set by a successful payment or by
    // dismissing the retention dialog.
    var isAsk = false
    private var payType = PayType.ali
    // Starts with one default VipInfo, so startPay finds an entry at index 0 even before the
    // server list arrives.
    private val vipList = MutableLiveData(listOf(VipInfo()))
    // Index into vipList of the selected plan, 0 by default and written by VipItemClickListener.
    val vipIndex = MutableLiveData(0)

    private val openMemberViewModel: OpenMemberViewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }

    private val successDialog: Dialog by lazy {
        SuccessDialog(this)
    }

    private val payTipDialog by lazy {
        PayTipDialog(this)
    }

    // Clears both buttons before marking only the matching one, so exactly one pay button appears
    // selected.
    private fun setPayType(value: PayType) {
        payType = value
        for (i in listOf(wechat, alipay)) {
            i?.isSelected = false
        }
        when (value) {
            PayType.ali -> this.alipay
            PayType.wx -> this.wechat
        }?.isSelected = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        clickStatistics(BaseConstant.s30000_recharge_page)
        super.onCreate(savedInstanceState)
        currentInfo = UserInfo2.userInfo
        // A null user opens phone login, but this activity stays open underneath.
        UserInfo2.observe(this, Observer<UserInfo2?> {
            if (it == null) {
                startActivity(Intent(this, PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        })
        // Marks the default pay type's button without calling setPayType, since payType already
        // holds that value.
        when (payType) {
            PayType.ali -> this.alipay
            PayType.wx -> this.wechat
        }?.isSelected = true

        initListener()

        vipList.observe(this, VipListObserver(this))
        vipIndex.observe(this, Observer<Int> {
            vipListView.forEach_ { view -> view.isSelected = false }
            // Skips highlighting when the index is past the rendered children, so index 3 with
            // only two plan views leaves every view unselected.
            if (vipListView.childCount > (it ?: 0)) {
                vipListView.getChildAt(it).isSelected = true
            }
            // Indexes 0 to 3 map to the permanent, 12, 6 and 1 month statistics, and any other
            // index records nothing.
            when (it) {
                0 -> {
                    clickStatistics(BaseConstant.s30004_click_permanent)
                }
                1 -> {
                    clickStatistics(BaseConstant.s30001_click_12months)
                }
                2 -> {
                    clickStatistics(BaseConstant.s30002_click_6months)
                }
                3 -> {
                    clickStatistics(BaseConstant.s30003_click_1months)
                }
            }
        })

        val isVivo = BaseConstant.channel == "_vivo"

        // The download tip is shown only on the vivo channel with freeuseSwitch on.
        if (isVivo && PagerEnum.freeuseSwitch) {
            tipDowning.visibility = View.VISIBLE
        } else {
            tipDowning.visibility = View.GONE
        }

        listOf(
            animation1.drawable as? AnimationDrawable,
            animation2.drawable as? AnimationDrawable,
            animation3.drawable as? AnimationDrawable,
            animation4.drawable as? AnimationDrawable
        ).forEach {
            it?.start()
        }

        loadingDialog.show()
        // Without a current user the request falls back to id 111. On success the result replaces
        // vipList, and the loading dialog is closed on either outcome.
        openMemberViewModel.getVipList(currentInfo?.user_id ?: 111, {
            vipList.value = it
            loadingDialog.dismiss()
        }) {
            loadingDialog.dismiss()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the four frame animations started in onCreate.
        listOf(
            animation1.drawable as? AnimationDrawable,
            animation2.drawable as? AnimationDrawable,
            animation3.drawable as? AnimationDrawable,
            animation4.drawable as? AnimationDrawable
        ).forEach {
            it?.stop()
        }
    }


    private fun initListener() {
        tryUse.visibility = if (PagerEnum.freetrialSwitch.state) View.VISIBLE else View.GONE
        tryUse.setOnClickListener {
            // Toasts the trial message and, on success, calls the base finish to skip the
            // retention dialog.
            PagerEnum.tryTrial { b, s ->
                toast(s)
                if (b) {
                    super.finish()
                }
            }
        }
        closeTip.setOnClickListener {
            tipDowning.visibility = View.GONE
        }

        // Tapping a pay button both selects it and starts payment right away.
        wechat.setOnClickListener {
            setPayType(PayType.wx)

            startPay(PayType.wx)
            clickStatistics(BaseConstant.s30005_wechatpay_click)
        }

        alipay.setOnClickListener {
            setPayType(PayType.ali)

            startPay(PayType.ali)
            clickStatistics(BaseConstant.s30006_alipay_click)
        }

        WXPayEntryActivity.wechatPayResult.observe(this, Observer<Boolean> {
            if (it == true) {
                isAsk = true
                successDialog.show()
                // Resets the shared result so that LiveData does not replay the stale true to a
                // later observer.
                WXPayEntryActivity.wechatPayResult.value = false
            }
        })
    }

    private fun startPay(payType: PayType) {
        // With no index the selection falls back to plan 0. If vipList has no entry at that index,
        // a service error toast is shown instead of paying.
        val i = vipIndex.value ?: 0
        vipList.value?.getOrNull(i)?.let {
            openMemberViewModel.payByWxOrAli2(this, PayBean2.getPayParameter(it, payType), payType, {
                isAsk = true
                successDialog.show()
            }, {
                toast(it)
            })
        } ?: toast("服务异常")
    }

    // Until the user has paid or answered the retention dialog, leaving shows a dialog instead
    override fun finish() {
        // Each blocked exit is counted, and alertSwitch chooses between PayTipDialog and an inline
        // dialog.
        if (!isAsk) {
            clickStatistics(BaseConstant.s30010_callback)
            if (PagerEnum.alertSwitch.state) {
                payTipDialog.show()
            } else {
                Dialog(this).let { dialog ->
                    dialog.window?.decorView?.setPadding(0, 0, 0, 0)
                    dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    dialog.setContentView(R.layout.dialog_open_member)
                    dialog.findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics(BaseConstant.s30011_callback_exit)
                        dialog.dismiss()
                        // Calls the base finish, because calling this override again would show
                        // the dialog again.
                        super@OpenMemberActivity.finish()
                    }
                    dialog.findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics(BaseConstant.s30012_callback_opening)
                        dialog.dismiss()
                    }
                    // Any dismissal, including the confirm button, sets isAsk, so the next exit
                    // closes the screen.
                    dialog.setOnDismissListener {
                        isAsk = true
                    }
                    dialog.show()
                }
            }
        } else {
            super.finish()
        }
    }


}
