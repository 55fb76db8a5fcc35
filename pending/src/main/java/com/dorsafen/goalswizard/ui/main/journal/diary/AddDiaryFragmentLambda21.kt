/*
 * Function taking a Float; each call passes that value and the held fragment to an
 * AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda21(private val `fragment`: AddDiaryFragment) : (Float) -> Unit
    {
  override fun invoke(p1: Float) {
        AddDiaryFragment.`$r8$lambda$RQyVzuwm7XHZyydDFkYjzGxmvMI`(fragment, p1)
      }
}
