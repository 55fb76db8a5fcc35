/*
 * Function taking a string; each call passes the string and held fragment to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda2(private val `fragment`: AddDiaryFragment) : (String) -> Unit
    {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$vVKOz3_tm_9cjj5Zz5on8ZwQzLM`(fragment, p1)
      }
}
