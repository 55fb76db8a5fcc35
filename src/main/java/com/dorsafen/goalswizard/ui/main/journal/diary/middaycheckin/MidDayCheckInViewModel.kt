/*
 * Holds the mid-day check-in questions for a list screen and keeps a filtered copy in dataSource.
 * After initialize is given a lifecycle owner, each query result rebuilds the private data list
 * and refilters it. Changes to the display-options menu also refilter, but they do not query
 * again. Every filter pass also updates atListOneQuestionHidden. Because the methods that take a
 * position index dataSource, positions refer to the filtered list and not to data.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.middaycheckin

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter.ViewType
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.saveFromQuestionAnswer
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import java.util.Date

class MidDayCheckInViewModel(app: Application) : AndroidViewModel(app) {
    val menuManagerMidDay = MenuManager(app, R.menu.display_options_mid_day)

    val hideQuestionsDisplayOptionsLiveData = menuManagerMidDay.menuLiveData

    /**
     * Set once when the view model is created, and compared with each answer's stored date to tell
     * whether it belongs to today.
     */
    val currentDate = Date().toStringFormat("MM/dd/yyyy")

    private val questionAnswerQuery =
        buildQuery(
            "questionAnswer",
            "(type = ? OR type = ?)",
            arrayOf("midday", "midday_manual")
        )

    private val data = mutableListOf<Pair<ViewType, QuestionAnswer>>()
    val dataSource = MediatorLiveData<List<Pair<ViewType, QuestionAnswer>>>()

    val atListOneQuestionHidden = MutableLiveData<Boolean>()

    init {
        // A menu change reuses the current data and does not run the query again.
        dataSource.addSource(hideQuestionsDisplayOptionsLiveData) {
            hideQuestions()
        }
    }

    /**
     * Nothing reaches dataSource until this is called, and each call adds another observer to the
     * query.
     */
    fun initialize(lifecycleOwner: LifecycleOwner) {
        QuestionAnswer.findLive(questionAnswerQuery)
            .observe(lifecycleOwner, Observer {
                buildData(it)
            })
    }

    private fun buildData(questionAnswerList: List<QuestionAnswer>) {
        data.clear()
        // Sorting is by type and then by creation time, so "midday" entries come before
        // "midday_manual" ones.
        questionAnswerList
            .sortedWith(compareBy({ it.type }, { it.createdAt }))
            .forEach {
                // Answers from another day are cleared in memory so that today's form starts
                // empty.
                if (it.date != currentDate) {
                    it.value = ""
                    it.value2 = ""
                    it.value3 = ""
                }

                // The entry with key "50" uses the Answer3 layout, and every other entry uses
                // Answer1.
                val viewType =
                    if (it.key == "50") ViewType.Answer3
                    else ViewType.Answer1

                data.add(Pair(viewType, it))
            }

        hideQuestions()
    }

    // With any display option selected only manual questions are shown, otherwise hidden ones are left out.
    private fun hideQuestions() {
        // If the display group is missing, nothing is posted and dataSource keeps its previous
        // value.
        val item =
            hideQuestionsDisplayOptionsLiveData.value?.find { it.id == R.id.display_options_mid_day_group_display.toLong() }
                ?: return

        val selectedItems = item.items.filter { it.isSelected }.map { it.id }

        // postValue is asynchronous, so dataSource.value may still be old right after this call.
        if (selectedItems.isNotEmpty()) dataSource.postValue(data.filter { it.second.type == "midday_manual" })
        else dataSource.postValue(data.filter { !it.second.hideQuestion })

        atListOneQuestionHidden.postValue(showDisplayHiddenQuestionButton())
    }

    fun showDisplayHiddenQuestionButton(): Boolean {
        val item =
            hideQuestionsDisplayOptionsLiveData.value?.find { it.id == R.id.display_options_mid_day_group_display.toLong() }
                ?: return false

        val selectedItems = item.items.filter { it.isSelected }.map { it.id }

        // This is true if any question is hidden or any display option is selected.
        if (data.any { it.second.hideQuestion }) return true
        else if (selectedItems.isNotEmpty()) return true

        return false
    }

    fun unSelectHideDefaultQuestions() {
        val item =
            hideQuestionsDisplayOptionsLiveData.value?.find { it.id == R.id.display_options_mid_day_group_display.toLong() }
                ?: return

        item.items.forEach {
            if (it.isSelected) menuManagerMidDay.itemClick(it)
        }
    }

    fun save() {
        data
            .forEach {
                // Only changed entries get today's date and are saved, but the diary receives
                // every entry in data, hidden ones included.
                if (it.second.modifiedProperties.isNotEmpty()) {
                    it.second.date = currentDate
                    it.second.save()
                }
            }

        Diary.saveFromQuestionAnswer("Daily Check-In", data.map { it.second })
    }

    /**
     * The position indexes the filtered list, and the result is null before the first post.
     */
    operator fun get(position: Int): Pair<ViewType, QuestionAnswer>? {
        return dataSource.value?.get(position)
    }

    fun hide(position: Int) {
        dataSource.value?.getOrNull(position)?.second?.let {
            // Only "midday" questions can be hidden, though the list is refiltered either way.
            if (it.type == "midday") {
                it.hideQuestion = true
                it.save()
            }
        }

        hideQuestions()
    }

    fun unHideQuestion() {
        data.forEach {
            if (it.second.hideQuestion) {
                it.second.hideQuestion = false
                it.second.save()
            }
        }
        hideQuestions()
    }
}
