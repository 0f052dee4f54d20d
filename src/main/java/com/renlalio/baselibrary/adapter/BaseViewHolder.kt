package com.renlalio.baselibrary.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun getView(id: Int): View = itemView.findViewById(id)

    fun setText(id: Int, text: CharSequence?) {
        (getView(id) as TextView).text = text
    }
}
