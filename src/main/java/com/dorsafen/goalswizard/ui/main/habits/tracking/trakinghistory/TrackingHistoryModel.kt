package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.models.TrackingHistoryPeriodValueModel

/**
 * One period of a tracked activity: a bar per day (or month), the period's total as shown and the
 * share of its occurrences that were completed ("40%").
 */
class TrackingHistoryModel(
    val itemList: List<TrackingHistoryPeriodValueModel>,
    val lastPeriodValue: String,
    val totalProgressValue: String
)
