/*
 * A dialog button listener holding a fragment and a Bundle; each click forwards both, plus the
 * dialog and the button index, to GoalsFragment's `lambda$onOpenFromQueueTapped$15`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.DialogInterface
import android.os.Bundle

class GoalsFragmentExternalSyntheticLambda15(
    @JvmField val fragment: GoalsFragment,
    @JvmField val bundle: Bundle
) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, i: Int) { // android.content.DialogInterface.OnClickListener
        GoalsFragment.`lambda$onOpenFromQueueTapped$15`(fragment, bundle, dialogInterface, i)
    }
}
