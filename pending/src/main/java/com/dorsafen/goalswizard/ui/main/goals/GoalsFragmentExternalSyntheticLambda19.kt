/*
 * A dialog button listener holding a Unit-returning action; each click passes the action, the
 * dialog and the button index to GoalsFragment's `lambda$showInfoDialog$19`, a different handler
 * from the one above.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface

class GoalsFragmentExternalSyntheticLambda19(
    @JvmField val function: Function0<Unit>
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$showInfoDialog$19`(function, dialogInterface, i)
    }
}
