/*
 * Function taking a string; every call hands it and the held fragment to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda7(private val `fragment`: AddDiaryFragment) : (String) -> Unit
    {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$E6uQ2HfL9YuLMT_G2arCiW4jtZw`(fragment, p1)
      }
}
