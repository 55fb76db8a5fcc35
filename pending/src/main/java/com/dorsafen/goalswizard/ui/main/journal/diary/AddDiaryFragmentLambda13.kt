/*
 * No-argument function that calls a parameterless AddDiaryFragment method; it holds no fragment.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

internal class AddDiaryFragmentLambda13 : () -> Unit {
  override fun invoke() {
        AddDiaryFragment.`$r8$lambda$Ymiijvb9S2PKto_xXUWeHXSD8MQ`()
      }
}
