/*
 * Builds the list of journal notes for the notes screen by merging live data for notes, note
 * types, tags, share objects, files, a search string and two menu states into dataSetLiveData. Any
 * source change runs buildData. It links related records to each note, caps the list for free-plan
 * accounts, then applies the goal-note option, search, sort and tag filters. filter() then applies
 * the selected categories and publishes the result. Note-type and tag emissions first rebuild the
 * category section of the display menu and the tag popup, so those menus follow the database.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class NoteListViewModel(private val app: Application) : AndroidViewModel(app) {

    val menuManager = MenuManager(app, R.menu.notes_option_items)
    val menuTagsManager = MenuManager(app, R.menu.popup_notes_tags)

    private val tagLiveData: LiveData<List<Tag>> = Tag.live
    private val noteTypeLiveData: LiveData<List<NoteType>> = NoteType.live
    /**
     * Working list for one build: buildData narrows and sorts it, and filter() reads it; it is
     * never published directly.
     */
    private var dataSet = listOf<Note>()
    val noteSearchTextLiveData = MutableLiveData<String>()
    private var noteLiveData: LiveData<List<Note>> = Note.live
    val displayOptionsLiveData: MutableLiveData<List<MenuItem>> = menuManager.menuLiveData
    val filterByTagLiveData: MutableLiveData<List<MenuItem>> = menuTagsManager.menuLiveData
    /**
     * Receives values only from filter(), which runs late in buildData.
     */
    val dataSetLiveData = MediatorLiveData<List<Note>>()
    private var fileLiveData: LiveData<List<File>> = File.live
    private val shareObjectLiveData: LiveData<List<ShareObject>> = ShareObject.live
    val isFilteredLiveData = MutableLiveData<Boolean>()
    /**
     * Holds the sort group found in the display options on a build, and is read after the search
     * filter to order the list.
     */
    private lateinit var sortBy: MenuItem

    /**
     * Every source triggers a full rebuild. buildData returns early until its required sources all
     * have values, so early emissions produce nothing.
     */
    init {
        dataSetLiveData.addSource(displayOptionsLiveData) { buildData() }
        dataSetLiveData.addSource(filterByTagLiveData) { buildData() }
        dataSetLiveData.addSource(noteLiveData) { buildData() }
        // The menu is rebuilt before buildData so that filter() reads the new category items.
        dataSetLiveData.addSource(noteTypeLiveData) {
            noteTypeBuildData()
            buildData()
        }
        dataSetLiveData.addSource(tagLiveData) {
            noteTagBuildData()
            buildData()
        }
        dataSetLiveData.addSource(noteSearchTextLiveData) { buildData() }
        dataSetLiveData.addSource(shareObjectLiveData) { buildData() }
        dataSetLiveData.addSource(fileLiveData) { buildData() }
    }

    private fun noteTypeBuildData() {
        noteTypeLiveData.value?.let { noteTypes ->
            // Item with id 100 stands for "all categories"
            val items = mutableListOf(
                MenuItem(
                    id = 100L,
                    identifier = "100",
                    title = app.applicationContext.getString(R.string.all_categories)
                )
            )

            // Note types whose id is Long.MAX_VALUE get no menu entry. isNewItem is true when
            // createdAt is less than 2000 below the current millisecond clock, for example a type
            // created 1500 ms ago.
            noteTypes.filterNot { noteType ->
                noteType.objectId == Long.MAX_VALUE
            }.forEach { noteType ->
                items.add(
                    MenuItem(noteType.objectId,
                        noteType.objectId.toString(),
                        noteType.name.orEmpty(),
                        isNewItem = (System.currentTimeMillis() - noteType.createdAt) < 2000)
                )
            }

            menuManager.addItemsToSection(
                R.id.display_options_journal_notes_group_categories,
                items)

            // Sets the click handler again on each note-type emission.
            menuManager.setItemDidClick {clickedMenu ->
                displayOptionsLiveData.value?.firstOrNull {
                    it.id == R.id.display_options_journal_notes_group_categories.toLong()
                }?.let { currentMenu ->
                    if (clickedMenu.id == 100L) {
                        // Toggling the all-categories item (id 100) copies its new state to every
                        // item in the group, including itself.
                        if (clickedMenu.isSelected) {
                            currentMenu.items?.forEach { item -> item.isSelected = true }
                        } else {
                            currentMenu.items?.forEach { item -> item.isSelected = false }
                        }
                    } else {
                        // "All categories" stays selected only while every other category is selected
                        currentMenu.items?.firstOrNull { item -> item.id == 100L }?.let {
                            // Example: with items All, A and B, where A is selected and B is not,
                            // none() is false, so All is deselected. Selecting B as well makes it
                            // true. A null item list gives true.
                            it.isSelected = currentMenu.items?.none { item ->
                                    item.id != 100L && !item.isSelected
                                } ?: true
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors each tag into the tag-filter popup, using the tag's objectId as both id and
     * identifier.
     */
    private fun noteTagBuildData() {
        val tagList = tagLiveData.value ?: return
        val tags = arrayListOf<MenuItem>()
        tagList.forEach { tag->
            tags.add(MenuItem(
                id = tag.objectId,
                identifier = "${tag.objectId}",
                title = tag.name.orEmpty()))
        }
        menuTagsManager.addItemsToSection(R.id.popup_menu_notes_group_tags_filter, tags, false)
    }

    /**
     * Needs note types, notes, tags, both menus and share objects to be non-null. Search text and
     * files default to empty.
     */
    private fun buildData() {
        val noteTypes = noteTypeLiveData.value ?: return
        val notes = noteLiveData.value ?: return
        val tags = tagLiveData.value ?: return
        val displayOptions = displayOptionsLiveData.value ?: return
        val filterByTags = filterByTagLiveData.value ?: return
        val shareObjects = shareObjectLiveData.value ?: return
        val searchText = noteSearchTextLiveData.value.orEmpty()
        val files = fileLiveData.value.orEmpty()

        // True only when the include-goal-notes item inside the include-other group is selected.
        val includeGoalNotes = displayOptions.firstOrNull {
            it.id == R.id.display_options_journal_notes_include_other.toLong()
        }?.items?.any {
            it.isSelected && it.id.toInt() == R.id.display_options_journal_notes_include_goal_notes
        } == true
        // Notes with a taskId are always dropped. Goal notes (goalId not 0) are kept only when
        // includeGoalNotes is set.
        val filteredNotes = notes.filter { note ->
            if (includeGoalNotes)
                note.taskId == 0L
            else note.taskId == 0L && note.goalId == 0L
        }

        val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
        val freeNotesAmount = numberOfFreeItems(LimitedItemsType.NOTE)
        // For a Free plan, the cap takes the first notes in source order, before search and sort.
        // For example, with 10 free items and 15 notes, the last 5 are never shown.
        val freeTasks = if (plan == Account.Plan.Free && filteredNotes.size > freeNotesAmount) filteredNotes.take(freeNotesAmount).toMutableList() else filteredNotes

        freeTasks.forEach { note ->
            note.noteType = noteTypes.firstOrNull { it.objectId == note.noteTypeId }
            // Destructures the first two components of each ShareObject and keeps those for this
            // note with type "note".
            note.shareObjects = shareObjects.filter { (objectId, objectType) ->
                objectId == note.objectId && objectType == "note"
            }.toMutableList()
            // If a matching tag has a null first component, the !! throws. The catch logs it and
            // leaves that note's tagsDisplayValue unchanged.
            try {
                val fromTags = tags.filter { tag ->
                    note.tagIds.contains(tag.objectId)
                }
                note.tagsDisplayValue = fromTags.map { (name) ->
                    name
                }.joinToString { it!! }
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }

        displayOptions.firstOrNull {
            it.id == R.id.display_options_journal_notes_group_sort.toLong()
        }?.let {
            sortBy = it
        }

        // A blank search keeps every note. Otherwise a note matches if its body contains the text,
        // ignoring case, or else if its date rendered as "MM/d/yyyy" contains it.
        dataSet = freeTasks.filter { note -> val body = note.value; val date = note.date
            when {
                searchText.isBlank() -> {
                    true
                }
                !body.isNullOrEmpty() && body.lowercase(Locale.ROOT).contains(searchText.lowercase(Locale.ROOT)) -> {
                    true
                }
                date.isNullOrEmpty() -> {
                    false
                }
                else -> {
                    val parsedDate = date.toDate()!!
                    val str = parsedDate.toStringFormat("MM/d/yyyy")
                    // Only the rendered date is lowercased here; the search text is compared as
                    // typed.
                    str.lowercase(Locale.ROOT).contains(searchText)
                }
            }
        }


        // Orders by updatedAt, falling back to createdAt. If no sort item is selected, the order
        // is left as it is.
        sortBy.items?.firstOrNull { it.isSelected }?.let { item ->
            when (item.id.toInt()) {
                R.id.display_options_journal_notes_group_sort_item_newest -> {
                    dataSet = dataSet.sortedByDescending { it.updatedAt ?: it.createdAt }.toMutableList()
                }
                R.id.display_options_journal_notes_group_sort_item_oldest -> {
                    dataSet = dataSet.sortedBy { it.updatedAt ?: it.createdAt }.toMutableList()
                }
            }
        }


        // Returns without publishing if the tag popup has no tag group or the group has no items,
        // so observers keep the previous list.
        val currentSelection = filterByTags.firstOrNull {
            it.id == R.id.popup_menu_notes_group_tags_filter.toLong()}?.items?.filter {
            it.isSelected}?.map { it.id } ?: return

        isFilteredLiveData.value = currentSelection.isNotEmpty()

        if (currentSelection.isNotEmpty()) {
            // The double negation keeps notes that carry at least one selected tag. With selection
            // {3, 5}, a note tagged [5, 8] stays and an untagged note goes.
            dataSet = dataSet.filterNot { !it.tagIds.any { tagId -> currentSelection.contains(tagId) } }.toMutableList()
        }
        // Publishes the category-filtered list; buildData does not set dataSetLiveData.value
        // itself.
        filter()

        // Runs after filter() has published, so the audio and image lists are filled on the same
        // Note instances already in dataSetLiveData. Notes dropped by the category filter are
        // filled as well.
        dataSet.forEach { note->
            note.audioList.clear()
            note.imageList.clear()
            // Of the files attached to this note (model type "note"), fileType "audio" goes to
            // audioList and any other type goes to imageList.
            files.forEach { file ->
                when {
                    file.modelType == "note" && file.modelId == note.objectId && file.fileType == "audio" -> {
                        note.audioList.add(file)
                    }
                    file.modelType == "note" && file.modelId == note.objectId && file.fileType != "audio" -> {
                        note.imageList.add(file)
                    }
                }
            }
        }
    }

    /**
     * Keeps notes whose noteTypeId equals the id of a selected category item. With nothing
     * selected the published list is empty. If the category group is missing, nothing is
     * published.
     */
    private fun filter() {
        displayOptionsLiveData.value?.find { item ->
            item.id == R.id.display_options_journal_notes_group_categories.toLong()
        }?.let {
            val ids = it.items?.filterNot { item ->
                !item.isSelected
            }?.map { item ->
                item.id.toLong()
            }.orEmpty()
            dataSetLiveData.value = dataSet.filterNot { note ->
                !ids.any {noteTypeId -> noteTypeId == note.noteTypeId}
            }
        }
    }

    /**
     * Deselects every tag, saves and reloads the popup state through menuTagsManager, then
     * rebuilds the list. It does nothing if the tag group is missing.
     */
    fun clearAllFilters() {
        filterByTagLiveData.value?.find {
            it.id == R.id.popup_menu_notes_group_tags_filter.toLong()}?.let { currentMenu ->
            currentMenu.items?.onEach { item ->
                item.isSelected = false
            }
            menuTagsManager.saveCurrentState(currentMenu)
            menuTagsManager.reloadData()
            buildData()
        }
    }

    /**
     * Runs on the main dispatcher in GlobalScope, so the job is not cancelled when this ViewModel
     * is cleared.
     */
    fun delete(note: Note): Job = GlobalScope.launch(Dispatchers.Main) { note.deleteNoteInternal() }

    /**
     * Converts the note and saves the result.
     */
    fun convertNoteToTask(note: Note) {
        note.convertToActivity().save()
    }

    /**
     * Sets the current value again so that observers are notified once more without a change.
     */
    fun reSendIsFiltered() {
        isFilteredLiveData.value = isFilteredLiveData.value
    }
}
