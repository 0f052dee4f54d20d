/*
 * Sells a membership plan: the plan list comes from OpenMemberViewModel into vipList, each
 * emission rebuilds the rows in vipListView, and taps on rows write vipIndex, whose observer
 * highlights the chosen row and logs a statistic. The WeChat and Alipay buttons set payType for
 * the highlight and call startPay with the plan at vipIndex. A payment success, reported either by
 * the view model callback or by WXPayEntryActivity.wechatPayResult, sets isAsk and shows
 * successDialog. finish is overridden so that while isAsk is false, leaving the screen shows a
 * retention dialog instead.
 */
package com.renlalio.location.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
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
import kotlinx.android.synthetic.main.activity_open_member.*
import java.text.NumberFormat

class OpenMemberActivity_old : AppCompatActivity(R.layout.activity_open_member) {

    /**
     * Seeded from UserInfo2.userInfo before the plan request, so the user_id sent to getVipList is
     * whatever is known at creation, not a later observer update.
     */
    private var currentInfo: UserInfo2? = null
    var isAsk = false
    /**
     * The setter clears both payment views and selects the one matching the new value; the initial
     * value skips the setter, which is why onCreate selects alipay by hand.
     */
    private var payType: PayType = PayType.ali
        set(value) {
            field = value
            val views = arrayOf(wechat, alipay)
            views.forEach {
                it?.isSelected = false
            }

            val select = when (value) {
                PayType.ali -> {
                    alipay
                }
                PayType.wx -> {
                    wechat
                }
            }
            select?.isSelected = true
        }

    /**
     * Starts with one default VipInfo, so the observer renders a single placeholder row until the
     * real list arrives.
     */
    val vipList = MutableLiveData(listOf(VipInfo()))
    val vipIndex = MutableLiveData(0)
    private val openMemberViewModel by lazy {
        ViewModelProvider(this).get(OpenMemberViewModel::class.java)
    }

    private val loadingDialog by lazy {
        LoadingDialog(this).apply {
            setCancelable(false)
            setTitleText("请稍后...")
        }
    }

    /**
     * Built lazily and reused, so the same dialog instance is shown for both the WeChat and the
     * view model success paths.
     */
    private val successDialog:Dialog  by lazy{
        Dialog(this).apply {
            window?.decorView?.setPadding(0,0,0,0)
            window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            setContentView(LayoutInflater.from(this@OpenMemberActivity_old).inflate(R.layout.dialog_open_member_success,null))
            findViewById<View>(R.id.end).setOnClickListener {
                dismiss()
                isAsk = true
                // Unqualified super inside the lambda resolves to the activity's superclass, so
                // this exits without passing through the overridden finish.
                super.finish()
            }
        }
    }
    private val payTipDialog by lazy {
        PayTipDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        clickStatistics(BaseConstant.s30000_recharge_page)
        super.onCreate(savedInstanceState)
        currentInfo = UserInfo2.userInfo
        // A null user opens the phone login screen on top of this one; a non-null user replaces
        // currentInfo.
        UserInfo2.observe(this) {
            if (it == null) {
                startActivity(Intent(this,PhoneLoginActivity::class.java))
            } else {
                currentInfo = it
            }
        }

        // Applies the initial highlight that the payType setter would normally give.
        when (payType) {
            PayType.ali -> alipay
            PayType.wx -> wechat
        }?.apply {
            isSelected = true
        }

        initListener()
        // Every emission drops all old rows and inflates a new one per plan, so row views are
        // never reused.
        vipList.observe(this) {
            vipListView.removeAllViews()
            it.forEachIndexed { index, item ->

                val child = LayoutInflater.from(this)
                    .inflate(R.layout.item_vip_list, vipListView, false)
                child.apply {
                    findViewById<TextView>(R.id.des).text = item.describe
                    findViewById<TextView>(R.id.now).text = "￥" + item.now_price
                    val old = findViewById<TextView>(R.id.old)
                    old.text = "￥" + item.original_price
                    old.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                    NumberFormat.getInstance().apply {
                        maximumFractionDigits = 2
                    }.apply {
                        // Plans with expire above 2000 show a fixed recommendation label; others
                        // show now_price divided by expire, formatted with at most two fraction
                        // digits.
                        findViewById<TextView>(R.id.day).text = if (item.expire > 2000) {
                            "强力推荐"
                        } else {
                            "仅${format(item.now_price / item.expire)}元/天"
                        }
                    }

                    setOnClickListener {
                        vipIndex.value = index
                    }
                }

                vipListView.addView(child)

            }

            // Resetting to 0 after a rebuild makes the vipIndex observer highlight the new first
            // row, because the old highlighted child was removed.
            if (it.isNotEmpty()) {
                vipIndex.value = 0
            }
        }

        // Clears every row first, then selects only the child at the index when it exists; indices
        // 0 to 3 each log their own statistic and any other index logs nothing.
        vipIndex.observe(this) {
            vipListView.forEach_ {
                it.isSelected = false
            }

            if (vipListView.childCount>(it?:0)){
                vipListView.getChildAt(it!!).isSelected = true
            }

            when(it){
                0->{
                    clickStatistics(BaseConstant.s30004_click_permanent)
                }
                1->{
                    clickStatistics(BaseConstant.s30001_click_12months)
                }
                2->{
                    clickStatistics(BaseConstant.s30002_click_6months)
                }
                3->{
                    clickStatistics(BaseConstant.s30003_click_1months)
                }

            }
        }

        // The download tip appears only for that channel string with freeuseSwitch on; closeTip
        // hides it again.
        if (BaseConstant.channel == "_vivo" && PagerEnum.freeuseSwitch){
            tipDowning.visibility = View.VISIBLE
        }else{
            tipDowning.visibility = View.GONE
        }
        // Non-cancelable, so the user waits until either callback below dismisses it.
        loadingDialog.show()
        openMemberViewModel.getVipList(currentInfo?.user_id?:111,{
            vipList.value = it
            loadingDialog.dismiss()
        },{
            loadingDialog.dismiss()
        })

    }

