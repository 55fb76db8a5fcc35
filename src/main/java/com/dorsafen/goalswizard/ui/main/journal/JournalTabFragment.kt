/*
 * Shows one of three journal tabs (diaries, notes or lists) in a single RecyclerView, picked by an
 * int argument. Row taps, swipe-menu actions and a shared context menu lead to editing, sharing,
 * duplicating, deleting or printing. Each tab's adapter reads a collection the fragment owns, and
 * activity-scoped view models refill that collection through LiveData observers before the adapter
 * is notified. Sharing and duplicating check the account plan and show an upgrade dialog when the
 * plan falls short. For send/print the fragment first records the note or list to share, then
 * hands itself over as SocialShareInterface to supply a view, subject and body, and clears that
 * state once content is ready.
 */
package com.dorsafen.goalswizard.ui.main.journal

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentJournalTabBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.JournalType
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.journal.diary.DiaryAdapter
import com.dorsafen.goalswizard.ui.main.journal.diary.DiaryListViewModel
import com.dorsafen.goalswizard.ui.main.journal.lists.JournalListsClickListener
import com.dorsafen.goalswizard.ui.main.journal.lists.ListsAdapter
import com.dorsafen.goalswizard.ui.main.journal.lists.ListsListViewModel
import com.dorsafen.goalswizard.ui.main.journal.notes.NoteListViewModel
import com.dorsafen.goalswizard.ui.main.journal.notes.NotesAdapter
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.today.TaskAdapter
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import org.json.JSONObject

/**
 * Fragment for one journal tab; the tab index comes from arguments in onCreate, so it must be
 * created through newInstance for anything but tab 0.
 */
@Suppress("NotifyDataSetChanged")
class JournalTabFragment : BaseFragment(false), SocialShareInterface {

    /**
     * Every view model is activity-scoped, so each tab instance shares the same data with the
     * other tabs and with MainViewModel.
     */
    private val journalViewModel : JournalViewModel by activityViewModels()
    private val diaryListViewModel : DiaryListViewModel by activityViewModels()
    internal val noteListViewModel : NoteListViewModel by activityViewModels()
    private val mainViewModel : MainViewModel by activityViewModels()
    internal val listsListViewModel: ListsListViewModel by activityViewModels()
    /**
     * Diary rows grouped under String keys; the same map instance is given to DiaryAdapter and is
     * cleared and refilled in place by the observer.
     */
    private val diaryDataSource = mutableMapOf<String, List<Diary>>()
    /**
     * Handed to NotesAdapter at construction, so the observer mutates this instance instead of
     * replacing it; click positions from the adapter index into it.
     */
    internal val noteDataSource = ArrayList<Note>()
    /**
     * Rows for the lists tab as (kind, object) pairs; socialShareMessageBody treats kind 1 as an
     * SWList.
     */
    private val listsDataSource = ArrayList<Pair<Int, Any>>()
    /**
     * Set just before a single note is printed or sent, and reset in socialShareContentReady;
     * while set, the share subject and body cover only this note.
     */
    internal var noteToShare : Note? = null
    /**
     * Same role as noteToShare for one SWList; while it is non-null socialShareView returns no
     * view, so only text is shared.
     */
    private var listToShare : SWList? = null


    private var _binding: FragmentJournalTabBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    internal val binding get() = _binding!!
    private var diaryAdapter: DiaryAdapter?=null
    /**
     * 0 selects diaries, 1 notes, 2 lists; any other value leaves the placeholder TaskAdapter in
     * place.
     */
    private var journalTab = 0
    internal var noteAdapter: NotesAdapter?=null
    private var recyclerViewSwipeMenu: RecyclerViewSwipeMenu? = null
    internal var listsAdapter: ListsAdapter? = null

