/*
 * Bound to a no-argument function instead of a fragment; on a dialog button click it forwards the
 * function, dialog and button index to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.content.DialogInterface

class `GoalDetailsFragment$$ExternalSyntheticLambda18` (
    @JvmField val `f$0`: Function0<*>) : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        GoalDetailsFragment.`$r8$lambda$ilfKTewxcKXIIXS3Cd8L9gasKMU`(`f$0`, dialog, which)
    }
}
