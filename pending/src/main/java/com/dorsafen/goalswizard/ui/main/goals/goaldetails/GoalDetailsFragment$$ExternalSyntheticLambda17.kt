/*
 * Dialog click listener holding a no-argument function in f$0; a click passes that function, the
 * dialog and the button index to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.content.DialogInterface

class `GoalDetailsFragment$$ExternalSyntheticLambda17` (
    @JvmField val `f$0`: Function0<*>) : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        GoalDetailsFragment.`$r8$lambda$ygZyKlknDRYMye9QUDD18R9UhJA`(`f$0`, dialog, which)
    }
}
