/*
 * A dialog button listener bound to one goal; on a click it forwards that goal, the dialog and the
 * clicked button index to GoalsFragment's `lambda$onRequestTapped$13`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface
import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda13(
    @JvmField val goal: Goal
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$onRequestTapped$13`(goal, dialogInterface, i)
    }
}
