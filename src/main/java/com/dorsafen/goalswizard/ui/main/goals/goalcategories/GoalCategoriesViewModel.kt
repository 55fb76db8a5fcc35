package com.dorsafen.goalswizard.ui.main.goals.goalcategories

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import kotlinx.coroutines.runBlocking

/**
 * The built-in goal categories the categories screen offers, found by their strId. A built-in
 * category not stored yet is stored on first use (isDefault), named after its strId.
 */
class GoalCategoriesViewModel(app: Application) : AndroidViewModel(app) {

    val otherGoalType: GoalType?
        get() = getGoalType("other")

    fun getGoalType(strId: String): GoalType? = runBlocking {
        GoalType.get().await().firstOrNull { it.strId == strId }
            ?: GoalType(strId, strId.split("_").joinToString(" ").replaceFirstChar { it.uppercase() }).apply {
                isDefault = true
                objectId = save().await()
            }
    }
}
