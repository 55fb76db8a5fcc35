/*
 * Function taking an Int; each call passes that value and the held fragment to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda4(private val `fragment`: AddDiaryFragment) : (Int) -> Unit {
  override fun invoke(p1: Int) {
        AddDiaryFragment.`$r8$lambda$pdzUbqIpB5ViHxE_Up_95Pvk0XU`(fragment, p1)
      }
}
