/*
 * Takes an app MenuItem and returns the nullable Unit that lambda$showMenuPopup$6 gives for it and
 * the stored fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.datamodels.MenuItem

class TodayFragmentLambda21(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<MenuItem, kotlin.Unit?> {
    override fun invoke(item: MenuItem): Unit? {
        return TodayFragment.`lambda$showMenuPopup$6`(this.fragment, item)
    }
}
