/*
 * Click listener that keeps its fragment referenced and calls an AddDiaryFragment method with it
 * and the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda9(private val `fragment`: AddDiaryFragment) :
    View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$_G_s_cJzdRMRAPODqwMWPQjnmZ8`(fragment, v)
      }
}
