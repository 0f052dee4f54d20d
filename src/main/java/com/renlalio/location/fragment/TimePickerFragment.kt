package com.renlalio.location.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker

import androidx.fragment.app.DialogFragment

import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    var onTimeSetListener: ((Int, Int) -> Unit)? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Defaults to the current time, 24-hour clock.
        val instance = Calendar.getInstance()
        return TimePickerDialog(
            requireContext(), this,
            instance.get(Calendar.HOUR_OF_DAY), instance.get(Calendar.MINUTE), true
        )
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        onTimeSetListener?.invoke(hourOfDay, minute)
    }
}
