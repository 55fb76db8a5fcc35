/*
 * Dialog button listener that forwards the captured fragment and bundle to
 * GoalPlanFragment.onDialogClick20, along with the dialog and the which value it reports.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface
import android.os.Bundle

class GoalPlanFragmentExternalSyntheticLambda20(
    val fragment: GoalPlanFragment,
    val bundle: Bundle
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick20(fragment, bundle, dialogInterface, i)
    }
}
