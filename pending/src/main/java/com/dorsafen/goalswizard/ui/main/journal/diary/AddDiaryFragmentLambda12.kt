/*
 * Receives the date picked in a DatePickerDialog and passes the picker, year, month and day to an
 * AddDiaryFragment method; the month arrives as Android reports it, 0 to 11, unchanged.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.app.DatePickerDialog
import android.widget.DatePicker

internal class AddDiaryFragmentLambda12(private val `fragment`: AddDiaryFragment) :
    DatePickerDialog.OnDateSetListener {
  override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        AddDiaryFragment.`$r8$lambda$1bGDs44wYqV8P0KDztTgxWeplDM`(fragment, view, year, month, day)
      }
}
