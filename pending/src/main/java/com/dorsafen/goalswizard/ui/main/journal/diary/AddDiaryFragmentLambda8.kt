/*
 * Function taking a string that forwards it, plus the held fragment, to an AddDiaryFragment method
 * each call.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda8(private val `fragment`: AddDiaryFragment) : (String) -> Unit
    {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$AhZ_o6KFNKvOFlpoVGNrtivUGsA`(fragment, p1)
      }
}
