/*
 * A date picker dialog fragment that opens on today's date and hands the picked year, month and
 * day to onDateSetListener.
 */
package com.renlalio.location.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    var onDateSetListener:((Int,Int,Int)->Unit)?=null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val instance = Calendar.getInstance()
        val year = instance.get(Calendar.YEAR)
        // Calendar months are zero-based, and the listener receives the picker's month unchanged
        // in that same form.
        val month = instance.get(Calendar.MONTH)
        val day = instance.get(Calendar.DAY_OF_MONTH)
        return DatePickerDialog(requireContext(), this, year, month, day)

    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        //返回条件时间
        onDateSetListener?.invoke(year,month,day)
    }
}
