/*
 * Takes a source object and an Android menu item, and returns whatever Boolean
 * lambda$onViewCreated$3 gives for them together with the stored fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.MenuItem

class TodayFragmentLambda12(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function2<Any?, MenuItem, kotlin.Boolean> {
    override fun invoke(source: Any?, item: MenuItem): Boolean {
        return TodayFragment.`lambda$onViewCreated$3`(this.fragment, source, item)
    }
}
