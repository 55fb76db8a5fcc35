/*
 * Routes a view's focus change to the fragment's onFocusChanged, passing on both the view and the
 * hasFocus flag.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

// Forwards focus changes to the fragment
internal class GoalDetailsFocusListener(private val fragment: GoalDetailsFragment) : View.OnFocusChangeListener {

  override fun onFocusChange(view: android.view.View, hasFocus: Boolean) {
    this.fragment.onFocusChanged(view, hasFocus)
  }
}
