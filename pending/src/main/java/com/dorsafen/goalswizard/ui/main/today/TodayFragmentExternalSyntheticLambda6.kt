/*
 * Exposes the captured fragment as a MenuItem-taking function that forwards each item to a static
 * TodayFragment handler.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.datamodels.MenuItem
import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda6(
    val fragment: TodayFragment,
) : Function1<MenuItem, Any?> {
    override fun invoke(menuItem: MenuItem): Any? {
        // Its result is returned unchanged.
        return TodayFragment.`$r8$lambda$rXQfbcSI294AX2bq_L3HX05iaiQ`(fragment, menuItem)
    }
}
