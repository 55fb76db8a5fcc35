/*
 * Function taking a list that forwards it, with the held fragment, to an AddDiaryFragment method
 * on each call.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda19(private val `fragment`: AddDiaryFragment) : (List<Any>) ->
    Unit {
  override fun invoke(p1: List<Any>) {
        AddDiaryFragment.`$r8$lambda$Kpbc2OuAGRHonc2whloyZhwWuCU`(fragment, p1)
      }
}
