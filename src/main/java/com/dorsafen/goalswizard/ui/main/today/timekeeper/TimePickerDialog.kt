package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.app.Dialog
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dorsafen.goalswizard.R

/** Picks a duration as hours and minutes; the listener gets it in minutes. */
class TimePickerDialog(
    private val hours: Int = 0,
    private val minutes: Int = 0,
    private val listener: TimeChangeListener? = null
) : DialogFragment() {

    interface TimeChangeListener {
        fun onChangeTime(duration: Int)
        fun onCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A copy the fragment manager recreates (rotation, process restore) has none of its
        // caller's data or listener, so it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val hourPicker = NumberPicker(requireContext()).apply { minValue = 0; maxValue = 23; value = hours.coerceIn(0, 23) }
        val minutePicker = NumberPicker(requireContext()).apply { minValue = 0; maxValue = 59; value = minutes.coerceIn(0, 59) }
        val pickers = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(hourPicker)
            addView(minutePicker)
        }
        return AlertDialog.Builder(requireContext())
            .setView(pickers)
            .setPositiveButton(R.string.ok) { _, _ -> listener?.onChangeTime(hourPicker.value * 60 + minutePicker.value) }
            .setNegativeButton(R.string.cancel) { _, _ -> listener?.onCancel() }
            .create()
    }
}
