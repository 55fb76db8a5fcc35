/*
 * Receives a SyncController.State together with a Boolean and forwards both, after the stored
 * fragment, to lambda$setObserver$10; the callback keeps no other state.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.wizard.SyncController

class TodayFragmentLambda2(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function2<SyncController.State, kotlin.Boolean, kotlin.Unit> {
    override fun invoke(state: SyncController.State, value: Boolean) {
        TodayFragment.`lambda$setObserver$10`(this.fragment, state, value)
    }
}
