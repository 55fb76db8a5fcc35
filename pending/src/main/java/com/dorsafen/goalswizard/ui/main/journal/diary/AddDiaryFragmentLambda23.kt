/*
 * Function taking a Diary model; each call passes that Diary, together with the held fragment, to
 * an AddDiaryFragment method.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import com.dorsafen.goalswizard.wizard.database.models.Diary

internal class AddDiaryFragmentLambda23(private val `fragment`: AddDiaryFragment) : (Diary) -> Unit
    {
  override fun invoke(p1: Diary) {
        AddDiaryFragment.`$r8$lambda$I9py5f6306BGBzxHRUheDz_PchU`(fragment, p1)
      }
}
