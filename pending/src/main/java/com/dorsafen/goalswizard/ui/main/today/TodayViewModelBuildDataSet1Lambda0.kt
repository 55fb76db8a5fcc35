/*
 * Holds a list and a TodayViewModel, and on each call casts the argument to a nullable MenuItem,
 * then passes all three to a static helper.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.datamodels.MenuItem

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelBuildDataSet1Lambda0(
    val list: List<*>,
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? =
        `TodayViewModel$buildDataSet$1`.`$r8$lambda$CsdocmTnynYqysDEwfggqSe37a4`(list, model, p0 as MenuItem?)
}
