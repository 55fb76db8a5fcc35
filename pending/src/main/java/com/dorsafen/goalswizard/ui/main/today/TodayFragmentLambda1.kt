/*
 * Serves as a dialog button listener: each click hands the stored fragment and bundle, plus the
 * dialog and button index Android supplies, to lambda$showIntercomFeedback$15.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.content.DialogInterface
import android.os.Bundle

class TodayFragmentLambda1(
        val fragment: TodayFragment,
        val bundle: Bundle)
    : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        TodayFragment.`lambda$showIntercomFeedback$15`(this.fragment, this.bundle, dialog, which)
    }
}
