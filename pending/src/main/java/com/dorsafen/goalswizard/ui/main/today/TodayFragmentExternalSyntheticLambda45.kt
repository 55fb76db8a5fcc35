/*
 * Routes a dialog button click to a static TodayFragment method, along with the captured fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.content.DialogInterface

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda45(
    val fragment: TodayFragment,
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        // Dialog and which pass through unchanged.
        TodayFragment.`$r8$lambda$5IVxcNJ_ehY_SmUpljZC4FqjY9c`(fragment, dialog, which)
    }
}
