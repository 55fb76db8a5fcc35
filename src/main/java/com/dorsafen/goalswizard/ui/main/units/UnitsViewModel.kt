/*
 * Groups the observed unit list into a map from category to units and rebuilds it on every change
 * of that list. Creating and finding units block the calling thread.
 */
package com.dorsafen.goalswizard.ui.main.units

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.Unit
import kotlinx.coroutines.runBlocking

class UnitsViewModel : ViewModel() {
    private val unitLiveData: LiveData<List<Unit>> = Unit.live
    val dataSetLiveData = MediatorLiveData<Map<String, List<Unit>>>()
    val selectedUnitLiveData = MutableLiveData<Unit>()

    init {
        // Each new emission of the unit list triggers a full rebuild of the grouped map.
        dataSetLiveData.addSource(unitLiveData) { buildData() }
    }

    private fun buildData() {
        var units = unitLiveData.value ?: return

        removeOldLocalUnits(units)

        units = units.sortedBy { it.name }
        // sortedBy is stable, so name order survives within each group: custom units come first,
        // then defaults, each alphabetical. For example, B custom, A default, C custom becomes B,
        // C, A.
        units = units.sortedBy { it.isDefault }

        units.forEach { if (it.category.isNullOrEmpty()) it.category = "Custom" }
        val categories = mutableListOf<String>()
        units.forEach {
            if (!categories.contains(it.category)) categories.add(it.category!!)
        }
        val newDataSet = mutableMapOf<String, List<Unit>>()
        // Categories keep first-appearance order, and mutableMapOf keeps insertion order, so the
        // map's keys follow the sorted units.
        for (category in categories) {
            val map = mutableListOf<Unit>()
            for (unit in units) {
                if (unit.category == category) map.add(unit)
            }
            newDataSet[category] = map
        }
        dataSetLiveData.value = newDataSet
    }

    // Default units that were stored locally without a category are obsolete
    private fun removeOldLocalUnits(units: List<Unit>?) {
        units?.forEach { if (it.category == "" && it.isDefault) it.delete() }
    }

    fun create(unitName: String) {
        runBlocking {
            createUnit(unitName, this@UnitsViewModel)
        }
    }

    fun delete(unit: Unit) {
        unit.delete()
    }

    /**
     * runBlocking holds the caller's thread until the lookup returns.
     */
    fun findUnitWithName(name: String): Unit? = runBlocking {
        findUnitWithNameBlock(name)
    }
}
