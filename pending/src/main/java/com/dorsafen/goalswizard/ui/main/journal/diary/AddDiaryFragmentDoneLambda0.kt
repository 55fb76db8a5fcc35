/*
 * Passes a dialog button click, with its dialog and which value, to a method of
 * AddDiaryFragment$done$1 along with the held fragment.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.content.DialogInterface

internal class AddDiaryFragmentDoneLambda0(private val `fragment`: AddDiaryFragment) :
    DialogInterface.OnClickListener {
  override fun onClick(dialog: DialogInterface, which: Int) {
        `AddDiaryFragment$done$1`.`$r8$lambda$8rUg9D_oDEoSyovQfajKhajcy0I`(fragment, dialog, which)
      }
}
