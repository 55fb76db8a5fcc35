/*
 * Click listener that keeps its fragment referenced and passes it and the clicked view to an
 * AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda17(private val `fragment`: AddDiaryFragment) :
    View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$YXctKKtBatppzbTOehpx31Jmusc`(fragment, v)
      }
}
