/*
 * Click listener that keeps a reference to its fragment and hands it and the clicked view to an
 * AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda11(private val `fragment`: AddDiaryFragment) :
    View.OnClickListener {
  override fun onClick(v: View) {
        AddDiaryFragment.`$r8$lambda$ZBGjhAMx1GciGQr_dws4EFv7bOc`(fragment, v)
      }
}
