/*
 * A full-width dialog that asks a non-VIP user to pay. Its image and button text come from its
 * PayTipType, and it records a statistics event for each type when shown, when the next button is
 * tapped and when dismissed. The layout is built in init and click handlers are attached in
 * onCreate. The overridden setOnDismissListener stores the caller's listener instead of replacing
 * the internal one that logs dismissal. showVipAction either shows the dialog with the action as
 * the next step or runs the action directly.
 */
package com.renlalio.location.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.renlalio.baselibrary.BaseConstant
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.bean.ad.PagerEnum
import com.renlalio.baselibrary.utils.clickStatistics
import com.renlalio.baselibrary.utils.eLog
import com.renlalio.location.R

class PayTipDialog(
    context: Context,
    val payType: PayTipType = PayTipType.leave
) : Dialog(context) {
    /**
     * Runs after the dialog is dismissed by the next button; the close button does not call it.
     */
    var nextBtnAction: (() -> Unit)? = null

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_pay_tip)
        // Image load failures are only logged, so the dialog still opens without the picture.
        try {
            Glide.with(context).load(payType.resIcon)
               .into(findViewById<ImageView>(R.id.payTip))
        } catch (e: Exception) {
            eLog(e.stackTraceToString())
        }
        findViewById<TextView>(R.id.payTipNext).apply {
            text = payType.nextBtnText
        }
        // This calls super because setOnDismissListener is overridden below; the caller's listener
        // runs first, then the per-type event.
        super.setOnDismissListener {
            dismissListener?.onDismiss(it)
            when(payType){
                //离开好友
                PayTipType.leave -> {
                    clickStatistics(BaseConstant.s70010_alert4_x)
                }
                //这些地方
                PayTipType.place -> {
                    clickStatistics(BaseConstant.s70004_alert1_x)
                }
                //锁定
                PayTipType.suoding -> {
                    clickStatistics(BaseConstant.s70008_alert3_x)
                }

                //定位
                PayTipType.location -> {
                    clickStatistics(BaseConstant.s70006_alert12_x)
                }
                else -> {}
            }
        }
    }

    override fun show() {
        super.show()
        when(payType){
            //离开好友
            PayTipType.leave -> {
                clickStatistics(BaseConstant.s70003_alert4_purchase)
            }
            //这些地方
            PayTipType.place -> {
                clickStatistics(BaseConstant.s70001_alert1_these_places)
            }
            //锁定
            PayTipType.suoding -> {
                clickStatistics(BaseConstant.s700012_alert3_locking)
            }

            //成功定位
            PayTipType.location -> {
                clickStatistics(BaseConstant.s700012_alert2_positioning_success)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.payTipNext).apply {
            setOnClickListener {
                // The dismiss listener also fires for this tap, so a tap on next records both the
                // sure event and the dismissal event.
                dismiss()
                nextBtnAction?.invoke()
                when(payType){
                    //离开好友
                    PayTipType.leave -> {
                        clickStatistics(BaseConstant.s70011_alert4_sure)
                    }
                    //这些地方
                    PayTipType.place -> {
                        clickStatistics(BaseConstant.s70005_alert1_sure)
                    }
                    //锁定
                    PayTipType.suoding -> {
                        clickStatistics(BaseConstant.s70009_alert3_sure)
                    }

                    //定位
                    PayTipType.location -> {
                        clickStatistics(BaseConstant.s70007_alert2_sure)
                    }
                    else -> {}
                }
            }
        }

    }

    fun showVipAction(action:()->Unit){
        // For VIP users, or when the alert switch is off, the dialog is skipped and the action
        // runs at once.
        if (!UserInfo2.isVip()&&PagerEnum.alertSwitch.state) {
            nextBtnAction = action
            show()
        } else {
            action()
        }
    }

    private var dismissListener:DialogInterface.OnDismissListener?=null

    /**
     * This only stores the listener; the one set in init calls it on dismissal, so callers cannot
     * remove the statistics logging.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        dismissListener = listener
    }
    /**
     * resIcon is a mipmap loaded through Glide into the top image, and nextBtnText becomes the
     * button label.
     */
    enum class PayTipType(val resIcon: Int, val nextBtnText:String){
        leave(R.mipmap.ic_pay_leave_friend,"继续定位"),
        place(R.mipmap.ic_pay_place,"立即查看"),
        suoding(R.mipmap.ic_pay_suoding,"去解锁"),
        location(R.mipmap.ic_pay_location,"去解锁")
    }
}
