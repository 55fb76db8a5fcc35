package com.dorsafen.goalswizard.ui.main.habits

import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.TaskType

/** The habit categories (task types) the category screen lists. */
class HabitCategoriesViewModel : ViewModel() {

    private var categories: List<TaskType> = emptyList()

    /** The stored categories, in stored order; kept for chooseCategoryAt. */
    suspend fun getDataSet(): List<TaskType> {
        categories = TaskType.get().await()
        return categories
    }

    /** The task type id of the category at position of the last data set. */
    fun chooseCategoryAt(position: Int): Long = categories[position].objectId
}
