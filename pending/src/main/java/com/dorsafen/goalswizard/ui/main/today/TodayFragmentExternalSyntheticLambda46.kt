package com.dorsafen.goalswizard.ui.main.today

import android.content.DialogInterface

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda46 : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        // Holds no state, so the target sees only the dialog and the button index.
        TodayFragment.`$r8$lambda$gQXYVm62xddyKE2B0bWvLS3AdhU`(dialog, which)
    }
}
