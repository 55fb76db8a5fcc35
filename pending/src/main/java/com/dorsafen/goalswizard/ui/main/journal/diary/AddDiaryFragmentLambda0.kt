/*
 * Turns a view click into a call to an AddDiaryFragment method that receives the held fragment and
 * clicked view.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda0(private val `fragment`: AddDiaryFragment) :
    View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$d9zc6kpada00dKRIEgCkTOj7MKY`(fragment, v)
      }
}
