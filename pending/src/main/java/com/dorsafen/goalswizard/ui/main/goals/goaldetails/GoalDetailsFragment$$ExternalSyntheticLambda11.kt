/*
 * Captures a fragment, two Strings, a Long, two Dates and a MenuItem when built; invoke hands all
 * seven, in field order f$0 through f$6, to one static GoalDetailsFragment method and returns its
 * result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.MenuItem
import java.util.Date

class `GoalDetailsFragment$$ExternalSyntheticLambda11` (
    @JvmField val `f$0`: GoalDetailsFragment, 
    @JvmField val `f$1`: String, 
    @JvmField val `f$2`: String, 
    @JvmField val `f$3`: Long, 
    @JvmField val `f$4`: Date, 
    @JvmField val `f$5`: Date, 
    @JvmField val `f$6`: MenuItem) : Function0<Any?>  {
    override fun invoke(): Any? {
        return GoalDetailsFragment.`$r8$lambda$GwMhcz19qguo9XZ4OTwlPo7WZnQ`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
    }
}
