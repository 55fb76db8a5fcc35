/*
 * Builds the sharing dashboard's row list, grouping the shared goals, activities, diaries, notes
 * and lists under each confirmed collaborator, and turns sharing edits into share-object
 * operations. Ten sources feed one MediatorLiveData: the menu's display options, the search
 * keyword and eight model lists. Each one re-runs buildData, which emits only once every model
 * list and the display options have a value. The view type in each emitted pair picks the adapter
 * row. Collapsing a collaborator is held in memory in this view model and also triggers a rebuild,
 * while assign and shareObjectWithCollaborator send their deletes, inserts and updates as one
 * batch through ShareObject.manyOperations.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.ObjectController
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.ShareOption
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

class SharingDashboardViewModel(app: Application) : AndroidViewModel(app) {
    private var collaboratorLiveData: LiveData<List<Collaborator>>
    private var shareObjectLiveData: LiveData<List<ShareObject>>
    private var diaryLiveData: LiveData<List<Diary>>
    private var noteLiveData: LiveData<List<Note>>
    private var swListLiveData: LiveData<List<SWList>>
    /**
     * Collaborators whose sections are collapsed; editCloseCollaboratorList adds or removes them.
     * Membership uses contains, so Collaborator equality decides whether a rebuilt instance still
     * counts as closed.
     */
    private var closedCollaboratorList: MutableList<Collaborator> = mutableListOf()

    private var taskLiveData: LiveData<List<Task>>
    private var goalTypeLiveData: LiveData<List<GoalType>>
    private var goalLiveData: LiveData<List<Goal>>

    val menuManager: MenuManager = MenuManager(app, R.menu.display_options_sharing_dashboard)
    val displayOptionsLiveData = menuManager.menuLiveData
    val searchKeyWordLiveData = MutableLiveData<String>()
    /**
     * Each pair is (adapter view type, row object). For each collaborator the order is the contact
     * row, the add row, then matching items in a fixed order: goals, activities, diaries, notes
     * and lists.
     */
    val dataSetLiveData = MediatorLiveData<List<Pair<Int, Any>>>()

    init {
        taskLiveData = Task.live
        goalTypeLiveData = GoalType.live
        goalLiveData = Goal.live

        diaryLiveData = Diary.live
        noteLiveData = Note.live
        swListLiveData = SWList.live

        shareObjectLiveData = ShareObject.live
        collaboratorLiveData = Collaborator.live

        // Any source change rebuilds the whole list, and buildData returns early while any
        // required source is still null, so nothing is emitted until all of them have published.
        dataSetLiveData.addSource(displayOptionsLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(searchKeyWordLiveData) {
            buildData()
        }

        dataSetLiveData.addSource(taskLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(goalTypeLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(goalLiveData) {
            buildData()
        }

        dataSetLiveData.addSource(diaryLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(noteLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(swListLiveData) {
            buildData()
        }

        dataSetLiveData.addSource(shareObjectLiveData) {
            buildData()
        }
        dataSetLiveData.addSource(collaboratorLiveData) {
            buildData()
        }
    }

    fun buildData() {
        //triggered when any source changes, it gets the data, filters and groups it per collaborator, then sends it to adapter
        var collaborators = collaboratorLiveData.value ?: return
        val shareObjects = shareObjectLiveData.value ?: return
        val gtList = goalTypeLiveData.value ?: return
        // Keeps major goals, plus non-default goals whose typeId matches some goal type's
        // objectId.
        val goalList = goalLiveData.value?.filter {
            it.isMajor || (!it.isDefault && gtList.any { gt ->
                gt.objectId == it.typeId
            })
        } ?: return
        // Drops recurring tasks that are either of type Activity or unscheduled. A recurring,
        // scheduled task of another type is kept, and every non-recurring task is kept.
        val tasks = taskLiveData.value?.filter {
            !(it.isRecurring && (it.activityType == ActivityType.Activity || !it.isScheduled))
        } ?: return
        // The share-object pass and the activity lookups below use this filtered list, not the raw
        // tasks.
        val activities = Task.filterNotShowTemplate(tasks)
        val diaries = diaryLiveData.value ?: return
        val notes = noteLiveData.value ?: return
        val lists = swListLiveData.value ?: return
        val displayOption = displayOptionsLiveData.value ?: return
        // The search keyword is optional. An empty string makes every contains check true, so
        // nothing is hidden. Matching is case-sensitive.
        val keyword = searchKeyWordLiveData.value ?: ""

        var showGoalsOption = false
        var showActivitiesOption = false
        var showDiaryOption = false
        var showNoteOption = false
        var showListsOption = false

        // Options missing from the menu list keep their false default, so their sections are never
        // shown. The menu id is converted to Int to compare it with the resource ids.
        for (option in displayOption) {
            when (option.id.toInt()) {
                R.id.display_options_sharing_dashboard_goals -> {
                    showGoalsOption = option.isSelected
                }
                R.id.display_options_sharing_dashboard_activities -> {
                    showActivitiesOption = option.isSelected
                }
                R.id.display_options_sharing_dashboard_diary -> {
                    showDiaryOption = option.isSelected
                }
                R.id.display_options_sharing_dashboard_notes -> {
                    showNoteOption = option.isSelected
                }
                R.id.display_options_sharing_dashboard_lists -> {
                    showListsOption = option.isSelected
                }
            }
        }

        //get all the share objects and combine them with each object
        for (elem in goalList) {
            // This mutates the model objects held in the source lists, attaching the share objects
            // whose modelType and modelObjectId match. Diaries match the string "journal", not
            // "diary".
            elem.shareObjects =
                shareObjects.filter { it.modelType == "goal" && it.modelObjectId == elem.objectId }
                    .toMutableList()
        }
        for (elem in activities) {
            elem.shareObjects =
                shareObjects.filter { it.modelType == "task" && it.modelObjectId == elem.objectId }
                    .toMutableList()
        }

        for (elem in diaries) {
            elem.shareObjects =
                shareObjects.filter { it.modelType == "journal" && it.modelObjectId == elem.objectId }
                    .toMutableList()
        }
        for (elem in notes) {
            elem.shareObjects =
                shareObjects.filter { it.modelType == "note" && it.modelObjectId == elem.objectId }
                    .toMutableList()
        }
        for (elem in lists) {
            elem.shareObjects =
                shareObjects.filter { it.modelType == "list" && it.modelObjectId == elem.objectId }
                    .toMutableList()
        }

        // Only the exact status string "Confirmed" passes; any other status, including a different
        // letter case, removes the collaborator from the dashboard.
        collaborators = collaborators.filter { it.status == "Confirmed" }

        val dataSet = mutableListOf<Pair<Int, Any>>()

        for (collaborator in collaborators) {
            // The contact row is added even for a collapsed collaborator, so the header stays
            // visible and can be tapped again to expand it.
            dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_CONTACT, collaborator))
            // A collapsed collaborator gets neither the add row nor any item rows.
            if (closeCollaborator(collaborator)) continue
            dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ADD_SHARED_RECORD, collaborator))
            if (showGoalsOption) {
                for (shareObject in shareObjects) {
                    // This is exact string equality between the collaborator's email and the share
                    // object's lowercaseEmail, so an email stored with capitals would match
                    // nothing here.
                    if (collaborator.email == shareObject.lowercaseEmail) {
                        // Share objects of type Owner or Assigner are not listed under the
                        // collaborator. The other types, such as Share, Collaborate, AssignerShare
                        // or AssignerCollaborate set below, are listed.
                        if (shareObject.type != "Owner" && shareObject.type != "Assigner") {
                            if (shareObject.modelType == "goal") {
                                // A share object pointing at a goal that the earlier filter
                                // removed finds nothing and is skipped. Two share objects for the
                                // same collaborator and goal add the goal twice.
                                val goal =
                                    goalList.firstOrNull { it.objectId == shareObject.modelObjectId }
                                if (goal != null) {
                                    if (goal.shareName().contains(keyword)) {
                                        dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ITEM, goal))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (showActivitiesOption) {
                for (shareObject in shareObjects) {
                    if (collaborator.email == shareObject.lowercaseEmail) {
                        if (shareObject.type != "Owner" && shareObject.type != "Assigner") {
                            if (shareObject.modelType == "task") {
                                val activity =
                                    activities.firstOrNull { it.objectId == shareObject.modelObjectId }
                                if (activity != null) {
                                    if (activity.shareName().contains(keyword)) {
                                        dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ITEM, activity))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (showDiaryOption) {
                for (shareObject in shareObjects) {
                    if (collaborator.email == shareObject.lowercaseEmail) {
                        if (shareObject.type != "Owner" && shareObject.type != "Assigner") {
                            if (shareObject.modelType == "journal") {
                                val diary =
                                    diaries.firstOrNull { it.objectId == shareObject.modelObjectId }
                                if (diary != null) {
                                    if (diary.shareName().contains(keyword)) {
                                        dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ITEM, diary))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (showNoteOption) {
                for (shareObject in shareObjects) {
                    if (collaborator.email == shareObject.lowercaseEmail) {
                        if (shareObject.type != "Owner" && shareObject.type != "Assigner") {
                            if (shareObject.modelType == "note") {
                                val note =
                                    notes.firstOrNull { it.objectId == shareObject.modelObjectId }
                                if (note != null) {
                                    if (note.shareName().contains(keyword)) {
                                        dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ITEM, note))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (showListsOption) {
                for (shareObject in shareObjects) {
                    if (collaborator.email == shareObject.lowercaseEmail) {
                        if (shareObject.type != "Owner" && shareObject.type != "Assigner") {
                            if (shareObject.modelType == "list") {
                                val list =
                                    lists.firstOrNull { it.objectId == shareObject.modelObjectId }
                                if (list != null) {
                                    if (list.shareName().contains(keyword)) {
                                        dataSet.add(Pair(SharingDashboardAdapter.VIEW_TYPE_ITEM, list))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Setting value directly follows the LiveData rule that this must run on the main thread,
        // as the source callbacks and editCloseCollaboratorList do.
        dataSetLiveData.value = dataSet
    }

    /**
     * A null collaborator is ignored. The re-sync runs only after the deletion's job completes,
     * and it does not run at all if delete returns null.
     */
    fun deleteCollaborator(collaborator: Collaborator?) {
        collaborator ?: return
        collaborator.delete()?.invokeOnCompletion {
            Wizard.getInstance().reSync()
        }
    }

    private fun closeCollaborator(collaborator: Collaborator): Boolean {
        return closedCollaboratorList.contains(collaborator)
    }

    /**
     * Toggles the collapsed state and rebuilds straight away, so the rows for this collaborator
     * appear or disappear without waiting for any data source.
     */
    fun editCloseCollaboratorList(collaborator: Collaborator) {
        if (closedCollaboratorList.contains(collaborator)) {
            closedCollaboratorList.remove(collaborator)
        } else {
            closedCollaboratorList.add(collaborator)
        }

        buildData()
    }

    /**
     * Replaces every existing share object of the model with exactly two new ones, both sent in
     * one batch with the deletes first. The current account becomes "AssignerShare" and the
     * collaborator becomes "Owner". If no account is signed in, the assigner's email is null.
     */
    fun assign(model: IShareObject, collaborator: Collaborator) {
        val operationArray = mutableListOf<Pair<ObjectController.OperationType, ShareObject>>()
        val existedShareObjectsList = model.sharedObjects()
        for (shareObject in existedShareObjectsList) {
            operationArray.add(
                Pair(
                    ObjectController.OperationType.Delete,
                    shareObject,
                )
            )
        }

        val from = Account.currentAccount()?.email
        val to = collaborator.email
        operationArray.add(
            Pair(
                ObjectController.OperationType.Insert,
                ShareObject(model.modelID(), model.modelType(), from, "AssignerShare"),
            )
        )
        operationArray.add(
            Pair(
                ObjectController.OperationType.Insert,
                ShareObject(model.modelID(), model.modelType(), to, "Owner"),
            )
        )
        ShareObject.manyOperations(operationArray)
    }

    fun shareObjectWithCollaborator(model: IShareObject, collaborator: Collaborator) {
        val operationArray = mutableListOf<Pair<ObjectController.OperationType, ShareObject>>()
        val existedShareObjectsList = model.sharedObjects()
        // first throws when the collaborator has no share object on this model, so callers must
        // only pass collaborators who already share it.
        val shareObjectToEdit = existedShareObjectsList.first { it.lowercaseEmail == collaborator.email }

        // Queues deletion of this collaborator's entry and removes it from the local list. If
        // exactly one entry is left afterwards, that entry is deleted too. For example, an item
        // with an assigner and one collaborator ends up with no share objects at all.
        fun deletePermissionAndAll() {
            operationArray.add(
                Pair(
                    ObjectController.OperationType.Delete,
                    shareObjectToEdit
                )
            )
            existedShareObjectsList.remove(shareObjectToEdit)
            if (existedShareObjectsList.size == 1) {
                //delete assigned
                operationArray.add(
                    Pair(
                        ObjectController.OperationType.Delete,
                        existedShareObjectsList.first()
                    )
                )
            }
        }

        when (collaborator.shareType) {
            ShareOption.None -> {
                deletePermissionAndAll()
            }

            ShareOption.Share -> {
                // Switching to Share keeps the assigner prefix: AssignerCollaborate or Assigner
                // becomes AssignerShare, and any other type becomes plain Share.
                if (shareObjectToEdit.type == "AssignerCollaborate" || shareObjectToEdit.type == "Assigner") {
                    shareObjectToEdit.type = "AssignerShare"
                } else {
                    shareObjectToEdit.type = "Share"
                }
                operationArray.add(
                    Pair(
                        ObjectController.OperationType.Update,
                        shareObjectToEdit,
                    )
                )
            }

            ShareOption.Collaborate -> {
                // Mirrors the Share branch: AssignerShare or Assigner becomes AssignerCollaborate,
                // and any other type becomes Collaborate.
                if (shareObjectToEdit.type == "AssignerShare" || shareObjectToEdit.type == "Assigner") {
                    shareObjectToEdit.type = "AssignerCollaborate"
                } else {
                    shareObjectToEdit.type = "Collaborate"
                }
                operationArray.add(
                    Pair(
                        ObjectController.OperationType.Update,
                        shareObjectToEdit,
                    )
                )
            }
            // Assign queues no operation here, so the batch sent below is empty.
            ShareOption.Assign -> {}
        }

        ShareObject.manyOperations(operationArray)
    }
}
