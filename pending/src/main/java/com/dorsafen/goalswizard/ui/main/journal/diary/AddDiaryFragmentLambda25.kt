/*
 * Click listener passing the held fragment, a captured DatePickerDialog.OnDateSetListener and the
 * clicked view to an AddDiaryFragment method, so that method receives the date callback with the
 * click.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.app.DatePickerDialog
import android.view.View

internal class AddDiaryFragmentLambda25(
  private val `fragment`: AddDiaryFragment,
  private val `listener`: DatePickerDialog.OnDateSetListener
) : View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$Q_gilbe1t3j69t5XTP5rC_o3hLY`(fragment, listener, v)
      }
}
