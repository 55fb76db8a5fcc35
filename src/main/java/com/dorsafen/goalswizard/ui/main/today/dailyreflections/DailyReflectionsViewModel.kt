/*
 * Backs the daily reflection list. It loads the day's default questions together with manually
 * added ones, filters them through a display-options menu, and saves answers stamped with the
 * reflection date. initialize must run first: it fixes the calendar and date, then observes the
 * query. Each database emission rebuilds the shared data list and reposts the filtered
 * dataSetLiveData, and menu changes re-filter through the mediator source. get, delete, save and
 * hide work on the filtered list, not on data.
 */
package com.dorsafen.goalswizard.ui.main.today.dailyreflections

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.extensions.addHours
import com.dorsafen.goalswizard.ui.saveFromQuestionAnswer
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar

class DailyReflectionsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Filtered list on display; positions given to get, delete and hide index this list.
     */
    var dataSetLiveData = MediatorLiveData<List<QuestionAnswer>>()

    private var calendar: Calendar? = null

    private var currentDate: String? = null

    private var isYesterdayReflection = false

    /**
     * Unfiltered result of the latest query emission, cleared and refilled in place by buildData.
     */
    private val data = mutableListOf<QuestionAnswer>()

    val menuManagerDailyRef = MenuManager(app, R.menu.display_options_daily_ref)

    val hideQuestionsDisplayOptionsLiveData: MutableLiveData<List<MenuItem>> =
        menuManagerDailyRef.menuLiveData

    val atListOneQuestionHidden = MutableLiveData<Boolean>()

    init {
        // A change to the menu items re-runs the filter on the current data, so toggling an option
        // needs no new query.
        dataSetLiveData.addSource(hideQuestionsDisplayOptionsLiveData) { hideQuestions() }
    }

    fun initialize(lifecycleOwner: LifecycleOwner, isYesterday: Boolean) {
        calendar = Calendar.getInstance()
        isYesterdayReflection = isYesterday
        // For yesterday's reflection the day is moved back before both the date string and the
        // weekday-based type are derived.
        if (isYesterdayReflection) calendar?.add(Calendar.DATE, -1)

        // currentDate is the key buildData compares stored dates against and the date save writes
        // onto changed answers.
        currentDate = calendar?.time
            ?.addHours(-4)?.toStringFormat("MM/dd/yyyy")

        val query =
            buildQuery(
                "questionAnswer",
                "(type = ? OR type = ?)",
                arrayOf(getReflectionType(), "reflections_manual")
            )
        // Every emission for the lifecycle owner replaces data and re-filters it.
        QuestionAnswer.findLive(query).observe(lifecycleOwner) { buildData(it) }
    }

    private fun buildData(questionAnswers: List<QuestionAnswer>) {
        data.clear()
        for (questionAnswer in questionAnswers) {
            // Stored answers from any other date are blanked, so earlier answers never appear as
            // this day's. Blanking marks them modified, so the next save stores them empty under
            // this day's date.
            if (questionAnswer.date != currentDate) {
                questionAnswer.value = ""
                questionAnswer.value2 = ""
                questionAnswer.value3 = ""
            }
            data.add(questionAnswer)
        }
        hideQuestions()
    }

    /**
     * The group lookup comes first, so this returns false while the menu or its display group is
     * missing, even if some question is hidden.
     */
    fun showDisplayHiddenQuestionButton(): Boolean {
        val hideQuestionsOptions =
            hideQuestionsDisplayOptionsLiveData.value ?: return false

        val hideOptionsGroup =
            hideQuestionsOptions.find { it.id.toInt() == R.id.display_options_daily_ref_group_display }

        val selectedHideOptions = hideOptionsGroup?.items?.filter { it.isSelected }?.map { it.id }
            ?: return false

        if (data.any { it.hideQuestion }) return true

        return selectedHideOptions.isNotEmpty()
    }

    fun unSelectHideDefaultQuestions() {
        val hideQuestionsOptions =
            hideQuestionsDisplayOptionsLiveData.value ?: return

        val hideOptionsGroup =
            hideQuestionsOptions.find { it.id.toInt() == R.id.display_options_daily_ref_group_display }

        hideOptionsGroup?.items?.forEach {
            // Only items currently selected are clicked, one click each.
            if (it.isSelected) menuManagerDailyRef.itemClick(it)
        }
    }

    private fun hideQuestions() {
        val hideQuestionsOptions =
            hideQuestionsDisplayOptionsLiveData.value ?: return

        val hideOptionsGroup =
            hideQuestionsOptions.find { it.id.toInt() == R.id.display_options_daily_ref_group_display }

        val selectedHideOptions =
            hideOptionsGroup?.items?.filter { it.isSelected }?.map { it.id } ?: return

        // With any display option selected, only manual questions are shown; otherwise default
        // questions flagged hidden are dropped.
        if (selectedHideOptions.isNotEmpty()) {
            // postValue delivers later, so dataSetLiveData.value can still hold the previous list
            // right after this call.
            dataSetLiveData.postValue(data.filter { it.type == "reflections_manual" })
        } else {
            dataSetLiveData.postValue(data.filter { it.hideQuestion.not() })
        }

        atListOneQuestionHidden.postValue(
            showDisplayHiddenQuestionButton()
        )
    }

    fun save() {
        val list = dataSetLiveData.value
        list?.let {
            for (questionAnswer in it) {
                // Only changed entries are written and re-dated, but the diary is built from the
                // whole shown list.
                if (questionAnswer.modifiedProperties.isNotEmpty()) {
                    questionAnswer.apply {
                        date = currentDate
                    }.save()
                }
            }
            Diary.saveFromQuestionAnswer("Reflections", list)
        }
    }

    fun delete(position: Int) {
        dataSetLiveData.value?.getOrNull(position)?.delete()
    }

    // The default question set depends on the day of the week.
    private fun getReflectionType() =
        when (calendar?.get(Calendar.DAY_OF_WEEK)) {
            // DAY_OF_WEEK counts Sunday as 1, so Monday and Thursday map here, Tuesday and Friday
            // to reflections_3, Wednesday to reflections_2, Saturday to reflections_4, and Sunday
            // or an unset calendar to reflections_5.
            2, 5 -> "reflections_1"
            3, 6 -> "reflections_3"
            4 -> "reflections_2"
            7 -> "reflections_4"
            else -> "reflections_5"
        }

    fun get(position: Int): QuestionAnswer? =
        dataSetLiveData.value?.getOrNull(position)

    fun hide(position: Int) {
        dataSetLiveData.value?.getOrNull(position)?.apply {
            // Manual questions cannot be hidden; the list is re-filtered either way.
            if (type == "reflections_1" ||
                type == "reflections_2" ||
                type == "reflections_3" ||
                type == "reflections_4" ||
                type == "reflections_5"
            ) {
                hideQuestion = true
                save()
            }
        }
        hideQuestions()
    }

    fun unHideQuestion() {
        // Walks the unfiltered data, so questions hidden from the current view are restored too.
        data.forEach {
            if (it.hideQuestion) {
                it.hideQuestion = false
                it.save()
            }
        }
        hideQuestions()
    }
}
