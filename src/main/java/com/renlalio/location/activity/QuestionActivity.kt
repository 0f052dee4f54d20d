package com.renlalio.location.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

/**
 * 常见问题：第 n 个问题打开第 n 个解答
 */
class QuestionActivity : AppCompatActivity(R.layout.activity_question) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val questionList = findViewById<LinearLayout>(R.id.questionList)
        for (index in 0 until questionList.childCount) {
            questionList.getChildAt(index).setOnClickListener {
                startActivity(AnswerActivity.getIntent(this, index + 1))
            }
        }
    }
}
