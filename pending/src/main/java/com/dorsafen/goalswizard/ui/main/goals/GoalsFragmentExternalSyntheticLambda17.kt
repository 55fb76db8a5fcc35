/*
 * A dialog button listener holding a fragment and a Bundle; on a click it passes both, with the
 * dialog and the button index, to GoalsFragment's `lambda$onAbortTapped$17`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface
import android.os.Bundle

class GoalsFragmentExternalSyntheticLambda17(
    @JvmField val fragment: GoalsFragment,
    @JvmField val bundle: Bundle
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$onAbortTapped$17`(fragment, bundle, dialogInterface, i)
    }
}
