/*
 * Relays each focus change of a view, with the view and its new focus state, to an
 * AddDiaryFragment method for the held fragment.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.view.View

internal class AddDiaryFragmentLambda1(private val `fragment`: AddDiaryFragment) :
    View.OnFocusChangeListener {
  override fun onFocusChange(v: View, isFocused: Boolean) {
        AddDiaryFragment.`$r8$lambda$giAwWqUE6mA4fUxDv7fcJlqx6PE`(fragment, v, isFocused)
      }
}
