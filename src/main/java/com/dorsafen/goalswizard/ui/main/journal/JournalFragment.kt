/*
 * Hosts the journal screen: a three-page pager of diary, notes and lists tabs tied to a tab strip,
 * with one options menu whose display-options dialogs, search box and plus button act on whichever
 * tab is selected. The "object_id" argument picks one of two modes. With no id (0) it is a full
 * tab with a tab strip and a back key that returns to the today screen. With an id it hides the
 * tab strip and bottom navigation and uses a smaller menu. Most handlers branch on the selected
 * tab position, which is kept in step with journalViewModel.isNotes and a saved preference. Adding
 * an item on the free plan is checked against free-tier limits; past a limit, an upgrade dialog
 * logs an impression event and leads to the account status page.
 */
package com.dorsafen.goalswizard.ui.main.journal

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentJournalBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.journal.diary.DiaryListViewModel
import com.dorsafen.goalswizard.ui.main.journal.lists.ListsListViewModel
import com.dorsafen.goalswizard.ui.main.journal.notes.NoteListViewModel
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.OpenUpdatePageUtils
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerHelper
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import org.json.JSONObject

class JournalFragment : BaseFragment(false) {
    /**
     * Also sent as "previous_screen" in the upgrade dialog bundle and impression event built by
     * openDialog.
     */
    override val screenEventName: String = "Journal"

    private var _binding: FragmentJournalBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException because _binding is null there.
     */
    internal val binding get() = _binding!!

    /**
     * Assigned in onViewCreated before the dialog click handlers that read it are registered.
     */
    private lateinit var pagerAdapter: JournalPagerAdapter
    /**
     * Activity-scoped, so these view models outlive this fragment and are shared with any other
     * fragment of the same activity that requests them.
     */
    private val journalViewModel: JournalViewModel by activityViewModels()
    internal val diaryListViewModel: DiaryListViewModel by activityViewModels()
    internal val noteListViewModel: NoteListViewModel by activityViewModels()
    internal val listsListViewModel: ListsListViewModel by activityViewModels()

    /**
     * Created once per fragment instance and reused on every show. The diary, notes and lists
     * dialogs open from the menu; the two tag dialogs open from the diary and notes dialogs.
     */
    private val diaryDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val notesDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val listsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsDiaryDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()

    /**
     * 0 means the journal tab mode; any other value scopes the screen to that object and is passed
     * on when adding a diary entry.
     */
    private var objId: Long = 0
    private var objName = ""
    private val isTabFragment get() = objId == 0L

    /**
     * Set only in tab mode; in the other mode they stay null, so the filter observers' null-safe
     * calls do nothing.
     */
    private var menuItemDisplayOption: MenuItem? = null
    private var menuItemDisplayOptionFiltered: MenuItem? = null

    /**
     * Running total of diary entries, rebuilt from zero on each addDiaryOrNote call so repeated
     * taps do not add up.
     */
    private var journalSize: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        // Missing arguments fall back to 0 and an empty name, which selects tab mode.
        objId = arguments?.getLong("object_id", 0) ?: 0
        objName = arguments?.getString("object_name", "") ?: ""

        // Because the view model is activity-scoped, this id is seen by every user of it; tab mode
        // sets 0.
        diaryListViewModel.setTaskId(objId)

        // The open-count check is evaluated first, so it runs on every creation, but the upgrade
        // page opens only in tab mode.
        if (OpenUpdatePageUtils.checkJournalPageOpenCount() && isTabFragment) {
            getMainActivity()?.upgradeOptionsPage()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.journal)
        // The object name is shown as subtitle only in the scoped mode.
        if (!isTabFragment) setSubtitle(objName)

