/*
 * A one-argument callback bound to a fragment that casts its argument to the app's nullable
 * MenuItem model and forwards it to `lambda$showSettingsMenu$30`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.datamodels.MenuItem

class GoalsFragmentExternalSyntheticLambda30(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$showSettingsMenu$30`(fragment, o as MenuItem?)
    }
}
