/*
 * Combines several live database streams and the options menu into one flat list of typed rows for
 * the journal lists screen. Every source registered on dataSetLiveData calls buildData, which
 * waits until all six database and menu sources have emitted. It then sorts, groups items under
 * their lists, filters by search text and appends an add row for each writable list.
 * customSortList and customSortListItem store a dragged order as SortingInfo rows and switch the
 * sort menu to custom; those rows are observed here, so saving them triggers a rebuild.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.main.more.sharingdashboard.CollaborationManager
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import java.util.Locale

class ListsListViewModel(app: Application) : AndroidViewModel(app) {
  private val swListLiveData = SWList.getLive()
  private var swListItemLiveData = SWListItem.getLive()
  /**
   * The list whose add row should get focus on the next build; it is cleared once matched, so
   * focus is requested a single time.
   */
  private var swListAddItem: SWList? = null
  /**
   * Cached menu groups are only replaced when a new menu emission contains them, so a later
   * emission without a group keeps the previous choice.
   */
  private var showCompletedMenuItem: MenuItem? = null
  private var sortByMenuItem: MenuItem? = null
  private val shareObjectLiveData = ShareObject.getLive()
  /**
   * The "Lists" row stores one comma-separated objectId order for all lists, while "ListItems"
   * rows store one order per list, keyed by modelId.
   */
  private val sortingInfoLists = SortingInfo.findLive(buildQuery("sortingInfo", "(name = ?)", "Lists"))
  private val sortingInfoListsItems = SortingInfo.findLive(buildQuery("sortingInfo", "(name = ?)", "ListItems"))
  val dataSetLiveData = MediatorLiveData<List<Pair<Int, Any>>>()
  val listsSearchTextLiveData = MutableLiveData<String>()
  val menuManager = MenuManager(app, R.menu.lists_option_items)
  val displayOptionsLiveData: MutableLiveData<List<MenuItem>>
  var tabPosition = 0
  /**
   * The last rows that were built, kept so setSelectedTabPosition can re-emit them without a
   * rebuild.
   */
  private var allList = mutableListOf<Pair<Int, Any>>()

  /**
   * Each source triggers the same full rebuild, which reads every current value, so the order in
   * which sources emit does not matter.
   */
  init {
    displayOptionsLiveData = menuManager.menuLiveData
    dataSetLiveData.addSource(displayOptionsLiveData) {
      buildData()
    }
    dataSetLiveData.addSource(swListLiveData) {
      buildData()
    }
    dataSetLiveData.addSource(swListItemLiveData) {
      buildData()
    }
    dataSetLiveData.addSource(listsSearchTextLiveData) {
      buildData()
    }
    dataSetLiveData.addSource(sortingInfoLists) {
      buildData()
    }
    dataSetLiveData.addSource(sortingInfoListsItems) {
      buildData()
    }
    dataSetLiveData.addSource(shareObjectLiveData) {
      buildData()
    }
  }

  private fun buildData() {
    // Nothing is emitted until all six sources have a value; only the search text may be missing
    // and is then treated as empty.
    var listsData = swListLiveData.value ?: return
    var listsItemData = swListItemLiveData.value ?: return
    val displayOptionsData = displayOptionsLiveData.value ?: return
    val sortInfosListsData = sortingInfoLists.value ?: return
    val sortInfosListsItemsData = sortingInfoListsItems.value ?: return
    val shareObjectData = shareObjectLiveData.value ?: return
    var searchTextData = listsSearchTextLiveData.value ?: ""

    val localShowCompletedMenuItem = displayOptionsData.firstOrNull { it.id == R.id.lists_options_journal_group_display.toLong() }
    if (localShowCompletedMenuItem != null)
      showCompletedMenuItem = localShowCompletedMenuItem
    var showCompleted = false
    if (showCompletedMenuItem != null)
      // showCompleted is true only when the first selected item of the display group is the
      // show-completed item.
      showCompleted = showCompletedMenuItem?.items?.
      firstOrNull { it.isSelected  }?.run {
        this.id == R.id.lists_options_journal_display_item_show_completed.toLong() && this.isSelected
      } ?: false
    val localSortByMenuItem = displayOptionsData.firstOrNull { it.id == R.id.lists_options_journal_group_sort.toLong() }
    if (localSortByMenuItem != null)
      sortByMenuItem = localSortByMenuItem

    sortByMenuItem?.items?.firstOrNull { it.isSelected }
      ?.run {
        when (this.id) {
          R.id.lists_options_journal_group_sort_item_newest.toLong() -> {
            listsData = listsData.sortedWith(ListsNewestFirstComparator())
            listsItemData = listsItemData.sortedWith(ListItemsNewestFirstComparator())
          }
          R.id.lists_options_journal_group_sort_item_priority.toLong() -> {
            // With the priority sort, lists are ordered oldest first and only their items are
            // ordered by priority.
            listsData = listsData.sortedWith(ListsOldestFirstComparator())
            listsItemData = listsItemData.sortedWith(ListItemsByPriorityComparator())
          }
          R.id.lists_options_journal_group_sort_item_custom.toLong() -> {
            when {
              sortInfosListsData.isNotEmpty() -> {
                listsData.forEach {
                  // The position is the index of the list's objectId in the stored order: for ids
                  // "7,3,9", list 9 gets 2 and an unlisted list 5 gets -1.
                  it.positionInList = sortInfosListsData[0].ids.split(",").indexOf(it.objectId.toString())
                }
              }
            }
            listsData = listsData.sortedWith(ListsByPositionComparator())
            when {
              sortInfosListsItemsData.isNotEmpty() -> {
                listsItemData.forEach { itemData ->
                  sortInfosListsItemsData.forEach {
                    // each list keeps its own item order
                    if (it.modelId == itemData.listId)
                      // Each item takes its index from the SortingInfo row whose modelId equals
                      // the item's listId.
                      itemData.positionInList = it.ids.split(",").indexOf( itemData.objectId.toString())
                  }
                }
              }
            }
            listsItemData = listsItemData.sortedWith(ListItemsByPositionComparator())
          }
        }
      }
    // Kotlin's sortedWith is stable, so this moves completed items to the end and keeps the chosen
    // order within each group.
    listsItemData = listsItemData.sortedWith(ListItemsCompletedLastComparator())
    listsData.forEach { swList ->
      swList.listItem.clear()
      listsItemData.forEach { swListItem ->
        if (swList.objectId == swListItem.listId
          && (showCompleted || swListItem.status != "Completed")
        )
          swList.listItem.add(swListItem)
      }
      // Destructuring takes the first two components of each ShareObject as its object id and
      // type, and keeps only "list" shares for this list.
      swList.shareObjects = shareObjectData.filter { (objectId, objectType) ->
        objectType == "list" && objectId == swList.objectId
      }.toMutableList()
    }
    // The search matches list names only, ignoring case, and while searching it always drops lists
    // whose name is empty.
    if (searchTextData.isNotEmpty()) {
      listsData = listsData.filter {
        it.name.isNotEmpty() && it.name.lowercase(Locale.ROOT).contains(searchTextData.lowercase(Locale.ROOT))
      }.toMutableList()
    }
    allList = mutableListOf()
    // The row order is the list header, then its child rows, which take the list's color, then an
    // add row if the list is not read-only.
    listsData.forEach { item ->
      allList.add(ListsAdapter.VIEW_TYPE_LISTS to item)
      item.listItem.forEach {
        it.color = item.color
        allList.add(ListsAdapter.VIEW_TYPE_CHILD_LISTS to it)
      }
      if (!item.isReadOnly) {
        // The add row is a separate SWList copy, so setting hasFocus does not change the real
        // list.
        val listItem = SWList(item.name, item.color).also { it.objectId = item.objectId }
        if (swListAddItem != null) {
          if (swListAddItem == null) return@forEach
          if (swListAddItem?.objectId == listItem.objectId) {
            listItem.hasFocus = true
            swListAddItem = null
          } else {
            listItem.hasFocus = false
          }
        } else {
          listItem.hasFocus = false
        }
        allList.add(ListsAdapter.ADD_ITEM to listItem)
      }
    }
    dataSetLiveData.value = allList
  }

  /**
   * Every row must hold an SWList, or the cast fails. The sort menu switches to custom first, and
   * nothing is saved until sortingInfoLists has emitted. The first existing row is reused,
   * otherwise a new one is created.
   */
  fun customSortList(list: MutableList<Pair<Int, Any>>) {
    changeSortType()
    val sortInfoData = sortingInfoLists.value ?: return
    val data = mutableListOf<SWList>()
    list.forEach {
      data.add(it.second as SWList)
    }
    val item = when (sortInfoData.isNotEmpty()) {
      true -> sortInfoData.first()
      else -> SortingInfo()
    }
    item.also {
      it.name = "Lists"
      it.type = "list"
      it.ids = data.joinToString(",") { item -> item.objectId.toString() }
    }.save()
  }

  /**
   * The rows are treated as items of one list: the first item's listId selects or creates the
   * matching SortingInfo row, and an empty list saves nothing.
   */
  fun customSortListItem(list: MutableList<Pair<Int, Any>>) {
    changeSortType()
    val sortInfoData = sortingInfoListsItems.value ?: return
    val data = mutableListOf<SWListItem>()
    list.forEach {
      data.add(it.second as SWListItem)
    }
    if (data.isEmpty()) return
    val item = sortInfoData.firstOrNull { data[0].listId == it.modelId } ?: SortingInfo()
    item.also {
      it.name = "ListItems"
      it.type = "list_item"
      it.modelId =  data[0].listId
      it.ids = data.joinToString(",") { item -> item.objectId.toString() }
    }.save()
  }

  /**
   * Makes custom the only selected item in the sort group and passes it to menuManager.dragItem.
   */
  private fun changeSortType() {
    displayOptionsLiveData.value
      ?.firstOrNull { it.id == R.id.lists_options_journal_group_sort.toLong() }
      ?.run {
        this.items.forEach {
          if(it.id == R.id.lists_options_journal_group_sort_item_custom.toLong()) {
            it.isSelected = true
            this@ListsListViewModel.menuManager.dragItem(it)
          } else it.isSelected = false
        }
      }
  }

  /**
   * Returns 0 before the lists source has emitted.
   */
  fun listCount() = swListLiveData.value?.size ?: 0

  fun save(swListItem: SWListItem) {
    // The reminder is checked before the item is persisted.
    swListItem.checkReminder()
    swListItem.save()
  }

  fun deleteListsItem(swListItem: SWListItem) {
    swListItem.delete()
  }

  fun deleteLists(swList: SWList) {
    // A read-only list is shared from someone else, so sharing is stopped instead of deleting the
    // row.
    if(swList.isReadOnly) {
      CollaborationManager.stopObjectSharing(swList)
    }
    else swList.delete()
  }

  fun setSelectedAddItem(swListAddItem: SWList?) {
    this.swListAddItem = swListAddItem
  }

  fun setSelectedTabPosition(newTabPosition: Int) {
    tabPosition = newTabPosition
    // Re-emits the cached rows so observers redraw for the new tab; nothing is emitted before the
    // first build.
    if (allList.isNotEmpty()) {
      dataSetLiveData.value = allList
    }
  }
}
