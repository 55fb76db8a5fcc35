/*
 * Function taking a string that forwards it, along with the held fragment, to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda20(private val `fragment`: AddDiaryFragment) : (String) ->
    Unit {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$CxGKnwL5g4U32dtm1SBU6cijHJY`(fragment, p1)
      }
}