        _binding = FragmentJournalBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.JournalsView)

        //Coach Marks
        CoachMarkController.addPage(requireActivity(), Page.PageNames.JournalFragment)

        // The root view must hold focus to receive the key events handled by the listener below.
        view.isFocusableInTouchMode = true
        view.requestFocus()

        if (isTabFragment) {
            // In tab mode the back key pops back to the today destination without removing it, and
            // the event is consumed; every other key passes through.
            view.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    navController?.popBackStack(R.id.navigation_today, false)
                    return@setOnKeyListener true
                }
                false
            }
        } else {
            // Scoped mode hides the bottom navigation; tab mode leaves it as is.
            getMainActivity()?.getBottomNav()?.visibility = View.GONE
        }

        // The child fragment manager makes the page fragments belong to this fragment, so they go
        // away with it.
        pagerAdapter = JournalPagerAdapter(childFragmentManager)
        binding.journalViewPager.adapter = pagerAdapter
        // Creates one tab per adapter page; the next two listeners keep the pager and tab strip
        // following each other in both directions.
        binding.journalTabLayout.setupWithViewPager(binding.journalViewPager, true)

        binding.journalViewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(binding.journalTabLayout)
        )

        binding.journalTabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(binding.journalViewPager))

        // Hiding the strip leaves only the current page visible as a tab header in scoped mode.
        if (!isTabFragment) binding.journalTabLayout.visibility = View.GONE

        // Tab 0 is already selected by default, so only a saved position above 0 needs restoring;
        // a saved 2, for example, selects the lists tab and the tab listener moves the pager
        // there.
        if (PrefManager.getSelectedJournalTab() > 0)
            binding.journalTabLayout.getTabAt(PrefManager.getSelectedJournalTab())?.select()
        // Set by hand because the page listeners that keep isNotes in step are added later and do
        // not see this restore; only position 1 means notes.
        journalViewModel.isNotes = binding.journalTabLayout.selectedTabPosition == 1

        // Attaches a hint observer for the restored tab. Diary shows the "tap to add" hint only
        // when its data set is empty; notes and lists always hide it. The selected-tab checks stop
        // an observer from changing the hint after the user moves to another tab.
        when (binding.journalTabLayout.selectedTabPosition) {
            0 -> {
                diaryListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                    if (it != null)
                        if (binding.journalTabLayout.selectedTabPosition == 0)
                            binding.tapToAddDiaryTv.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
                }
            }
            1 -> {
                noteListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                    if (it != null)
                        if (binding.journalTabLayout.selectedTabPosition == 1)
                            binding.tapToAddDiaryTv.visibility = View.GONE
                }
            }

            else -> {
                listsListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                    if (it != null)
                        if (binding.journalTabLayout.selectedTabPosition == 2)
                            binding.tapToAddDiaryTv.visibility = View.GONE
                }
            }
        }

        // On each page change: saves the position for the next visit, tells the lists view model,
        // re-sends the filter state for diary or notes and attaches a hint observer for the new
        // page.
        binding.journalViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                PrefManager.setSelectedJournalTab(position)
                listsListViewModel.setSelectedTabPosition(position)
                when (position) {
                    1 -> {
                        // The isFilteredLiveData observers below act only while their own tab is
                        // selected.
                        noteListViewModel.reSendIsFiltered()
                        noteListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                            if (it != null)
                                binding.tapToAddDiaryTv.visibility = View.GONE
                        }
                    }
                    0 -> {
                        diaryListViewModel.reSendIsFiltered()
                        diaryListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                            if (it != null)
                                if (binding.journalTabLayout.selectedTabPosition == 0)
                                    binding.tapToAddDiaryTv.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
                        }
                    }
                    else -> {
                        listsListViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
                            if (it != null)
                                binding.tapToAddDiaryTv.visibility = View.GONE
                        }
                    }
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

        // Adds a diary entry or note depending on journalViewModel.isNotes; the hint is only made
        // visible on the diary tab.
        binding.tapToAddDiaryTv.setOnClickListener {
            addDiaryOrNote()
        }

        // Swaps the plain and filtered display-options icons, only in tab mode and only while the
        // diary tab is selected; a null action view is skipped.
        diaryListViewModel.isFilteredLiveData.observe(viewLifecycleOwner) { isFiltered ->
            if (isTabFragment && binding.journalTabLayout.selectedTabPosition == 0) {
                if (isFiltered) {
                    menuItemDisplayOption?.actionView?.visibility = View.GONE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.VISIBLE
                } else {
                    menuItemDisplayOption?.actionView?.visibility = View.VISIBLE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.GONE
                }
            }
        }

        // Same icon swap for the notes tab at position 1; the lists tab gets no filtered icon
        // here.
        noteListViewModel.isFilteredLiveData.observe(viewLifecycleOwner) { isFiltered ->
            if (isTabFragment && binding.journalTabLayout.selectedTabPosition == 1) {
                if (isFiltered) {
                    menuItemDisplayOption?.actionView?.visibility = View.GONE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.VISIBLE
                } else {
                    menuItemDisplayOption?.actionView?.visibility = View.VISIBLE
                    menuItemDisplayOptionFiltered?.actionView?.visibility = View.GONE
                }
            }
        }

        // Notes tag filter dialog: item taps go to the notes tag manager, the bottom view clears
        // all note filters, and its items follow filterByTagLiveData.
        tagsDisplayOptionsDialogFragment.showBottomView()
        tagsDisplayOptionsDialogFragment.headerTitle = resources.getString(R.string.tags_filter)
        tagsDisplayOptionsDialogFragment.setOnClickListener {
            noteListViewModel.menuTagsManager.itemClick(it)
        }
        tagsDisplayOptionsDialogFragment.setBottomViewOnClickListener {
            noteListViewModel.clearAllFilters()
        }
        noteListViewModel.filterByTagLiveData.observe(viewLifecycleOwner) {
            tagsDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // Diary tag filter dialog, wired like the notes one but clearing only diary tag filters
        // and with no header title.
        tagsDiaryDisplayOptionsDialogFragment.showBottomView()
        tagsDiaryDisplayOptionsDialogFragment.setOnClickListener {
            diaryListViewModel.menuDiaryTagsManager.itemClick(it)
        }
        tagsDiaryDisplayOptionsDialogFragment.setBottomViewOnClickListener {
            diaryListViewModel.clearDiaryTagAllFilters()
        }
        diaryListViewModel.filterByTagDiaryLiveData.observe(viewLifecycleOwner) {
            tagsDiaryDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // Item ids arrive as Long, so resource ids are converted before matching. Filter-by-tag
        // swaps this dialog for the diary tag dialog; send/print returns without dismissing when
        // the adapter has no diary page yet; unmatched ids go to the diary menu manager.
        diaryDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                R.id.display_options_journal_diary_filter_by_tag.toLong() -> {
                    diaryDisplayOptionsDialogFragment.dismiss()
                    tagsDiaryDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_diary_button_learn_more.toLong() -> {
                    openWebPage()
                    diaryDisplayOptionsDialogFragment.dismiss()
                }
                R.id.display_options_diary_button_send_print.toLong() -> {
                    val diaryFragment = pagerAdapter.getDiaryFragment() ?: return@setOnClickListener
                    // The page fragment must implement SocialShareInterface, or the cast throws a
                    // ClassCastException.
                    openPrintDialog(diaryFragment as SocialShareInterface)
                    diaryDisplayOptionsDialogFragment.dismiss()
                }
                R.id.display_options_diary_button_mini_guide.toLong() -> {
                    diaryDisplayOptionsDialogFragment.dismiss()
                    openMiniGuides()
                }
                else -> diaryListViewModel.menuManager.itemClick(it)
            }
        }

        // Pushes menu contents into the dialog on every change, whether or not the dialog is
        // showing.
        diaryListViewModel.displayOptionsLiveData.observe(viewLifecycleOwner) {
            diaryDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        noteListViewModel.displayOptionsLiveData.observe(viewLifecycleOwner) {
            notesDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // Notes dialog routing, like the diary one but without a learn-more item; unmatched ids go
        // to the notes menu manager.
        notesDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                R.id.display_options_journal_notes_filter_by_tag.toLong() -> {
                    notesDisplayOptionsDialogFragment.dismiss()
                    tagsDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_journal_notes_button_send_print.toLong() -> {
                    val noteFragment = pagerAdapter.getNoteFragment() ?: return@setOnClickListener
                    openPrintDialog(noteFragment as SocialShareInterface)
                    notesDisplayOptionsDialogFragment.dismiss()
                }
                R.id.display_options_journal_notes_button_mini_guide.toLong() -> {
                    notesDisplayOptionsDialogFragment.dismiss()
                    openMiniGuides()
                }
                else -> noteListViewModel.menuManager.itemClick(it)
            }
        }

        // The lists dialog handles only send/print itself; every other item goes to the lists menu
        // manager.
        listsDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                R.id.lists_options_journal_button_send_print.toLong() -> {
                    val listFragment = pagerAdapter.getListFragment() ?: return@setOnClickListener
                    openPrintDialog(listFragment as SocialShareInterface)
                    listsDisplayOptionsDialogFragment.dismiss()
                }
                else -> listsListViewModel.menuManager.itemClick(it)
            }
        }

        listsListViewModel.displayOptionsLiveData.observe(viewLifecycleOwner) {
            listsDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // Keeps isNotes in step with the page: true only for page 1, false for diary and lists.
        binding.journalViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                when (position) {
                    1 -> journalViewModel.isNotes = true
                    0 -> journalViewModel.isNotes = false
                    else -> journalViewModel.isNotes = false
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        binding.journalSearchView.init()
        binding.journalSearchView.setOnQueryTextListener(onQueryTextListener)

        // The view models are activity-scoped and would keep an earlier query, so each new view
        // starts with empty search text in all three; postValue delivers it later on the main
        // thread.
        diaryListViewModel.diarySearchTextLiveData.postValue("")
        noteListViewModel.noteSearchTextLiveData.postValue("")
        listsListViewModel.listsSearchTextLiveData.postValue("")

        // App shortcuts exist from API 25, so the shortcut action is checked only there;
        // "shortcut_add_note" opens the notes tab and starts a new note.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            when (activity?.intent?.action) {
                "shortcut_add_note" -> openNotesTabAddAddNote()
            }
        }

        // The first lambda registers a coach mark pointing at the plus button; the second adds an
        // item for the selected tab.
        movePlusButton(
            binding.plusButton,
            binding.plusButtonContainer,
            {
                //Coach Marks
                val message = requireActivity().getString(R.string.add_a_list)
                val arrowPosition = getViewPosition("JLF_MENU_ITEM_ADD")
                val pageKey = Page.PageNames.JournalFragment
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        binding.plusButton,
                        message,
                        arrowPosition,
                        pageKey
                    )
                )
            },
            {
                addDiaryOrNoteOrList()
            }
        )
    }

    /**
     * Opens the mini guide with the journaling guide type.
     */
    private fun openMiniGuides() {
        navigateToFragment(
            R.id.navigation_journal, R.id.journalFragment_to_miniGuideFragment,
            bundleOf("GUIDE_TYPE" to MiniGuideType.Journaling)
        )
    }

    /**
     * Selecting tab and page runs the page listeners, which set isNotes to true before
     * addDiaryOrNote reads it. Clearing the intent action stops the shortcut from firing again
     * when the view is recreated.
     */
    private fun openNotesTabAddAddNote() {
        binding.journalTabLayout.getTabAt(1)?.select()
        binding.journalViewPager.currentItem = 1
        addDiaryOrNote()
        activity?.intent?.action = null
    }

    /**
     * WebActivity receives the page title and address as the "title" and "url" extras.
     */
    private fun openWebPage() {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.learn_more_title_journal))
        intent.putExtra("url", resources.getString(R.string.learn_more_url_journal))
        startActivity(intent)
    }

    /**
     * Submit returns false so the search view's default handling runs. Each text change is
     * lowercased and sent to all three view models whatever tab is shown; a null text changes
     * nothing.
     */
    private val onQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
            return false
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            newText?.let {
                diaryListViewModel.diarySearchTextLiveData.postValue(it.lowercase())
                noteListViewModel.noteSearchTextLiveData.postValue(it.lowercase())
                listsListViewModel.listsSearchTextLiveData.postValue(it.lowercase())
            }
            return true
        }
    }

    /**
     * Scoped mode inflates the task diary menu and leaves both icon references null.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!isTabFragment)
            inflater.inflate(R.menu.display_options_task_diary, menu)
        else {
            inflater.inflate(R.menu.display_options_diary, menu)
            menuItemDisplayOption = menu.findItem(R.id.display_options_diary)
            menuItemDisplayOptionFiltered = menu.findItem(R.id.display_options_filtered)
        }
    }

    /**
     * Returns true for every item, matched or not. The display-options items open the dialog for
     * the selected tab: 1 notes, 0 diary, anything else lists. The dashboard is open only to the
     * premium plan; other plans get the upgrade dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.display_options_diary,
            R.id.display_options_filtered -> {
                when (binding.journalTabLayout.selectedTabPosition) {
                    1 -> {
                        notesDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                    }
                    0 -> {
                        diaryDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                    }
                    else -> {
                        listsDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                    }
                }
            }
            R.id.display_option_check_in -> {
                navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_midDayCheckInFragment)
            }
            R.id.display_options_mood_meter -> {
                navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_moodMeterFragment)
            }
            R.id.dashboard -> {
                val currentAccount = Account.currentAccount()
                // The plan comes from the current account, or from the account manager's
                // authorized plan when there is no current account.
                val plan = currentAccount?.plan ?: DAL.getInstance().accountManager.authorizedPlan
                if (plan != Account.Plan.Premium) {
                    val appNamePremium = ApplicationUtil.getString().appNamePremium
                    val message = getString(R.string.share_dashboard_access, ApplicationUtil.getString().appNamePremium)
                    openDialog(appNamePremium, message)
                } else
                    navigateToFragment(R.id.navigation_journal, R.id.action_journalFragment_to_dashboardTipsFragment)
            }
        }

        return true
    }

    /**
     * Tabs 0 and 1 go to addDiaryOrNote, which then chooses by isNotes; any other tab adds a list.
     */
    private fun addDiaryOrNoteOrList() {
        if (binding.journalTabLayout.selectedTabPosition == 0 || binding.journalTabLayout.selectedTabPosition == 1)
            addDiaryOrNote()
        else
            addList()
    }

    private fun addDiaryOrNote() {
        journalSize = 0

        val currentAccount = Account.currentAccount()
        val plan = currentAccount?.plan ?: DAL.getInstance().accountManager.authorizedPlan

        // Only the free plan is limited; any other plan adds directly.
        if (plan == Account.Plan.Free) {
            if (!journalViewModel.isNotes) {
                if (diaryListViewModel.dataSetLiveData.value != null) {
                    // Diary data is a map of groups to entry lists, so entries are summed across
                    // groups: groups of 3 and 2 give 5, and with a limit of 5 the check 5 >= 5
                    // shows the dialog. A null cast result returns without adding; no data at all
                    // leaves the total at 0 and adds.
                    val items = diaryListViewModel.dataSetLiveData.value as Map<String, List<Diary>>? ?: return
                    for (item in items)
                        journalSize += item.value.size
                }
                if (journalSize >= numberOfFreeItems(LimitedItemsType.DIARY)) {
                    val advancedOrPremium = ApplicationUtil.getString().advancedOrPremium
                    val message = getString(
                        R.string.journal_limitation_message,
                        numberOfFreeItems(LimitedItemsType.DIARY).toString(), advancedOrPremium
                    )
                    openDialog(advancedOrPremium, message)
                } else
                    addDiary()
            } else {
                // With no note data loaded yet, the limit check is skipped and the editor opens; a
                // null list counts as 0.
                if (noteListViewModel.dataSetLiveData.value != null) {
                    val items = noteListViewModel.dataSetLiveData.value as List<Note>?
                    if ((items?.size ?: 0) >= numberOfFreeItems(LimitedItemsType.NOTE)) {
                        val advancedOrPremium = ApplicationUtil.getString().advancedOrPremium
                        val message = getString(
                            R.string.note_limitation_message,
                            numberOfFreeItems(LimitedItemsType.NOTE).toString(), advancedOrPremium
                        )
                        openDialog(advancedOrPremium, message)
                        return
                    }
                }
                navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_editNoteFragment)
            }
        } else {
            if (!journalViewModel.isNotes)
                addDiary()
            else
                navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_editNoteFragment)
        }
    }

    /**
     * Passes the object id and name so a diary entry made in scoped mode stays tied to that
     * object.
     */
    private fun addDiary() {
        navigateToFragment(
            R.id.navigation_journal, R.id.journalFragment_to_addDiaryFragment,
            bundleOf("object_id" to objId, "object_name" to objName)
        )
    }

    private fun addList() {
        journalSize = 0

        val currentAccount = Account.currentAccount()
        val plan = currentAccount?.plan ?: DAL.getInstance().accountManager.authorizedPlan

        // Free accounts may hold one list: a count of 1 or more shows the dialog, with "1" filled
        // into the message as text.
        if (plan == Account.Plan.Free) {
            if (listsListViewModel.listCount() >= 1) {
                val premium = getString(R.string.unlimited_lists)
                val message = getString(R.string.journal_limitation_message_lists, "1", premium)
                openDialog(premium, message)
            } else
                navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_addListsFragment)
        } else
            navigateToFragment(R.id.navigation_journal, R.id.journalFragment_to_addListsFragment)
    }

    /**
     * The bundle carries the trigger message and screen name. It is logged as a
     * "subscription_impression" event, then passed to the upgrade page when OK is tapped.
     */
    private fun openDialog(appName: String, message: String) {
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to this.screenEventName
        )

        val impression = JSONObject()
        impression.put("layout", "Upgrade Account Popup")
        impression.put("triggered_by", bundle.getString("triggered_by"))
        impression.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", impression)

        val alert =
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
        alert.setTitle(appName)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.navigation_journal, R.id.journalFragment_to_accountStatusFragment,
                    R.id.journalFragment_to_accountStatusNewFragment, bundle
                )
            }
            .create()
            .show()
    }

    /**
     * Removes the coach mark page added in onViewCreated and stops any playback started from the
     * journal before the binding is released.
     */
    override fun onDestroyView() {
        //Coach Marks
        CoachMarkController.removePage(Page.PageNames.JournalFragment)

        PlayerHelper.selectedFile = null
        PlayerHelper.stopPlayer()
        _binding = null
        super.onDestroyView()
    }

}
