/*
 * Sets up the feedback screen's contact options. One row opens SendFeedbackActivity. Two rows
 * launch an external mail app and chat app through URIs. Two icons copy contact details to the
 * clipboard. Each external launch is wrapped so that a missing handler app produces a toast
 * instead of a crash.
 */
package com.renlalio.location.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.baselibrary.utils.toast
import com.renlalio.location.R

class FeedbackActivity : AppCompatActivity(R.layout.activity_feedback) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private fun initListener() {
        findViewById<RelativeLayout>(R.id.sendFeedback).setOnClickListener {
            startActivity(Intent(this, SendFeedbackActivity::class.java))
        }
        findViewById<RelativeLayout>(R.id.sendMail).setOnClickListener {
            // startActivity throws when no installed app handles a mailto SENDTO intent, and the
            // catch turns that into an install-a-mail-app hint.
            try {
                val data = Uri.parse("mailto:feedback@mail.example")
                startActivity(Intent(Intent.ACTION_SENDTO).apply {
                    setData(data)
                })
            } catch (e: Exception) {
                toast("请先安装邮箱应用")
            }
        }
        // Copies whatever text the email view displays, not the mailto URI above, so the two must
        // be changed together.
        findViewById<ImageView>(R.id.endIcon2).setOnClickListener {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("邮箱", findViewById<TextView>(R.id.email).text.toString())
            )
            toast("复制成功")
        }
        findViewById<RelativeLayout>(R.id.sendQQ).setOnClickListener {
            try {
                // This custom scheme is handled only by the chat app; without it, startActivity
                // throws and the catch shows the install hint.
                val data =
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=12345678&version=1")
                startActivity(Intent(Intent.ACTION_VIEW, data))
            } catch (e: Exception) {
                toast("请先安装QQ")
            }
        }
        // The copied account number is a separate literal from the one in the URI above and must
        // be kept in sync with it.
        findViewById<ImageView>(R.id.endIcon3).setOnClickListener {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                ClipData.newPlainText("QQ", "12345678")
            )
            toast("复制成功")
        }
    }
}
