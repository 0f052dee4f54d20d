/*
 * Builds the screen for sending a red packet and prices it as the user types. A text watcher on
 * the amount field turns the typed yuan value into cents, asks CreateRedPacketViewModel for the
 * service charge and shows the total to pay. The send button validates the protocol checkbox,
 * nickname and amount, then hands the values in cents to the view model with PayType.ali. On
 * success the fields are cleared. The history button opens PositionHistoryListActivity and closes
 * this screen.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.pay.PayType
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.LocationProtocolView
import com.renlalio.location.R
import com.renlalio.location.ShareAppType
import com.renlalio.location.model.CreateRedPacketViewModel
import java.text.NumberFormat

class CreateRedPacketActivity : AppCompatActivity(R.layout.activity_create_red_packet) {

    private val moneyFormat by lazy {
        NumberFormat.getInstance().apply {
            maximumFractionDigits = 2
        }
    }

    /**
     * Obtained through ViewModelProvider on this activity, so the same view model instance is kept
     * across configuration changes.
     */
    private val redPacketViewModel: CreateRedPacketViewModel by lazy {
        ViewModelProvider(this).get(CreateRedPacketViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Minimum and maximum of two fraction digits, so an amount of 1.5 is shown as "1.50".
        val format = NumberFormat.getInstance().apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
        }
        findViewById<EditText>(R.id.money).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric input parses as 0, which gives a zero total and hides the
                // summary line.
                val money = findViewById<EditText>(R.id.money).text.toString().toFloatOrNull() ?: 0f
                val serviceCharge =
                    redPacketViewModel.getServiceCharge((money * 100).toInt())
                // Everything is in cents. Typing "1.5" gives 150 cents, and the total is 150 plus
                // the view model's charge for 150.
                val realMoney = (money * 100).toInt() + serviceCharge
                // The text below is still updated when the total is zero; only its visibility
                // changes.
                if (realMoney > 0) {
                    findViewById<TextView>(R.id.payMoney).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.payMoney).visibility = View.INVISIBLE
                }
                findViewById<TextView>(R.id.payMoney).text =
                    "您需要支付${format.format(realMoney / 100.0f)}元(手续费${format.format(serviceCharge / 100.0f)}元)"
            }

            override fun beforeTextChanged(
                s: CharSequence?, start: Int, count: Int, after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.sendRedPacked).setOnClickListener {
            val protocol = findViewById<LocationProtocolView>(R.id.protocol)
            // The checks run in this order, so the protocol checkbox is reported before any field
            // error.
            if (!protocol.isSelected) {
                toast("请先同意“定位协议”")
                return@setOnClickListener
            }
            val sendName = findViewById<EditText>(R.id.sendName).text.toString()
            val money = findViewById<EditText>(R.id.money).text.toString().toFloatOrNull() ?: 0f
            if (sendName.isEmpty()) {
                toast("请输入TA的昵称")
                return@setOnClickListener
            }
            // Limits are checked in yuan before conversion. A non-numeric entry becomes 0 and is
            // caught by the "must be greater than 0" check.
            if (money > 200) {
                toast("红包金额必须小于等于200元")
                return@setOnClickListener
            }
            if (money <= 0) {
                toast("红包金额必须大于0")
                return@setOnClickListener
            }
            // An empty message falls back to the fixed greeting, so the view model never receives
            // an empty message.
            val leaveMessage = findViewById<EditText>(R.id.leaveMessage).text.toString().run {
                if (isEmpty()) {
                    "恭喜发财 大吉大利"
                } else {
                    this
                }
            }
            // The amount is sent in cents. On success all three fields are cleared, so a second
            // tap fails validation instead of paying again.
            redPacketViewModel.sendRedPackPosition(
                this,
                sendName,
                leaveMessage,
                (money * 100).toInt(),
                PayType.ali,
                successAction = {
                    toast("支付成功")
                    findViewById<EditText>(R.id.sendName).setText("")
                    findViewById<EditText>(R.id.money).setText("")
                    findViewById<EditText>(R.id.leaveMessage).setText("")
                }
            ) {
                // Failure callback: the view model's error message is shown as a toast.
                toast(it)
            }
        }
        findViewById<TextView>(R.id.toRedList).setOnClickListener {
            startActivity(
                PositionHistoryListActivity.getIntent(
                    this, PositionHistoryListActivity.HistoryType.red, ShareAppType.wechat
                )
            )
            // Finishing removes this screen from the back stack, so Back from the list does not
            // return here.
            finish()
        }
    }

    companion object {
        /**
         * Only shows a notice dialog and returns null, so callers receive no Intent to start.
         */
        fun getIntent(context: Context): Intent? {
            AlertDialog.Builder(context)
                .setMessage("该功能正在开发测试中...")
                .setPositiveButton("确定") { _, _ -> }
                .show()
            return null
        }
    }

}
