/*
 * Forwards the year, the month (zero-based, as DatePicker reports it), the day and the picker
 * itself to the fragment's onDateSet.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.app.DatePickerDialog
import android.widget.DatePicker

class EditNoteFragmentLambda3(private val fragment: EditNoteFragment): DatePickerDialog.OnDateSetListener {
    override fun onDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
        fragment.onDateSet(picker, year, month, day)
    }
}
