package com.dorsafen.goalswizard.ui.main.coachmarks

import android.view.View

/** A mark to show: the view it points at (null for a placeholder), its text, its position and its page. */
class CoachMarkModel(
    val view: View?,
    val text: String,
    val positionInList: Int,
    val pageName: Page.PageNames
)
