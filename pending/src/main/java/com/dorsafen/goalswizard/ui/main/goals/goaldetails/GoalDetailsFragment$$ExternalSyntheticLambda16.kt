/*
 * Captures a ColorPickerAdapter rather than a fragment; invoking it with a nullable Int passes the
 * adapter and the value to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter

class `GoalDetailsFragment$$ExternalSyntheticLambda16` (
    @JvmField val `f$0`: ColorPickerAdapter) : Function1<Int?, Any?>  {
    override fun invoke(value: Int?): Any? {
        return GoalDetailsFragment.`$r8$lambda$RLFlobWCcIUoeFd9wjRAAdoWZmg`(`f$0`, value)
    }
}
