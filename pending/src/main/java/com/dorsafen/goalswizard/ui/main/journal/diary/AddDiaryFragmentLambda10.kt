/*
 * Function taking a list; each call passes the list unchanged, plus the held fragment, to an
 * AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda10(private val `fragment`: AddDiaryFragment) : (List<Any>) ->
    Unit {
  override fun invoke(p1: List<Any>) {
        AddDiaryFragment.`$r8$lambda$fdyEf74nmnKRqUC_T5PkiDaPlm4`(fragment, p1)
      }
}
