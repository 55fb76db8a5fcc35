/*
 * Receives the time picked in a TimePickerDialog and passes the picker, hour of day from 0 to 23
 * and minute, with the held fragment, to an AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.app.TimePickerDialog
import android.widget.TimePicker

internal class AddDiaryFragmentLambda16(private val `fragment`: AddDiaryFragment) :
    TimePickerDialog.OnTimeSetListener {
  override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        AddDiaryFragment.`$r8$lambda$h0GNjcfi2tJmb_ZhAPBHNzGNbRo`(fragment, view, hourOfDay, minute)
      }
}
