/*
 * Shows the question-and-answer screen and highlights the question chosen by the launch intent's
 * index. onCreate posts a step that colours that question and scrolls to it. Build the launch
 * intent with getIntent so the index is stored under the key this screen reads.
 */
package com.renlalio.location.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.renlalio.location.R

class AnswerActivity : AppCompatActivity(R.layout.activity_question_answer) {
    /**
     * This becomes true only inside the posted step, so touches that arrive before the highlight
     * is applied do not clear it.
     */
    private var isSet = false

    private val questionView by lazy {
        // A missing extra falls back to 1. Values outside 1 to 7, such as 0 or 8, give null, so
        // nothing is highlighted.
        val index = intent?.getIntExtra(INDEX_KEY, 1)
        when (index) {
            1 -> findViewById<LinearLayout>(R.id.question1)
            2 -> findViewById<LinearLayout>(R.id.question2)
            3 -> findViewById<LinearLayout>(R.id.question3)
            4 -> findViewById<LinearLayout>(R.id.question4)
            5 -> findViewById<LinearLayout>(R.id.question5)
            6 -> findViewById<LinearLayout>(R.id.question6)
            7 -> findViewById<LinearLayout>(R.id.question7)
            else -> null
        }
    }


    /**
     * questionView is first resolved after super.onCreate, which inflates the layout; earlier
     * access would find no views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Posting defers the work until the view has been laid out, so top holds a measured
        // offset.
        questionView?.post {
            isSet = true
            questionView?.setBackgroundColor(Color.parseColor("#c9e7ff"))
            findViewById<ScrollView>(R.id.scrollView).scrollTo(0, questionView?.top ?: 0)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The first touch of any kind clears the highlight once.
        if (isSet) {
            isSet = false
            questionView?.setBackgroundColor(Color.TRANSPARENT)
        }
        return super.dispatchTouchEvent(ev)

    }

    companion object {
        private const val INDEX_KEY = "index_k"
        fun getIntent(context: Context, index: Int): Intent {
            val intent = Intent(context, AnswerActivity::class.java)

            intent.putExtra(INDEX_KEY, index)
            return intent
        }
    }
}
