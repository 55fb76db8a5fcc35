/*
 * A minute picker dialog. show(manager, tag, minutes) stores the starting value, and
 * onCreateDialog then wraps a NumberPicker in an AlertDialog. OK posts the picked value to
 * intervalInMinutesLiveData for whoever observes it, and Cancel posts nothing.
 */
package com.dorsafen.goalswizard

import android.app.Dialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData

/** Asks for a number of minutes (0 to 120), starting at the value given to show(); OK puts it in intervalInMinutesLiveData. */
class DurationPickerDialogFragment : DialogFragment() {
    val intervalInMinutesLiveData = MutableLiveData<Int?>()
    /**
     * Only the three-argument show sets this, and it must run before onCreateDialog reads it.
     */
    private var initialMinutes = 0

    fun show(manager: FragmentManager, tag: String?, minutes: Int) {
        initialMinutes = minutes
        show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val picker = NumberPicker(requireContext()).apply {
            minValue = 0
            maxValue = 120
            // Out-of-range starts are clamped, e.g. 150 opens at 120 and -5 at 0.
            value = initialMinutes.coerceIn(0, 120)
        }
        return AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(R.string.minutes)
            .setView(picker)
            .setPositiveButton(android.R.string.ok) { _, _ -> intervalInMinutesLiveData.value = picker.value }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
