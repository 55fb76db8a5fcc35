/*
 * Stateless function that forwards its argument with no cast to a static TodayViewModel method.
 */
package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

class TodayViewModelLambda11 : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$GTS1XrW_nOb0PbPbNG33hWC6FsI`(p0)
}
