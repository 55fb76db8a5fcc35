package com.dorsafen.goalswizard.wizard.database.newlifechart

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.ModelCompanion

/**
 * A day's life chart: a score for each area of life (areas and values in the same order); date is
 * "MM/dd/yyyy", the same as the messageDate of that day's "My Life Chart" diary entry.
 */
@Entity(tableName = "newLifeChart")
class NewLifeChart : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var date: String? = null
    var areas: List<String> = emptyList()
    var values: List<Int> = emptyList()

    /** Each area with its score. */
    val lifeChartAllValueList: List<Pair<String, Int>>
        get() = areas.zip(values)

    /** The first half of the areas, for the short diary row. */
    val lifeChartHalfValueList: List<Pair<String, Int>>
        get() = lifeChartAllValueList.let { it.take((it.size + 1) / 2) }

    companion object : ModelCompanion<NewLifeChart>(NewLifeChart::class)
}