    private fun initListener() {
        tryUse.visibility = if (PagerEnum.freetrialSwitch.state)View.VISIBLE else View.GONE
        tryUse.setOnClickListener {
            // A successful trial leaves through super.finish, skipping the retention dialog.
            PagerEnum.tryTrial{ isSuccess, msg ->
                toast(this, msg)
                if (isSuccess)
                    super.finish()
            }
        }
        closeTip.setOnClickListener {
            tipDowning.visibility = View.GONE
        }

        // Tapping a payment method both selects it and starts payment at once with the same type.
        wechat.setOnClickListener {
            payType = PayType.wx
            startPay(PayType.wx)
            clickStatistics(BaseConstant.s30005_wechatpay_click)
        }

        alipay.setOnClickListener {
            payType = PayType.ali
            startPay(PayType.ali)
            clickStatistics(BaseConstant.s30006_alipay_click)
        }
        // The result lives in a shared LiveData, so it is reset to false after handling to stop a
        // later observer from showing the success dialog again.
        WXPayEntryActivity.wechatPayResult.observe(this) {
            if (it == true) {
                isAsk = true
                successDialog.show()
                WXPayEntryActivity.wechatPayResult.value = false
            }
        }
    }

    /**
     * payType here is the parameter, not the property, and goes both into the pay parameters and
     * to the view model.
     */
    private fun startPay(payType: PayType) {

        // The selected plan is used, or the first one when no index is set. A null or empty list
        // falls through to the error toast.
        vipList.value?.getOrNull(vipIndex.value ?: 0)?.apply {
            openMemberViewModel.payByWxOrAli2(
                this@OpenMemberActivity_old,
                PayBean2.getPayParameter(this, payType),
                payType,
                {
                    // Marks the purchase done so closing afterwards exits without the retention
                    // dialog.
                    isAsk = true
                    successDialog.show()
                },{
                    toast(this@OpenMemberActivity_old, it)
                }
            )

        } ?: run {
            toast(this, "服务异常")
        }
    }

    // The first exit attempt shows a retention dialog instead of leaving
    override fun finish() {
        // isAsk becomes true after a payment success, the success dialog, or dismissal of the
        // fallback dialog below.
        if (isAsk) {
            super.finish()
        } else {
            clickStatistics(BaseConstant.s30010_callback)
             // With alertSwitch on, the lazily built PayTipDialog is shown; otherwise a new Dialog
             // is built on every attempt.
             if (PagerEnum.alertSwitch.state){
                payTipDialog.show()
            }else{
                Dialog(this).apply {
                    window?.decorView?.setPadding(0,0,0,0)
                    window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
                    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                    setContentView(R.layout.dialog_open_member)
                    findViewById<View>(R.id.cancel_action).setOnClickListener {
                        clickStatistics(BaseConstant.s30011_callback_exit)
                        dismiss()
                        // Leaves via the superclass finish, since isAsk may not yet be true when
                        // this listener runs.
                        super.finish()
                    }
                    findViewById<View>(R.id.confirm).setOnClickListener {
                        clickStatistics(BaseConstant.s30012_callback_opening)
                        dismiss()
                    }
                    // Any dismissal, including the confirm button or a back press, sets isAsk, so
                    // the next exit attempt closes the activity directly.
                    setOnDismissListener {
                        isAsk = true
                    }
                }.show()
            }
        }
    }
}
