/*
 * A stateless dialog button listener that passes the dialog and the clicked button index straight
 * to GoalsFragment's `lambda$onDeleteTapped$14`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface

class GoalsFragmentExternalSyntheticLambda14 : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$onDeleteTapped$14`(dialogInterface, i)
    }
}
