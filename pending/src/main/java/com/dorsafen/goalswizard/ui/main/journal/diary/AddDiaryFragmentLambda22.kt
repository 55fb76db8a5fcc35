/*
 * Function taking a string; every call hands the string and held fragment to an AddDiaryFragment
 * method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda22(private val `fragment`: AddDiaryFragment) : (String) ->
    Unit {
  override fun invoke(p1: String) {
        AddDiaryFragment.`$r8$lambda$817sSe3YmVIuiKgEKOSLNEJV86I`(fragment, p1)
      }
}
