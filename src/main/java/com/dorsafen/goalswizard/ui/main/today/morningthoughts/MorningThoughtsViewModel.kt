/*
 * Backs the morning-thoughts screen with two lists: sections of today's morning notes grouped by
 * note type plus a To-Do's section of today's morning tasks, and the current account's morning
 * question answers. Sections are kept in full in sectionsDataSet and posted to
 * sectionsDataSetLiveData only after filter() keeps the categories selected in the display-options
 * menu. Answers are kept in questionAnswer and posted to dataSetLiveData through hideQuestions().
 * The sections can only be built after the note types arrive from the live query set up in init.
 * Editing calls save, prune and add blank placeholder items, then re-filter.
 */
package com.dorsafen.goalswizard.ui.main.today.morningthoughts

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.saveFromQuestionAnswer
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Date

class MorningThoughtsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Stays null until the live note-type query first emits; buildDataSet returns early while it
     * is null.
     */
    internal var noteTypeDataSet: List<NoteType>? = null
    private var notesDataSet: List<Note>? = null
    private var taskDataSet: List<Task>? = null
    private val account = Account.currentAccount()
    /**
     * Keeps note types whose strId is neither "note" nor "concern", including those with no strId.
     */
    internal val noteTypeQuery = buildQuery(
        "noteType",
        "(strId != ? AND strId != ?) OR strId IS NULL ",
        arrayOf("note", "concern")
    )
    /**
     * Only morning notes dated today, in the same MM/dd/yyyy form that getPlaceholderNote writes.
     */
    private val noteQuery = buildQuery(
        "note",
        "isMorning AND date = ?",
        arrayOf(toStringFormat(Date(), "MM/dd/yyyy"))
    )
    /**
     * The current account's answers of both the standard and the manual morning type.
     */
    private val questionAnswerQuery = buildQuery(
        "questionAnswer",
        "accountId = ? AND (type = ? OR type = ?)",
        arrayOf(
            account!!.objectId,
            "morning_thoughts",
            "morning_thoughts_manual"
        )
    )
    val menuManager = MenuManager(
        app,
        R.menu.display_options_morning_thoughts
    )
    val displayOptionsDataSet: MutableLiveData<List<MenuItem>> = menuManager.menuLiveData
    /**
     * Receives only the filtered subset of sectionsDataSet, never the full list.
     */
    val sectionsDataSetLiveData = MediatorLiveData<List<Section>>()
    private val sectionsDataSet = mutableListOf<Section>()

    val dataSetLiveData = MediatorLiveData<List<QuestionAnswer>>()
    val questionAnswer = mutableListOf<QuestionAnswer>()
    val atListOneQuestionHidden = MutableLiveData<Boolean>()

    /**
     * Fixed when the view model is created; buildData compares each answer's date against it.
     */
    private val currentDate =
        toStringFormat(Date(), "MM/dd/yyyy")

    init {
        // The note-type source puts its types into the categories menu group and then builds the
        // sections. Any change to the display options rebuilds the sections and re-posts the
        // visible answers.
        GlobalScope.launch(Dispatchers.Main) {
            val noteTypeDataSet = NoteType.findLive(noteTypeQuery)
            sectionsDataSetLiveData.addSource(noteTypeDataSet) {
                this@MorningThoughtsViewModel.noteTypeDataSet =
                    noteTypeDataSet.value?.sortedWith(initialNoteTypeComparator())
                this@MorningThoughtsViewModel.noteTypeDataSet?.let {
                    val menuItems = MenuItem.parse(it)
                    menuManager.addItemsToSection(
                        R.id.display_options_morning_thoughts_group_display_categories,
                        menuItems
                    )
                    initialize()
                }
            }
            sectionsDataSetLiveData.addSource(displayOptionsDataSet) {
                initialize()
                hideQuestions()
            }
            dataSetLiveData.addSource(displayOptionsDataSet) {
                hideQuestions()
            }
        }
    }

    /**
     * runBlocking holds the calling thread until notes and tasks have loaded. Both fetches are
     * started before either is awaited, so they run at the same time.
     */
    internal fun initialize() {
        runBlocking {
            val notesDataSet = Note.find(noteQuery)
            val allTaskDataSet = Task.get()
            this@MorningThoughtsViewModel.notesDataSet = notesDataSet.await()
            // Keeps only today's one-off morning tasks that are not completed, matching the fields
            // getPlaceholderTask sets.
            val taskDataSet = allTaskDataSet.await().filter {
                it.date == removeTime(Date()) &&
                        !it.isRecurring &&
                        it.status != "Completed" &&
                        it.type == "morning"
            }

            this@MorningThoughtsViewModel.taskDataSet = taskDataSet
            this@MorningThoughtsViewModel.taskDataSet =
                Task.filterNotShowTemplate(this@MorningThoughtsViewModel.taskDataSet ?: return@runBlocking)
            buildDataSet()
        }
    }

    /**
     * Loads the answers, then posts the visible subset via buildData; the returned Job lets the
     * caller wait for this to finish.
     */
    fun questionInit(): Job {
        return GlobalScope.launch (Dispatchers.Main) {
            val questionAnswers = QuestionAnswer.find(questionAnswerQuery).await()
            buildData(questionAnswers)
        }
    }

    /**
     * An answer dated other than currentDate keeps its question but has its three value fields
     * blanked. For example, a value "x" saved on an earlier day shows as "" today. Answers stamped
     * by save() today keep their values.
     */
    private fun buildData(questionAnswers: List<QuestionAnswer>) {
        questionAnswer.clear()
        questionAnswers.forEach {
            if(it.date != this.currentDate){
                it.value = ""
                it.value2 = ""
                it.value3 = ""
            }
            questionAnswer.add(it)
        }
        hideQuestions()
    }

    /**
     * Section order: default note types first, then the To-Do's section with id Long.MAX_VALUE,
     * then non-default note types.
     */
    private fun buildDataSet() {
        val noteTypeDataSet = this.noteTypeDataSet ?: return
        val notesDataSet = this.notesDataSet ?: return
        val taskDataSet = this.taskDataSet ?: return

        sectionsDataSet.clear()

        setNotesWithSections(noteTypeDataSet, notesDataSet, sectionsDataSet, true)

        //Add Task Section
        val taskSection = Section(Long.MAX_VALUE, "To-Do's")
        taskSection.items.addAll(taskDataSet)
        sectionsDataSet.add(taskSection)
        // Note types with objectId Long.MAX_VALUE are skipped inside setNotesWithSections, so no
        // note section can take the To-Do's section id.
        setNotesWithSections(noteTypeDataSet, notesDataSet, sectionsDataSet, false)
        filter()
    }

    /**
     * Selecting any display option shows only answers whose type is
     * "morning_thoughts_manual". Otherwise every answer not marked hidden is shown. postValue lets
     * this run off the main thread.
     */
    internal fun hideQuestions(){
        val menuItems = displayOptionsDataSet.value ?: return
        val displayGroup =
            menuItems.firstOrNull { it.id.toInt() == R.id.display_options_morning_thoughts_group_display }
                ?: return
        val question = displayGroup.items.filter {
            it.isSelected
        }.map {
            it.id
        }
        if(!question.isNullOrEmpty())
            dataSetLiveData.postValue(questionAnswer.filter {
                it.type == "morning_thoughts_manual"
            })
            else
        dataSetLiveData.postValue(questionAnswer.filter {
            !it.hideQuestion
        })
        atListOneQuestionHidden.postValue(showDisplayHiddenQuestionButton())
    }

    /**
     * True if any answer is hidden or any option in the display group is selected. False when the
     * menu or the group is missing.
     */
    fun showDisplayHiddenQuestionButton() : Boolean{
        val menuItems = displayOptionsDataSet.value ?: return false
        val displayGroup =
            menuItems.firstOrNull { it.id.toInt() == R.id.display_options_morning_thoughts_group_display }
                ?: return false
        val question = displayGroup.items.filter {
            it.isSelected
        }.map {
            it.id
        }
        if(questionAnswer.any {it.hideQuestion})
            return true
        return !question.isNullOrEmpty()
    }

    /**
     * Passes every selected display-group item to menuManager.itemClick.
     */
    fun unSelectHideDefaultQuestions(){
        val menuItems = displayOptionsDataSet.value ?: return
        val displayGroup =
            menuItems.firstOrNull { it.id.toInt() == R.id.display_options_morning_thoughts_group_display }
                ?: return
        displayGroup.items.forEach {
            if(it.isSelected)
                menuManager.itemClick(it)
        }
    }

    /**
     * Each matching note type gets its own section, titled with nameForMorningThoughts and holding
     * its notes sorted by createdAt. Each note gets a back-reference to its type, and the type's
     * notes list is replaced. A note whose noteTypeId matches none of the filtered types is left
     * out.
     */
    private fun setNotesWithSections(
        noteTypeDataSet: List<NoteType>,
        notesDataSet: List<Note>,
        sectionsDataSet: MutableList<Section>,
        isDefault: Boolean
    ) {
        val noteTypes = noteTypeDataSet.filter {
            it.isDefault == isDefault && it.objectId != Long.MAX_VALUE
        }.sortedWith(sectionNoteTypeComparator())
        noteTypes.forEach { noteType ->
            val categoryNotes = notesDataSet.filter {
                it.noteTypeId == noteType.objectId
            }.sortedWith(sectionNoteComparator())
            categoryNotes.forEach {
                it.noteType = noteType
            }
            noteType.notes.clear()
            noteType.notes.addAll(categoryNotes)
            val section = Section(noteType.objectId, noteType.nameForMorningThoughts)
            section.items.clear()
            section.items.addAll(noteType.notes)
            sectionsDataSet.add(section)
        }
    }

    /**
     * Keeps only sections whose id matches a selected item in the categories group. For selected
     * ids [5, 9] and sections 5, Long.MAX_VALUE, 7 and 9, only 5 and 9 are posted. The To-Do's
     * section needs a selected item with id Long.MAX_VALUE.
     */
    fun filter() {
        val menuItems = displayOptionsDataSet.value ?: return
        val displayGroup =
            menuItems.firstOrNull { it.id.toInt() == R.id.display_options_morning_thoughts_group_display_categories }
                ?: return
        val selectedIds = displayGroup.items.filter {
            it.isSelected
        }.map {
            it.id
        }
        val ds = sectionsDataSet.filter {
            selectedIds.contains(it.id)
        }
        sectionsDataSetLiveData.postValue(ds)
    }

    /**
     * All sections are first saved and pruned, so an earlier blank placeholder is dropped before a
     * new one is appended.
     */
    fun onSectionClick(sectionId: Long) {
        updateAllList()
        val section =
            sectionsDataSet.firstOrNull { it.id == sectionId } ?: return

        // The To-Do's section gets a new task. Any other section gets a note of that section's
        // type, or nothing if the type is not found.
        val placeHolder = if (sectionId == Long.MAX_VALUE) {
            getPlaceholderTask()
        } else {
            getPlaceholderNote(sectionId)
        }

        placeHolder?.let {
            section.items.add(it)
        }
        filter()
    }

    /**
     * Items in the Long.MAX_VALUE section are treated as tasks and all others as notes. Items with
     * a null, empty or whitespace-only text are removed, and they are deleted from storage only
     * when objectId is above zero. Every other item is saved.
     */
    private fun updateAllList(){
        sectionsDataSet.forEach {
            val sectionId = it.id
            val list = it.items
            // Iterate over a copy, items are removed from the section while looping
            for(x in list.map { item -> item as DataModel }) {
                if(sectionId == Long.MAX_VALUE){
                    val task = x as Task
                    if (task.name.isNullOrEmpty() || task.name.isNullOrBlank()) {
                        list.remove(x)
                        if (x.objectId > 0L) {
                            task.delete()
                        }
                        continue
                    }
                    task.save()
                } else {
                    val note = x as Note
                    if (note.value.isNullOrEmpty() || note.value.isNullOrBlank()) {
                        list.remove(x)
                        if (x.objectId > 0L) {
                            x.delete()
                        }
                        continue
                    }
                    note.save()
                }
            }
        }
        filter()
    }

    /**
     * Applies the same keep-or-remove rule as updateAllList to one item, found by section id and
     * then by objectId.
     */
    fun onItemFocusChange(
        sectionId: Long, itemId: Long
    ) {
        val section =
            sectionsDataSet.firstOrNull { it.id == sectionId } ?: return
        val item = section.items.map { it as DataModel }.firstOrNull { it.objectId == itemId } ?: return

        if (section.id == Long.MAX_VALUE) {
            val task = item as Task
            if (task.name.isNullOrEmpty() || task.name.isNullOrBlank()) {
                section.items.remove(item)
                if (item.objectId > 0L) {
                    task.delete()
                }
            } else {
                task.save()
            }
        } else {
            val note = item as Note
            if (note.value.isNullOrEmpty() || note.value.isNullOrBlank()) {
                section.items.remove(item)
                if (item.objectId > 0L) {
                    item.delete()
                }
            } else {
                note.save()
            }
        }
        filter()
    }


    /**
     * A blank item does nothing. A non-blank one is saved, and then onSectionClick saves the rest
     * and appends a fresh placeholder.
     */
    fun onItemAddClickListener(
        sectionId: Long, itemId: Long
    ) {
        val section =
            sectionsDataSet.firstOrNull { it.id == sectionId } ?: return
        val item = section.items.map { it as DataModel }.firstOrNull { it.objectId == itemId } ?: return

        if (section.id == Long.MAX_VALUE) {
            val task = item as Task
            if (task.name.isNullOrEmpty() || task.name.isNullOrBlank()) {
                return
            }
            task.save()
            onSectionClick(section.id)
        } else {
            val note = item as Note
            if (note.value.isNullOrEmpty() || note.value.isNullOrBlank()) {
                return
            }
            note.save()
            onSectionClick(section.id)
        }
    }

    /**
     * Scans every section, and if more than one item matches the id, the last one wins.
     */
    fun onRemoveClick(
        itemId: Long
    ) {
        var sectionToRemove: Section? = null
        var itemToRemove: DataModel? = null
        sectionsDataSet.forEach {  section ->
            section.items.forEach { item ->
                val i = item as DataModel
                if (i.objectId == itemId) {
                    sectionToRemove = section
                    itemToRemove = i
                }
            }
        }
         if(sectionToRemove != null){
             if(itemToRemove != null) {
                 sectionToRemove!!.items.remove(itemToRemove!!)
                 // filter() runs only after the delete finishes. If delete() returns null,
                 // filter() is not called and the posted sections are left as they were.
                 itemToRemove!!.delete()?.invokeOnCompletion {
                    filter()
                }
             }
         }
    }

    /**
     * Returns null when the note types are not loaded or the id matches none. The unsaved note is
     * set to morning and today's date, so once saved it matches noteQuery.
     */
    private fun getPlaceholderNote(noteTypeId: Long): Note? {
        val notesCategoryDataSet = noteTypeDataSet ?: return null
        val noteType = notesCategoryDataSet.firstOrNull { it.objectId == noteTypeId } ?: return null
        val objectId = noteType.objectId
        val date = toStringFormat(Date(), "MM/dd/yyyy")
        val note = Note(date = date, isMorning = true, noteTypeId = objectId)
        note.noteType = noteType
        return note
    }

    private fun getPlaceholderTask(): Task {
        val date = removeTime(Date())
        return Task(date = date, type = "morning")
    }

    /**
     * Only the answers in dataSetLiveData are stamped with today's date and saved, not hidden
     * ones. The same list is then written to the diary under "Morning Thoughts".
     */
    fun save(){
        val questionAnswers = dataSetLiveData.value
        if(questionAnswers != null) {
            questionAnswers.forEach {
                it.date =
                    toStringFormat(Date(), "MM/dd/yyyy")
                it.save()
            }
            Diary.saveFromQuestionAnswer("Morning Thoughts", questionAnswers)
        }
    }

    /**
     * The position indexes the visible list, not questionAnswer. The item is neither removed from
     * questionAnswer nor is the list re-posted.
     */
    fun delete(position: Int){
        dataSetLiveData.value?.getOrNull(position)?.delete()
    }

    fun get(position: Int) : QuestionAnswer?{
        return dataSetLiveData.value?.getOrNull(position)
    }

    /**
     * Only "morning_thoughts" answers can be hidden; manual answers are left unchanged. The list
     * is re-posted either way.
     */
    fun hide(position: Int){
        val item = dataSetLiveData.value?.getOrNull(position)
        if(item?.type == "morning_thoughts"){
            item.hideQuestion = true
            item.save()
        }
        hideQuestions()
    }

    /**
     * Saves only the answers whose flag actually changes.
     */
    fun unHideQuestion() {
        questionAnswer.forEach {
            if(it.hideQuestion){
                it.hideQuestion = false
                it.save()
            }
        }
        hideQuestions()
    }

    /** Note types in the order they were created. */
    private fun initialNoteTypeComparator(): Comparator<NoteType> = compareBy { it.objectId }

    /** Sections follow their note types' creation order. */
    private fun sectionNoteTypeComparator(): Comparator<NoteType> = compareBy { it.objectId }

    /** A section's notes in the order they were written. */
    private fun sectionNoteComparator(): Comparator<Note> = compareBy<Note> { it.createdAt }.thenBy { it.objectId }
}
