/*
 * Mutable holder for a stat entry's title, label, percentage and date.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw

data class ActivityViewStateModel(
    var title: String? = null,
    var labelText: CharSequence? = null,
    var percent: Int = 0,
    var date: Long = 0
)
