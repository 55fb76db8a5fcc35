/*
 * Stateless dialog button listener that passes only the dialog and the which value to
 * GoalPlanFragment.onDialogClick19.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface

class GoalPlanFragmentExternalSyntheticLambda19 : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick19(dialogInterface, i)
    }
}
