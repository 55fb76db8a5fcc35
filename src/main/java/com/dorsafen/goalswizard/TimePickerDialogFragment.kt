/*
 * A time-of-day dialog. show(manager, tag, time) stores the starting time, and onCreateDialog
 * opens a TimePickerDialog at its hour and minute in the device's 12- or 24-hour style. The chosen
 * hour and minute go through toTime into a Date posted to timeLiveData, and cancelling posts
 * nothing.
 */
package com.dorsafen.goalswizard

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.extensions.toTime
import java.util.Calendar
import java.util.Date

/** Asks for a time of day, starting at the time given to show(); the picked time comes out in timeLiveData. */
class TimePickerDialogFragment : DialogFragment() {
    val timeLiveData = MutableLiveData<Date?>()
    /**
     * Defaults to the current time when the plain two-argument show is used.
     */
    private var initialTime: Date = Date()

    fun show(manager: FragmentManager, tag: String?, time: Date) {
        initialTime = time
        show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // E.g. a start of 14:30 opens at hour 14, minute 30; HOUR_OF_DAY is 0 to 23 whatever the
        // display style.
        val calendar = Calendar.getInstance().apply { time = initialTime }
        return TimePickerDialog(
            requireContext(),
            { _, hour, minute -> timeLiveData.value = toTime(hour, minute) },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(requireContext())
        )
    }
}
