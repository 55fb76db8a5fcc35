/*
 * Click listener that hands the held fragment and the clicked view to an AddDiaryFragment method
 * each time.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda26(private val `fragment`: AddDiaryFragment) :
    View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$AjKwvnmP4k2TJ__P3F0zfKKCd_k`(fragment, v)
      }
}
