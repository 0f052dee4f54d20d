package com.renlalio.location.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.ShareAppType

/**
 * 手机号定位：输入对方手机号，选择通过哪个应用获取位置
 */
class PhonePositionActivity : AppCompatActivity(R.layout.activity_phone_position) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mapOf(
            R.id.byWechat to ShareAppType.wechat,
            R.id.byQQ to ShareAppType.qq,
            R.id.byPhone to ShareAppType.phone
        ).forEach { (id, appType) ->
            findViewById<View>(id).setOnClickListener {
                val phone = findViewById<EditText>(R.id.inputPhoneNumber).text.toString()
                if (phone.length != 11 || phone.any { it !in '0'..'9' }) {
                    toast("请输入11位手机号码")
                    return@setOnClickListener
                }
                startActivity(WeQQDecorationActivity.getIntent(this, appType, phone))
            }
        }
    }
}
