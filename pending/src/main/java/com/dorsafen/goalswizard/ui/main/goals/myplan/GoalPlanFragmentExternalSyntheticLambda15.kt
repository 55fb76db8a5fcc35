/*
 * Dialog button listener that forwards the captured fragment and bundle to
 * GoalPlanFragment.onDialogClick15, along with the dialog and the which value it reports.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.content.DialogInterface
import android.os.Bundle

class GoalPlanFragmentExternalSyntheticLambda15(
    val fragment: GoalPlanFragment,
    val bundle: Bundle
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        GoalPlanFragment.onDialogClick15(fragment, bundle, dialogInterface, i)
    }
}
