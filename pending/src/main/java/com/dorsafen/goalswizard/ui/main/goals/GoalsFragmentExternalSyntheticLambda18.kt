/*
 * A dialog button listener that holds a Unit-returning action and, on each click, hands it with
 * the dialog and button index to GoalsFragment's `lambda$showInfoDialog$18`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface

class GoalsFragmentExternalSyntheticLambda18(
    @JvmField val function: Function0<Unit>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$showInfoDialog$18`(function, dialogInterface, i)
    }
}
