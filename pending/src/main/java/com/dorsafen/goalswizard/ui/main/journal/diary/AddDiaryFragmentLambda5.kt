/*
 * Function taking a string; each call forwards it with the held fragment to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda5(private val `fragment`: AddDiaryFragment) : (String) -> Unit
    {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$bGNu0CGm8lk4k86PThwVFBkfCvs`(fragment, p1)
      }
}
