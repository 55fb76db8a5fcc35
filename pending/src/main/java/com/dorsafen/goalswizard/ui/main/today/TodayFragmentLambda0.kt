/*
 * Wraps a pair, a fragment and sub-tasks as a no-argument callback; invoking it passes all three,
 * in that order, to TodayFragment.lambda$onStateChanged$11.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.wizard.database.models.SubTasks

class TodayFragmentLambda0(
        val pair: Pair<*, *>,
        val fragment: TodayFragment,
        val tasks: SubTasks)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$onStateChanged$11`(this.pair, this.fragment, this.tasks)
    }
}
