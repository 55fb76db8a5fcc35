/*
 * Routes a view's click to the fragment's onActionClicked, passing the clicked view along
 * unchanged.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

// Forwards clicks to the fragment
internal class GoalDetailsClickListener1(private val fragment: GoalDetailsFragment) : View.OnClickListener {

  override fun onClick(view: android.view.View) {
    this.fragment.onActionClicked(view)
  }
}
