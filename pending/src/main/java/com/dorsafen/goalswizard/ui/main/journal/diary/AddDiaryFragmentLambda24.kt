/*
 * Callback for an activity result launcher: the ActivityResult, carrying the result code and any
 * returned Intent, goes with the held fragment to an AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

internal class AddDiaryFragmentLambda24(private val `fragment`: AddDiaryFragment) :
    ActivityResultCallback<ActivityResult> {
  override fun onActivityResult(result: ActivityResult) {
        AddDiaryFragment.`$r8$lambda$20_xvP0Si_YbnkY5dDTbv_A8NP4`(fragment, result)
      }
}
