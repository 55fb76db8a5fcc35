/*
 * On a click, gives the fragment's onDatePickerButtonClick the clicked view and the date listener
 * fixed at construction.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.app.DatePickerDialog
import android.view.View

class EditNoteFragmentLambda4(private val fragment: EditNoteFragment, private val listener: DatePickerDialog.OnDateSetListener): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onDatePickerButtonClick(listener, view)
    }
}
