/*
 * Callback for an activity result launcher that passes the ActivityResult, with its result code
 * and any returned Intent, plus the held fragment, to an AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

internal class AddDiaryFragmentLambda3(private val `fragment`: AddDiaryFragment) :
    ActivityResultCallback<ActivityResult> {
  override fun onActivityResult(result: ActivityResult) {
        AddDiaryFragment.`$r8$lambda$k26SS75BFtLJqsQnglK1qKUzb4E`(fragment, result)
      }
}
