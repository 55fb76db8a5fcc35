/*
 * Function taking a list; each call forwards that list and the held fragment to an
 * AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda18(private val `fragment`: AddDiaryFragment) : (List<Any>) ->
    Unit {
  override fun invoke(p1: List<Any>) {
        AddDiaryFragment.`$r8$lambda$_6GDpl6KPZKTeoCi5QItQWGBqKc`(fragment, p1)
      }
}
