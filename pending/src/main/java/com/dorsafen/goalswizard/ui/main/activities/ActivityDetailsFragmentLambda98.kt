package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

/**
 * Turns each click into a fragment.onFlaggedClick call, pairing the possibly null view with the
 * flag fixed at construction.
 */
class ActivityDetailsFragmentLambda98(val flag : Boolean, val fragment : ActivityDetailsFragment) : View.OnClickListener {
    override fun onClick(p1: View?): Unit = fragment.onFlaggedClick(flag, p1)
}
