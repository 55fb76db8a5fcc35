/*
 * Dialog button listener that passes its stored Function0, the dialog and the which value to
 * GoalPlanFragment.onDialogClick26.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface

class GoalPlanFragmentExternalSyntheticLambda26(
    val function: Function0<Unit>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick26(function, dialogInterface, i)
    }
}
