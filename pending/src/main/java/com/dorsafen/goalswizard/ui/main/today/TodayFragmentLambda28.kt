/*
 * Takes a source object and an Android menu item and returns the Boolean that
 * lambda$setDailyRelatedButtons$33 gives for them with the stored fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.MenuItem

class TodayFragmentLambda28(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function2<Any?, MenuItem, kotlin.Boolean> {
    override fun invoke(source: Any?, item: MenuItem): Boolean {
        return TodayFragment.`lambda$setDailyRelatedButtons$33`(this.fragment, source, item)
    }
}
