/*
 * Dialog button listener bound to a fragment and a Bundle; each click forwards the fragment, the
 * Bundle, the dialog and the clicked button index to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.content.DialogInterface
import android.os.Bundle

class `GoalDetailsFragment$$ExternalSyntheticLambda13` (
    @JvmField val `f$0`: GoalDetailsFragment, 
    @JvmField val `f$1`: Bundle) : DialogInterface.OnClickListener  {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        GoalDetailsFragment.`$r8$lambda$ozBUpfRJPPO2X4BOFRIw0oEzwDQ`(`f$0`, `f$1`, dialog, which)
    }
}