    /**
     * Reads the tab index before any view exists, so onViewCreated can branch on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            journalTab = it.getInt(Journal_TAB)
        }
    }

    /**
     * Routes the share action from every adapter row to share(), which checks the plan and picks
     * the destination by item type.
     */
    private val shareItemClickListener =object : ShareItemDialog.ShareItemClickListener{
        override fun edit(any: IShareObject) {
           share(any)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding =  FragmentJournalTabBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Placeholder adapter with a no-op share listener, fed by JournalViewModel; tabs 0 to 2
        // replace it with their own adapter further down.
        val adapter = TaskAdapter(
                false,
                false,
                object : ShareItemDialog.ShareItemClickListener {
                    override fun edit(any: IShareObject) {
                    }
                },
                null,)
        binding.rvJournals.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.rvJournals.adapter = adapter

        journalViewModel.dataSetLiveData.observe(viewLifecycleOwner) { dataSet ->
            adapter.setDataSet(dataSet!!)
        }

        // The swipe menu is also the ItemTouchHelper callback for the list; the local val is
        // needed because the nullable var property cannot be smart-cast.
        recyclerViewSwipeMenu = RecyclerViewSwipeMenu(requireContext(),binding.rvJournals)
        val callback = recyclerViewSwipeMenu ?:return
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.rvJournals)
        when(journalTab){
            0->{
                // On the diary tab the empty-items coach mark call is made on every view creation,
                // not only when the data is empty.
                CoachMarkController.rvGroupAdapterEmptyItemsJournal(JournalType.Diary)
                // Clears any pending "add item" selection from the lists tab so it does not carry
                // over into this tab.
                listsListViewModel.setSelectedAddItem(null)
                diaryAdapter =DiaryAdapter(onDiaryClickListener,shareItemClickListener)
                diaryAdapter?.setDataSet(diaryDataSource)
                binding.rvJournals.adapter = diaryAdapter
                // Replaces the whole map and redraws everything on each emission; a null emission
                // keeps the old rows.
                val recyclerGroupDataObserver =
                    Observer<Map<String, List<Diary>>> {
                        if(it != null){
                            diaryDataSource.clear()
                            diaryDataSource.putAll(it)
                            diaryAdapter?.notifyDataSetChanged()
                        }
                    }
                diaryListViewModel.dataSetLiveData.observe(viewLifecycleOwner, recyclerGroupDataObserver)
            }
            1->{
                listsListViewModel.setSelectedAddItem(null)
                noteAdapter = NotesAdapter(noteDataSource,onNoteClickListener,shareItemClickListener)
                binding.rvJournals.adapter = noteAdapter
                // The shared context menu is wired to this tab's adapter so that its actions
                // redraw the right list; `?: return` only turns the nullable property into a
                // non-null argument.
                contextMenuDialog(noteAdapter ?: return)
                // The swipe menu reports the tapped menu item and the adapter position; the tab
                // check and bounds check guard against positions that are no longer in
                // noteDataSource.
                recyclerViewSwipeMenu?.setOnClickListener { menuItem, i ->
                    if(journalTab == 1){
                        if(i >=0 && i<noteDataSource.size){
                            val note = noteDataSource[i]
                            when(menuItem.itemId){
                                R.id.more->{
                                    showNoteSwipeMoreList(note)
                                }
                                R.id.delete->{
                                    // Deleting from the swipe menu asks for confirmation through
                                    // StandardDialogsUtils, with DeleteNoteListener doing the
                                    // work.
                                    StandardDialogsUtils.deleteMoveItem(requireContext(),getString(R.string.note_lower_case),DeleteNoteListener(this, note))
                                }
                            }
                        }

                    }
                }

                // Order matters: the list is emptied, the adapter's updateData runs while it is
                // empty, and only then are the new notes added and a full redraw requested.
                val recyclerGroupDataObserver =
                    Observer<List<Note>> {
                        if(it != null){
                            noteDataSource.clear()
                            noteAdapter?.updateData()
                            noteDataSource.addAll(it)
                            noteAdapter?.notifyDataSetChanged()
                        }
                    }
                noteListViewModel.dataSetLiveData.observe(viewLifecycleOwner, recyclerGroupDataObserver)
            }
            2->{
                // The adapter gets the current tab position from the view model at creation and is
                // updated again on every data emission.
                listsAdapter = ListsAdapter(requireContext(), listsDataSource,swListColorClickListener,listsListViewModel.tabPosition,shareItemClickListener)
                // A second ItemTouchHelper, built on ItemMoveCallback, is attached to the same
                // RecyclerView, so the lists tab has both the swipe menu and this callback.
                val callback = ItemMoveCallback(listsAdapter ?: return)
                val itemTouchHelper = ItemTouchHelper(callback)
                itemTouchHelper.attachToRecyclerView(binding.rvJournals)
                binding.rvJournals.adapter = listsAdapter
                contextMenuDialog(listsAdapter ?: return)
                recyclerViewSwipeMenu?.setOnClickListener { menuItem, i ->
                    if(journalTab == 2){
                        if (i >=0){
                            // The row can be either an SWList or one of its SWListItem rows, and
                            // each kind reacts to a different set of menu ids.
                            val obj = listsAdapter?.getObject(i)
                            if (obj != null){
                                if (obj is SWList) {
                                    when (menuItem.itemId) {
                                        // Both the list-specific and the generic delete id open
                                        // the same confirmation for a whole list.
                                        R.id.delete_lists,R.id.delete -> {
                                            StandardDialogsUtils.deleteMoveItem(requireContext(), getString(R.string.lists), DeleteListsListener(this, obj))
                                        }
                                        R.id.more_lists -> {
                                            showListsSwipeMoreList(obj)
                                        }
                                    }
                                } else if (obj is SWListItem) {
                                    // Item rows only react to delete; other swipe ids are ignored
                                    // for them.
                                    when (menuItem.itemId) {
                                        R.id.delete_list_item -> {
                                            StandardDialogsUtils.deleteMoveItem(requireContext(), getString(R.string.lists_item), DeleteListItemListener(this, obj))
                                        }
                                    }

                                }
                            }

                        }
                    }
                }

                // Refills the shared pair list, then pushes tab position and data into the adapter
                // before the redraw.
                val recyclerGroupDataObserver =
                    Observer<List<Pair<Int, Any>>> {
                        if(it != null){
                            listsDataSource.clear()
                            listsDataSource.addAll(it)
                            // The lists coach mark is shown only when the data came back empty and
                            // the view model's tab position is 2.
                            if(listsDataSource.isEmpty() && listsListViewModel.tabPosition == 2){
                                CoachMarkController.rvGroupAdapterEmptyItemsJournal(JournalType.Lists)
                            }
                            listsAdapter?.setSelectedTabPosition(listsListViewModel.tabPosition)
                            listsAdapter?.setData(listsDataSource)
                            listsAdapter?.notifyDataSetChanged()
                        }
                    }
                listsListViewModel.dataSetLiveData.observe(viewLifecycleOwner, recyclerGroupDataObserver)
            }
        }
        // Touch events gathered by MainViewModel are passed on; only ACTION_DOWN reaches the swipe
        // menu, for example so it can react to a touch outside an open row.
        val onTouchObserver = Observer<MotionEvent> {
            if (it != null)
                if (it.action == MotionEvent.ACTION_DOWN) {
                    recyclerViewSwipeMenu?.onActionDown(it)
                }
        }
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner, onTouchObserver)
    }

    /**
     * One dialog instance serves both swipe "more" menus; showListsSwipeMoreList and
     * showNoteSwipeMoreList fill in its header, object and menu before showing it.
     */
    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()

    /**
     * Installs the click and close listeners for the shared context menu; after any action the
     * given adapter is fully redrawn and the dialog dismissed, whatever item was chosen.
     */
    private fun contextMenuDialog(adapter:RecyclerView.Adapter<*>){
        contextMenuDialogFragment.setOnClickListener { objectInstance, it ->
            if(objectInstance is SWList){
                when (it.itemId) {
                    R.id.edit_lists -> {
                        val bundle = bundleOf("sw_list_object_id" to objectInstance.objectId)
                        navigateToFragment(R.id.navigation_journal,R.id.journalFragment_to_addListsFragment,bundle)
                    }
                    R.id.share_lists -> {
                        // With no current account the plan falls back to the account manager's
                        // authorized plan; only Premium may share.
                        val account = Account.currentAccount()
                        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
                        if (plan != Account.Plan.Premium) {
                            val strPremium = ApplicationUtil.getString().appNamePremium()
                            openDialog(strPremium, getString(R.string.to_share_a_list_please_upgrade_to_app, strPremium))
                        } else {
                            val bundle = bundleOf("objectId" to objectInstance.objectId,"objectType" to "list","objectName" to objectInstance.name)
                            navigateToFragment(R.id.navigation_journal,R.id.action_listFragment_to_shareFragment,bundle)
                        }
                    }
                    R.id.send_print_lists -> {
                        listToShare = objectInstance
                        // Lists are always sent as text only; printSelectedItem(true) goes to the
                        // text-only send/print path.
                        printSelectedItem(true)
                    }
                    R.id.duplicate_lists -> {
                        duplicateLists(objectInstance)
                    }
                    R.id.delete_lists -> {
                        // List deletion from this menu uses DeleteObjectListener with the adapter,
                        // unlike the swipe path's DeleteListsListener.
                        StandardDialogsUtils.deleteMoveItem(requireContext(),getString(R.string.lists),DeleteObjectListener(this,objectInstance,adapter))
                    }

                }
            }else if(objectInstance is Note){
                when (it.itemId) {
                    R.id.edit_note -> {
                        editNote(objectInstance)
                    }
                    R.id.share_note -> {
                        shareNote(objectInstance)
                    }
                    R.id.send_print_note -> {
                        noteToShare = objectInstance
                        // A note counts as text only when its image list is null or empty;
                        // otherwise the full print dialog opens.
                        printSelectedItem(objectInstance.imageList.isNullOrEmpty())
                    }
                    R.id.delete_note -> {
                        // Unlike the other delete paths, this one deletes the note immediately,
                        // without a confirmation dialog.
                        noteListViewModel.delete(objectInstance)
                    }
                }
            }
            adapter.notifyDataSetChanged()
            contextMenuDialogFragment.dismiss()
        }

        // ContextMenuCloseListener is given the adapter, so closing the menu without choosing an
        // item can also act on the list.
        contextMenuDialogFragment.closeDialogListener(ContextMenuCloseListener(adapter))
    }

    /**
     * Either way this fragment is passed as the SocialShareInterface, so the send/print code reads
     * content through the socialShare methods below; noteToShare or listToShare must be set before
     * calling.
     */
    internal fun printSelectedItem(onlyText: Boolean) {
        if (onlyText) {
            SendPrintDialog.checkType(
                requireActivity(),
                this@JournalTabFragment,
                SendPrintTypes.OnlyText
            )

        } else {
            openPrintDialog(
                this@JournalTabFragment
            )
        }
    }

    /**
     * Non-Premium plans get an upgrade dialog whose text depends on the item type, and an unknown
     * type gets an empty message; Premium goes to the share screen with the object id, a type tag
     * and a display name.
     */
    private fun share(item:Any){
        val account: Account? = Account.currentAccount()
        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        if (plan != Account.Plan.Premium) {
            val strPremium: String = ApplicationUtil.getString().appNamePremium()
            val msgId = when(item){
                is SWList->R.string.to_share_a_list_please_upgrade_to_app
                is Note->R.string.to_share_a_notes_please_upgrade_to_app
                is Diary->R.string.to_share_a_diary_please_upgrade_to_app
                else->null
            }
            val text: String = if(msgId != null) getString(msgId, strPremium) else ""
            openDialog(strPremium,text)
        } else if(item is SWList){
            val bundle = bundleOf("objectId" to item.objectId, "objectType" to "list", "objectName" to item.name)
            navigateToFragment(R.id.navigation_journal,R.id.action_journalFragment_to_shareFragment,bundle)
        }else if(item is Note){
            val bundle = bundleOf("objectId" to item.objectId,"objectType" to "note","objectName" to item.value)
            navigateToFragment(R.id.navigation_journal,R.id.action_journalFragment_to_shareFragment,bundle)
        }else if(item is Diary){
            // Diaries use the type tag "journal" and their message subject as the name.
            val bundle = bundleOf("objectId" to item.objectId,"objectType" to "journal", "objectName" to item.messageSubject)
            navigateToFragment(R.id.navigation_journal,R.id.action_journalFragment_to_shareFragment,bundle)
        }
    }

    /**
     * Prepares the shared context menu for a list: its name as header, the list as the object
     * later passed to the click listener, the lists menu, and the delete entry in the delete text
     * colour.
     */
    private fun showListsSwipeMoreList(swList:SWList) {
        contextMenuDialogFragment.headerTitle = swList.name
        contextMenuDialogFragment.objectInstance = swList
        contextMenuDialogFragment.inflateMenu(R.menu.context_menu_lists,requireContext())
        contextMenuDialogFragment.setItemTextColor(R.id.delete_lists,ContextCompat.getColor(requireContext(),R.color.menu_delete_item_text_color))
        contextMenuDialogFragment.show(requireActivity().supportFragmentManager, "ContextMenuDialogFragment")
    }

    private fun showNoteSwipeMoreList(note:Note) {
        // A note without a value gets an empty header.
        contextMenuDialogFragment.headerTitle = note.value ?: ""
        contextMenuDialogFragment.objectInstance = note
        contextMenuDialogFragment.inflateMenu(R.menu.context_menu_note,requireContext())
        contextMenuDialogFragment.setItemTextColor(R.id.delete_note,ContextCompat.getColor(requireContext(),R.color.menu_delete_item_text_color))
        contextMenuDialogFragment.show(requireActivity().supportFragmentManager, "ContextMenuDialogFragment")
    }

    /**
     * Free plans may keep only one list, so duplicating is blocked as soon as listCount() is 1 or
     * more; for example, a free user with one list sees the limit message formatted with "1".
     * Other plans go straight on.
     */
    private fun duplicateLists(swList:SWList){
        val account: Account? = Account.currentAccount()
        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        if (plan==Account.Plan.Free) {
            if (listsListViewModel.listCount() >= 1) {
                val strAdvancedOrPremium: String = ApplicationUtil.getString().advancedOrPremium()
                val text: String = getString(R.string.journal_limitation_message_lists, "1", strAdvancedOrPremium)
                openDialog(strAdvancedOrPremium, text)
                return
            }
        }
        // Only the name and colour go into the bundle; the list's items are not passed.
        val bundle = bundleOf("sw_list_duplicate" to true,"sw_list_duplicate_name" to swList.name,"sw_list_duplicate_color" to swList.color)
        navigateToFragment(R.id.navigation_journal,R.id.journalFragment_to_addListsFragment,bundle)
    }

    /**
     * Records a "subscription_impression" analytics event with the message and the current screen
     * name, then shows the upgrade alert; OK opens the upgrade page with the same bundle, and
     * openUpgradeAccountPage gets two destination ids to choose from.
     */
    private fun openDialog(appName: String,message: String){
        val bundle = bundleOf("triggered_by" to message, "previous_screen" to screenEventName)

        val eventData = JSONObject()
        eventData.put("layout", "Upgrade Account Popup")
        eventData.put("triggered_by", bundle.getString("triggered_by"))
        eventData.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", eventData)

        AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(appName)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok))
            { _, _ ->
                openUpgradeAccountPage (
                    R.id.navigation_journal,
                    R.id.journalFragment_to_accountStatusFragment,
                    R.id.journalFragment_to_accountStatusNewFragment,
                    bundle
                )
            }
            .create().show()
    }

    /**
     * Callbacks from ListsAdapter for the lists tab: editing goes through navigation, while
     * saving, reordering and the add-item selection go to ListsListViewModel.
     */
    private val swListColorClickListener = object : JournalListsClickListener{
        override fun editLists(swList: SWList) {
            navigateToFragment(R.id.navigation_journal,R.id.journalFragment_to_addListsFragment,bundleOf("sw_list_object_id" to swList.objectId))
        }

        override fun saveListItem(swListItem: SWListItem) {
            // The pending add-item selection is cleared before the item is saved.
            listsListViewModel.setSelectedAddItem(null)
            listsListViewModel.save(swListItem)
        }

        override fun editListItem(swListItem: SWListItem) {
            navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_editListsItemFragment, bundleOf("sw_list_item_object_id" to swListItem.objectId,"sw_list_item_color" to swListItem.color))
        }

        override fun openKeyboard() {
            showKeyboard(requireContext())
        }

        // The reordered rows are copied into a new mutable list before the view model sorts them.
        override fun changeListPosition(list: List<Pair<Int, Any>>) {
            listsListViewModel.customSortList(list.toMutableList())
        }

        override fun changeListItemPosition(list: List<Pair<Int, Any>>) {
            listsListViewModel.customSortListItem(list.toMutableList())
        }

        override fun selectedAddItem(swListAddItem: SWList?) {
            listsListViewModel.setSelectedAddItem(swListAddItem)
        }
    }

   
    private val onDiaryClickListener = object : DiaryAdapter.OnClickListener {
        

        // The diary adapter hands back a String key, and it is passed on unchanged as
        // "selectedPos".
        override fun onClick(selectedPos: String) {
            navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_diaryDetailFragment, bundleOf("selectedPos" to selectedPos))
        }

    }

    /**
     * Every position is used directly as an index into noteDataSource, so it must match the
     * adapter's current row order.
     */
    private val onNoteClickListener = object : NotesAdapter.OnClickListener {
        override fun onClickEdit(position: Int) {
            editNote(noteDataSource[position])
        }

        override fun onClickShare(position: Int) {
            shareNote(noteDataSource[position])
        }

        override fun onClickAddTodo(position: Int) {
            val note = noteDataSource[position]
            noteListViewModel.convertNoteToTask(note)
        }
        

        // The note is fetched at click time; deletion happens only after "yes" in the confirmation
        // dialog.
        override fun onClickDelete(position: Int) {
            val note = noteDataSource[position]
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(getString(R.string.delete))
                .setMessage(getString(R.string.are_you_sure_want_to_delete_this_journal_note))
                .setNegativeButton(getString(R.string.no))
                { _, _ -> }
                .setPositiveButton(getString(R.string.yes))
                { _, _ ->
                    noteListViewModel.delete(note)
                }
                .create().show()
        }

        override fun onClickSendPrint(position: Int) {
            val note = noteDataSource[position]
            noteToShare = note
            printSelectedItem(note.imageList.isNullOrEmpty())
        }

        
        
    }

    /**
     * Drops the binding so the view can be released, and clears the add-item selection so it does
     * not outlive the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        listsListViewModel.setSelectedAddItem(null)
    }

    internal fun editNote(note: Note){
        val bundle = bundleOf("noteObjectID" to note.objectId)
        navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_editNoteFragment, bundle)
    }

    /**
     * Same plan check as share(), but the bundle for notes carries no object name.
     */
    internal fun shareNote(note: Note){
        val account: Account? = Account.currentAccount()
        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        if (plan != Account.Plan.Premium) {
            val strPremium: String = ApplicationUtil.getString().appNamePremium()
            val text: String = getString(R.string.to_share_a_notes_please_upgrade_to_app, strPremium)
            openDialog(strPremium,text)
        } else {
            val bundle = bundleOf("objectId" to note.objectId, "objectType" to "note")
            navigateToFragment(R.id.navigation_journal,R.id.action_journalFragment_to_shareFragment,bundle)
        }
    }

    /**
     * Gives the send/print code a view to capture: none for a single list, the note's row for a
     * single note (null if that row has no view holder), otherwise the current adapter is copied
     * into the hidden tempRv.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        if (journalTab==2 && listToShare != null) {
            callback.onResult(null)
            return
        } else if (journalTab==1 && noteToShare != null) {
            val index = noteDataSource.indexOf(noteToShare!!)
            val holder = binding.rvJournals.findViewHolderForAdapterPosition(index)
            val v: View? = holder?.itemView
            callback.onResult(v)
        } else {
            // Sharing the live adapter with tempRv lets the whole tab be drawn off to the side;
            // socialShareContentReady detaches it again.
            binding.shareRecyclerViewJournal.tempRv.adapter = binding.rvJournals.adapter
        }
        // Only the single-list branch returns early; both the note branch and the whole-tab branch
        // register this listener, which gets the callback and this fragment.
        binding.shareRecyclerViewJournal.tempRv.viewTreeObserver
            .addOnGlobalLayoutListener(   // wait until cell(you want to shoot) drawn
                ShareViewGlobalLayoutListener(
                    callback,
                    this@JournalTabFragment
                )
            )
    }

    /**
     * A single note or list uses its own text or name (empty when null); otherwise each tab has a
     * fixed title, and unknown tabs get an empty subject.
     */
    override fun socialShareMessageSubject(): String {
        return when (journalTab) {
            0 -> {
                getString(R.string.my_journal)
            }
            1 -> {
                if (noteToShare!=null)
                    noteToShare!!.value ?: ""
                else
                    getString(R.string.here_are_my_latest_notes)
            }
            2 -> {
                if (listToShare!=null)
                    listToShare!!.name ?: ""
                else
                    getString(R.string.my_lists)
            }
            else -> ""
        }
    }

    /**
     * Builds the share text by joining entries with three line breaks (or three <br> tags for
     * HTML) between entries, and two between list items.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        var str = ""
        if (journalTab==0) { // Diary
            // Every diary group is flattened into one sequence in the map's iteration order; with
            // no data the body is empty.
            val diaries = diaryListViewModel.dataSetLiveData.value?.values?.flatten()
            if (diaries != null) {
                for (diary in diaries) {
                    if (str.isNotEmpty()) str += if (isHTML) "<br><br><br>" else "\n\n\n"
                    str += Diary.textOfDiary(diary, isHTML)
                }
            }
            return str
        }
        if (journalTab==1) {
            if (noteToShare != null) {
                str += Note.textOfNote(noteToShare!!, isHTML)
                return str
            }
            val notes = noteListViewModel.dataSetLiveData.value
            if (notes != null) {
                for (note in notes) {
                    if (str.isNotEmpty()) str += if (isHTML) "<br><br><br>" else "\n\n\n"
                    str += Note.textOfNote(note, isHTML)
                }
            }
            // The notes body ends with a separator; for example, notes A and B in plain text give
            // "A\n\n\nB\n\n\n".
            if (str.isNotEmpty()) str += if (isHTML) "<br><br><br>" else "\n\n\n"
            return str
        }
        if (journalTab==2) {
            if (listToShare!=null) {
                val list = listToShare!!
                // A single list shares only its items, not its name; with no items the body is
                // empty.
                for (item in list.listItem) {
                    if (str.isNotEmpty()) str += if (isHTML) "<br><br>" else "\n\n"
                    str += SWListItem.textOfListItem(item, isHTML)
                }
                return str
            }
            // Keeps only rows whose kind is 1 and casts them to SWList, so each list is written
            // once as its name, a two-break gap and then its items.
            val lists = listsListViewModel.dataSetLiveData.value?.filter {  it.first==1 }?.map { it.second as SWList }
            if (lists != null) {
                for (list in lists) {
                    if (str.isNotEmpty()) str += if (isHTML) "<br><br><br>" else "\n\n\n"
                    str += if (isHTML) "<label style='color:#0a376e;font-family:Avenir-Medium;'>" + list.name + "</label>" else list.name
                    str += if (isHTML) "<br><br>" else "\n\n"
                    for ((og_idx, item) in list.listItem.withIndex()) {
                        if (og_idx > 0) str += if (isHTML) "<br><br>" else "\n\n"
                        str += SWListItem.textOfListItem(item, isHTML)
                    }
                }
            }
            return str
        }
        return ""
    }

    /**
     * Clears the single-item share targets and detaches the adapter from tempRv, so the next share
     * starts from whole-tab content.
     */
    override fun socialShareContentReady() {
        listToShare = null
        noteToShare = null
        binding.shareRecyclerViewJournal.tempRv.adapter = null
    }
    companion object {
        /**
         * Argument key for the tab index read in onCreate.
         */
        private const val Journal_TAB = "journal_tab"

        /**
         * The int passed as isRecurring is stored under Journal_TAB and becomes journalTab, so 0,
         * 1 or 2 selects the tab.
         */
        @JvmStatic
        fun newInstance(isRecurring: Int) =
                JournalTabFragment().apply {
                    arguments = Bundle().apply {
                        putInt(Journal_TAB, isRecurring)
                    }
                }
    }
}
