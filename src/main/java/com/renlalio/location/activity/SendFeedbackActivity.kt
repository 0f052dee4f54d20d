package com.renlalio.location.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renlalio.baselibrary.bean.UserInfo2
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R
import com.renlalio.location.model.MyViewModel

/**
 * 意见反馈：把输入的文字发给后台
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {

    private val myViewModel by lazy { ViewModelProvider(this)[MyViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.sendFeedbackBtn).setOnClickListener {
            val content = findViewById<EditText>(R.id.feedbackContent).text.toString()
            if (content.isBlank()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            myViewModel.requestFeedback(UserInfo2.userInfo?.user_id ?: 0, content, {
                toast("提交成功，感谢您的反馈")
                finish()
            }, {
                toast(it)
            })
        }
    }
}
