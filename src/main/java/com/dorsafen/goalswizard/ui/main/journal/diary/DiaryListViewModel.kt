/*
 * Combines diary entries with their files, share objects, mood and life-chart records, tag names,
 * display options, a tag-filter menu and search text into a map of diary entries keyed by message
 * date, exposed as dataSetLiveData. Every source is added to that MediatorLiveData, and any change
 * reruns buildData, which posts nothing until all sources hold a value. buildData filters,
 * enriches, searches, sorts and groups the entries, then starts a background pass that deletes
 * recorded audio files no longer referenced. setTaskId switches from the full list to one task's
 * entries with its own menu.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.main.more.sharingdashboard.CollaborationManager
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.main.voicerecord.util.FileDirectory
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale

class DiaryListViewModel(app: Application) : AndroidViewModel(app) {
    private val app = app

    /**
     * Filled only by initializeDiary; buildData works on a local variable of the same name, not on
     * this field.
     */
    private lateinit var diary: List<Diary>
    /**
     * Zero means the full list driven by display options; a positive value keeps only entries with
     * this taskId.
     */
    private var diaryTaskId: Long = 0

    /**
     * Holds the last sort group found in the display options; it keeps the earlier group if a
     * later options list lacks one, and must have been set once before buildData reads its items.
     */
    private lateinit var sortBy: MenuItem

    /**
     * A var because setTaskId replaces it with the single-object menu, together with
     * displayOptionsLiveData.
     */
    var menuManager = MenuManager(app, R.menu.diary_option_items)
    val diarySearchTextLiveData = MutableLiveData<String>()

    val menuDiaryTagsManager = MenuManager(app,R.menu.popup_diary_tags)
    val filterByTagDiaryLiveData = menuDiaryTagsManager.menuLiveData
    var displayOptionsLiveData = menuManager.menuLiveData

    private val diaryLiveData = Diary.live
    val dataSetLiveData = MediatorLiveData<Map<String, List<Diary>>>()
    private val fileLiveData = File.live
    private val shareObjectLiveData = ShareObject.live
    private var emotionsMeterLiveData =  EmotionsMeter.live
    private var newLifeChartLiveData = NewLifeChart.live
    private val tagLiveData = Tag.live

    val diaryImage : MutableLiveData<File> = MutableLiveData()
    val isFilteredLiveData = MutableLiveData<Boolean>()

    /**
     * Local audio paths that buildData finds on journal files with no remote url; they must
     * survive the cleanup in removeLocalFiles.
     */
    private val  localAudioFileUrlList = mutableListOf<String>()

    init {
        dataSetLiveData.addSource(displayOptionsLiveData) {
            buildData()
        }
        // Nothing has been added to the mediator yet, so this removal does nothing here.
        dataSetLiveData.removeSource(filterByTagDiaryLiveData)
        dataSetLiveData.addSource(filterByTagDiaryLiveData) {
            buildData()
        }

        dataSetLiveData.addSource(diaryLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(diarySearchTextLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(shareObjectLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(emotionsMeterLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(newLifeChartLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(fileLiveData) {
            buildData()
        }
        // The tag menu is rebuilt before buildData so the filter menu lists the current tags.
        dataSetLiveData.addSource(tagLiveData) {
            diaryTagBuildData()
            buildData()
        }

    }

    /**
     * The old menu source is removed before the new one is added, so the mediator stops reacting
     * to the list menu; buildData is then called directly so the task filter applies at once.
     */
    fun setTaskId(taskId: Long) {
        diaryTaskId = taskId

        if (diaryTaskId > 0) {
            dataSetLiveData.removeSource(displayOptionsLiveData)
            menuManager = MenuManager(app, R.menu.diary_option_items_single_object)
            displayOptionsLiveData = menuManager.menuLiveData
            dataSetLiveData.addSource(displayOptionsLiveData) {
                buildData()
            }
        }
        buildData()
    }

    fun buildData() {
        // Each early return means no value is posted until every source has delivered at least
        // once.
        var diary = diaryLiveData.value ?: return
        val shareObjects = shareObjectLiveData.value ?: return
        val displayOptions = displayOptionsLiveData.value ?: return
        // A missing search text becomes empty, which the search step treats as matching every
        // entry.
        val searchText = (diarySearchTextLiveData.value ?: "").lowercase(Locale.ROOT)
        val emotionsMeters = emotionsMeterLiveData.value ?: return
        val newLifeCharts = newLifeChartLiveData.value ?: return
        val files = fileLiveData.value ?: return
        val tags = tagLiveData.value ?: return
        val tagGroup = filterByTagDiaryLiveData.value ?: return

        localAudioFileUrlList.clear()

        val groupVisibilityOptions = displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_journal_diary_include_other
        }

        var showLifeGoals = false
        var showLifeActivities = false

        if (groupVisibilityOptions != null) {
            for (item in groupVisibilityOptions.items) {
                if (item.isSelected) {
                    when (item.id.toInt()) {
                        R.id.display_options_journal_diary_include_goal_diaries -> showLifeGoals = true
                        R.id.display_options_journal_diary_include_activity_diaries -> showLifeActivities = true
                    }
                }
            }
        }

        // In list mode, an entry with goalId 5 is dropped unless goal diaries are selected, and
        // one with a non-zero taskId is dropped unless activity diaries are selected.
        if(diaryTaskId == 0L) {
            diary = diary.filterNot { it -> (!showLifeGoals && it.goalId != 0L)
                    || (!showLifeActivities && it.taskId != 0L)}
        } else {
            diary = diary.filter { it.taskId == diaryTaskId}
        }

        val account = Account.currentAccount()
        // Uses the current account's plan, falling back to the account manager's authorized plan
        // when there is no account.
        val freeUserPlan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        val freeItemsCount = numberOfFreeItems(LimitedItemsType.DIARY)
        // The limit is applied before tag and search filtering, so with a limit of 3 and 10
        // entries only the first 3 are kept and later filters search within those.
        if (freeUserPlan == Account.Plan.Free && diary.size > freeItemsCount) {
            diary = diary.take(freeItemsCount).toMutableList()
        }

        if(diaryTaskId == 0L) diary = filterByTag(tagGroup, diary)

        // The lists are cleared on every rebuild so repeated runs do not add the same files again;
        // a file whose conversion throws is skipped while the loop continues.
        diary.forEach {
            it.image.clear()
            it.imageFile.clear()
            it.audioList.clear()
            for (file in files) {
                if (file.modelType == "journal") {
                    if (file.modelId == it.objectId) {
                        try {
                            if (file.fileType != "audio") {
                                it.image.add(file.toBitmap())
                                it.imageFile.add(file)
                            } else {
                                it.audioList.add(file)

                                // Audio with no remote url but a local path is recorded so the
                                // cleanup keeps that file.
                                if(file.url.isNullOrEmpty()) {
                                    if(!file.localAudioFileUrl.isNullOrEmpty()) localAudioFileUrlList.add(file.localAudioFileUrl!!)
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }

        diary.forEach {
            it.shareObjects = shareObjects.filter { shareObject ->
                shareObject.modelType == "journal" && shareObject.modelId == it.objectId
            }.toMutableList()
        }

        diary.forEach {

            // Matching is by date string; if several records share a date the last one wins, and
            // an entry whose subject differs gets null. With no record on its date the field keeps
            // its earlier value.
            for (emotionsMeter in emotionsMeters) {
                if(emotionsMeter.date == it.messageDate) {
                    if(it.messageSubject == "My Mood") {
                        it.emotionsMeter = emotionsMeter
                    } else {
                        it.emotionsMeter = null
                    }
                }
            }

            for (newLifeChart in newLifeCharts) {
                if(newLifeChart.date == it.messageDate) {
                    if(it.messageSubject == "My Life Chart") {
                        it.newLifeChart = newLifeChart
                    } else {
                        it.newLifeChart = null
                    }
                }
            }
        }

        diary.forEach {
            try {
                // Names are joined with the default ", " separator; a tag with a null name throws
                // on !!, which is caught, leaving tagsDisplayValue as it was.
                val assignedTags = tags.filter { tag -> it.tagIds.contains(tag.objectId) }.map { tag -> tag.name }.joinToString { name -> name!! }
                it.tagsDisplayValue = assignedTags
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Blank text matches everything. Body, subject and the formatted date are lowercased, and
        // searchText is lowercased too, so matching ignores case.
        diary = diary.filter { item ->
            if(searchText.isEmpty() || searchText.isBlank()) {
                true
            } else if(!item.messageBody.isNullOrEmpty() && item.messageBody!!.lowercase(Locale.ROOT).contains(searchText)){
                true
            }  else if(!item.messageSubject.isNullOrEmpty() && item.messageSubject!!.lowercase(Locale.ROOT).contains(searchText)){
                true
            } else if(!item.messageDate.isNullOrEmpty()) {
                // When body and subject do not match, the date is formatted with the pattern "MMM
                // d, yyyy" and lowercased, so a month abbreviation or year in the search text can
                // match.
                val date = item.messageDate!!.toDate()!!
                date.toStringFormat("MMM d, yyyy").lowercase(Locale.ROOT).contains(searchText)
            } else false
        }.toMutableList()

        // messageDate values are compared as strings, so the order is chronological only if the
        // stored format sorts that way.
        displayOptions.firstOrNull { it.id.toInt() == R.id.display_options_journal_diary_group_sort }?.apply { sortBy = this}
        val sortByItem = sortBy.items.firstOrNull{ it.isSelected}
        if (sortByItem != null) {
            when (sortByItem.id.toInt()) {
                R.id.display_options_journal_diary_group_sort_item_date_newest -> {
                    diary = diary.sortedByDescending { it.messageDate }.toMutableList()
                }
                R.id.display_options_journal_diary_group_sort_item_date_oldest -> {
                    diary = diary.sortedBy { it.messageDate }.toMutableList()
                }
            }
        }

        // groupBy keeps keys in order of first appearance, so groups follow the sort; entries
        // without a date fall under "". postValue delivers asynchronously.
        dataSetLiveData.postValue(diary.groupBy { it.messageDate ?: "" }.toMutableMap())
        // Runs after each rebuild, using the audio paths just collected.
        removeLocalFiles()
    }

    /**
     * An entry is kept if any of its tagIds is among the selected menu item ids; with no selection
     * the list is returned unchanged.
     */
    private fun filterByTag(tagList: List<MenuItem>, diary: List<Diary>): List<Diary> {
        var diaryResult: List<Diary> = diary
        val selectedTagIDs: List<Long>? = tagList.firstOrNull { it.id.toInt() == R.id.popup_menu_diary_group_tags_filter }
            ?.items
            ?.filter { it.isSelected }
            ?.map { it.id }

        // Set with .value, so this must run on the main thread.
        isFilteredLiveData.value = !(selectedTagIDs.isNullOrEmpty())
        if(!selectedTagIDs.isNullOrEmpty()) diaryResult = diary.filter { it.tagIds.any{ tag -> selectedTagIDs.contains(tag) } }

        return diaryResult
    }

    /**
     * Reassigns the current value so observers receive it again.
     */
    fun reSendIsFiltered() {
        isFilteredLiveData.value = isFilteredLiveData.value
    }

    /**
     * The list is copied so a later buildData clearing localAudioFileUrlList does not change this
     * job's keep list; note audio without a remote url is added before deletion.
     */
    private fun removeLocalFiles(): Job = localAudioFileUrlList.toMutableList().let { keepList -> GlobalScope.launch{
        val notes = Note.get().await() as MutableList<Note>
        val files = File.get().await() as MutableList<File>
        notes.forEach {
            it.audioList.clear()
            for (file in files) {
                if (file.modelType == "note") {
                    if (file.modelId == it.objectId && file.fileType == "audio") {
                        if(file.url.isNullOrEmpty()) {
                            if(!file.localAudioFileUrl.isNullOrEmpty()) keepList.add(file.localAudioFileUrl!!)
                        }
                    }
                }
            }
        }

        // With an empty keep list no file is deleted.
        if(keepList.isNotEmpty()) {
            val dir = FileDirectory.audioDirectory
            val files = java.io.File(dir).listFiles()
            files?.forEach { file ->
                val fileName = file.name

                // Only names containing "_audio_record" are considered, and each is kept only if
                // the keep list holds exactly that name.
                if(fileName.contains("_audio_record")) {
                    if(!keepList.contains(fileName)) file.delete()
                }
            }
        }
    } }

    /**
     * Loads all diary entries on the main dispatcher, sorted by message date, into the field.
     */
    fun initializeDiary(): Job = GlobalScope.launch(Dispatchers.Main) {
        diary = Diary.get().await().sortedBy { it.messageDate }.toMutableList()
    }

    /**
     * Read-only entries are not deleted; their sharing is stopped through CollaborationManager
     * instead.
     */
    fun delete(diary: Diary) {
        if (diary.isReadOnly) {
            CollaborationManager.stopObjectSharing(diary)
        } else {
            diary.delete()
        }
    }

    /**
     * Each tag becomes a menu item whose id is the tag's objectId, which filterByTag later
     * compares with entry tagIds.
     */
    private fun diaryTagBuildData()
    {
        val tags = tagLiveData.value ?: return
        //builds items to show in menu
        val menuItems = ArrayList<MenuItem>()
        tags.forEach {
            menuItems.add(
                MenuItem(
                    it.objectId,
                    it.objectId.toString(),
                    it.name ?: ""
                )
            )
        }

        menuDiaryTagsManager.addItemsToSection(R.id.popup_menu_diary_group_tags_filter, menuItems, false)
    }

    /**
     * Clears every tag selection, saves and reloads the menu, then rebuilds so the unfiltered list
     * is posted.
     */
    fun clearDiaryTagAllFilters() {
        val menuGroup = filterByTagDiaryLiveData.value ?: return
        val menuItem = menuGroup.firstOrNull { it.id.toInt() == R.id.popup_menu_diary_group_tags_filter } ?: return
        menuItem.items.forEach { it.isSelected = false }
        menuDiaryTagsManager.saveCurrentState(menuItem)
        menuDiaryTagsManager.reloadData()
        buildData()
    }
}
