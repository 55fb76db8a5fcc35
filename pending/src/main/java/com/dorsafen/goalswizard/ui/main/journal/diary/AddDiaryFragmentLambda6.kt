/*
 * Function taking a string that passes it, with the held fragment, to an AddDiaryFragment method
 * per call.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda6(private val `fragment`: AddDiaryFragment) : (String) -> Unit
    {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$e4g1jgfPg7NpMt9jXW_XWajX2to`(fragment, p1)
      }
}
