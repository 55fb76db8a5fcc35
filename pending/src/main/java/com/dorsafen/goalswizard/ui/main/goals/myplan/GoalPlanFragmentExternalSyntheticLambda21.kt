/*
 * Stateless dialog button listener that passes only the dialog and the which value to
 * GoalPlanFragment.onDialogClick21.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface

class GoalPlanFragmentExternalSyntheticLambda21 : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick21(dialogInterface, i)
    }
}
