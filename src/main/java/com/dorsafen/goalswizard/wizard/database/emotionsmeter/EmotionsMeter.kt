package com.dorsafen.goalswizard.wizard.database.emotionsmeter

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.ModelCompanion

/**
 * A day's mood, six scales from 0 to 10 (5 neutral); date is "MM/dd/yyyy", the same as the
 * messageDate of that day's "My Mood" diary entry.
 */
@Entity(tableName = "emotionsMeter")
class EmotionsMeter : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var date: String? = null
    var happyOrSad: Int = 5
    var focusedOrConfused: Int = 5
    var inspiredOrDiscouraged: Int = 5
    var relaxedOrStressed: Int = 5
    var energeticOrExhausted: Int = 5
    var progressOrStuck: Int = 5

    /** Each scale with the label of its high end, as the diary rows show them. */
    val emotionsMeterAllValueList: List<Pair<String, Int>>
        get() = listOf(
            Pair("Happy", happyOrSad),
            Pair("Focused", focusedOrConfused),
            Pair("Motivated", inspiredOrDiscouraged),
            Pair("Relaxed", relaxedOrStressed),
            Pair("Energetic", energeticOrExhausted),
            Pair("Making Progress", progressOrStuck)
        )

    /** The first half of the scales, for the short diary row. */
    val emotionsMeterHalfValueList: List<Pair<String, Int>>
        get() = emotionsMeterAllValueList.take(3)

    companion object : ModelCompanion<EmotionsMeter>(EmotionsMeter::class)
}
