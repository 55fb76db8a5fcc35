/*
 * Dialog button listener that passes its stored Function0, the dialog and the which value to
 * GoalPlanFragment.onDialogClick27.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface

class GoalPlanFragmentExternalSyntheticLambda27(
    val function: Function0<Unit>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick27(function, dialogInterface, i)
    }
}
