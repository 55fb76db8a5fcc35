package com.dorsafen.goalswizard.ui.main.units

import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Unit

/**
 * A custom unit typed on the units screen: stored under the "Custom" category (the only one the swipe menu deletes from),
 * or the stored unit of that name when there is one, and made the selected unit.
 */
suspend fun createUnit(unitName: String, viewModel: UnitsViewModel) {
    val unit = findUnitWithNameBlock(unitName) ?: Unit().apply {
        name = unitName
        category = "Custom"
        save().await()
    }
    viewModel.selectedUnitLiveData.postValue(unit)
}

/** The stored unit with this name, if any. */
suspend fun findUnitWithNameBlock(name: String): Unit? =
    Unit.find(buildQuery("unit", "(name = ?)", arrayOf(name))).await().firstOrNull()
