/*
 * Routes a view's click to the fragment's onBackClicked, passing the clicked view along unchanged.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

// Forwards clicks to the fragment
internal class GoalDetailsClickListener2(private val fragment: GoalDetailsFragment) : View.OnClickListener {

  override fun onClick(view: android.view.View) {
    this.fragment.onBackClicked(view)
  }
}
