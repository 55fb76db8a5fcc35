/*
 * Forwards a dialog button click, with dialog and which value, to an AddDiaryFragment method along
 * with the held fragment and the Bundle captured when this listener was built.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.content.DialogInterface
import android.os.Bundle

internal class AddDiaryFragmentLambda14(
  private val `fragment`: AddDiaryFragment,
  private val `bundle`: Bundle
) : DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
        AddDiaryFragment.`$r8$lambda$21gq3cduo_yVrPdO2T3aSkeiDfY`(fragment, bundle, dialog, which)
      }
}
