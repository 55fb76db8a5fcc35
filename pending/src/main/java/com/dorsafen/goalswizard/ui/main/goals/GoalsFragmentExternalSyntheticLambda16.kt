/*
 * A stateless dialog button listener that forwards the dialog and the clicked button index to
 * GoalsFragment's `lambda$onOpenFromQueueTapped$16`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface

class GoalsFragmentExternalSyntheticLambda16 : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$onOpenFromQueueTapped$16`(dialogInterface, i)
    }
}
