/*
 * Forwards the hour and minute picked in a TimePickerDialog, with the picker itself, to the
 * fragment's onTimeSet.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.app.TimePickerDialog
import android.widget.TimePicker

class EditNoteFragmentLambda11(private val fragment: EditNoteFragment): TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(picker: TimePicker, hour: Int, minute: Int) {
        fragment.onTimeSet(picker, hour, minute)
    }
}
