/*
 * Shows a tabbed picker of goals, activities, routines, habits, diary entries, notes and, in one
 * build flavor, lists, so records can be chosen for sharing with a collaborator. The collaborator
 * email from the fragment arguments starts the view model. The view model's combined data set is
 * then split into seven per-tab lists, which the pager adapter receives once and which are
 * refilled in place. Search text and the adapter's selection and status callbacks go straight to
 * the view model. The Done menu item asks it to share before leaving the screen.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2.ORIENTATION_HORIZONTAL
import com.google.android.material.tabs.TabLayoutMediator
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAddSharedBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord.AddShareRecordViewPagerAdapter.ItemType
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.Task

class AddSharedRecordFragment : BaseFragment(true) {

    private val addSharedRecordViewModel by viewModels<AddSharedRecordViewModel>()

    /**
     * Per-tab sources, each entry pairing an ObjectStatus with the item type and record;
     * activities, routines and habits all hold Task records but are kept apart by their
     * SharePagerType tag.
     */
    private val dataSourceGoal = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Goal>>>()
    private val dataSourceActivity = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Task>>>()
    private val dataSourceRoutines = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Task>>>()
    private val dataSourceHabits = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Task>>>()
    private val dataSourceDiary = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Diary>>>()
    private val dataSourceNote = mutableListOf<Pair<ObjectStatus, Pair<ItemType, Note>>>()
    private val dataSourceList = mutableListOf<Pair<ObjectStatus, Pair<ItemType, SWList>>>()

    /**
     * Stays null when the fragment has no arguments.
     */
    private var collaboratorEmail : String? = null

    private var _binding: FragmentAddSharedBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private var viewPagerAdapter : AddShareRecordViewPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title is set here, before the view is inflated, rather than in onViewCreated.
        setTitle(R.string.add_shared_record)

        _binding = FragmentAddSharedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive while the fragment
        // itself remains.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.AddSharedRecordView)

        arguments?.apply {
            // A missing key yields the default passed here rather than null.
            collaboratorEmail = getString("collaborator_email", "")
        }

        // The email must be set before the observers below can receive data based on it.
        addSharedRecordViewModel.initialize(collaboratorEmail)

        addSharedRecordViewModel.setSubtitle.observe(viewLifecycleOwner, ::setSubtitle)

        // The observer is registered before viewPagerAdapter is assigned. If a data set arrives
        // while the adapter is still null, the lists are filled anyway and the safe call just
        // skips the notify.
        addSharedRecordViewModel.dataSetLiveData.observe(viewLifecycleOwner) { newDataSet ->
            newDataSet?.run {
                // All seven lists are cleared on every update, so each emission replaces the whole
                // content rather than adding to it.
                dataSourceGoal.clear()
                dataSourceActivity.clear()
                dataSourceRoutines.clear()
                dataSourceHabits.clear()
                dataSourceDiary.clear()
                dataSourceNote.clear()
                dataSourceList.clear()

                // Split the combined data set into the per-tab data sources
                newDataSet.forEach {
                    // The SharePagerType tag alone picks the target list and the cast. For
                    // example, a Routine-tagged Task goes to dataSourceRoutines, never to the
                    // activity list.
                    when (it.first) {
                        SharePagerType.Goal -> dataSourceGoal.add(it.second as Pair<ObjectStatus, Pair<ItemType, Goal>>)
                        SharePagerType.Activity -> dataSourceActivity.add(it.second as Pair<ObjectStatus, Pair<ItemType, Task>>)
                        SharePagerType.Routine -> dataSourceRoutines.add(it.second as Pair<ObjectStatus, Pair<ItemType, Task>>)
                        SharePagerType.Habit -> dataSourceHabits.add(it.second as Pair<ObjectStatus, Pair<ItemType, Task>>)
                        SharePagerType.Diary -> dataSourceDiary.add(it.second as Pair<ObjectStatus, Pair<ItemType, Diary>>)
                        SharePagerType.Note -> dataSourceNote.add(it.second as Pair<ObjectStatus, Pair<ItemType, Note>>)
                        SharePagerType.List -> dataSourceList.add(it.second as Pair<ObjectStatus, Pair<ItemType, SWList>>)
                    }
                }

                // The lists are mutated in place rather than reassigned, because the adapter was
                // given these same list objects at construction.
                viewPagerAdapter?.notifyDataSetChanged()
            }
        }

        binding.addSharedSearchView.init()
        binding.addSharedSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            // Returning false lets SearchView run its default submit handling after the keyword is
            // posted.
            override fun onQueryTextSubmit(query: String?): Boolean {
                addSharedRecordViewModel.searchKeyWordLiveData.postValue(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every keystroke posts the keyword, and postValue delivers it on the main thread
                // later, so a burst of typing may deliver only the latest value.
                addSharedRecordViewModel.searchKeyWordLiveData.postValue(newText)
                return false
            }

        })

        // Titles are added in page order (0 goals through 5 notes, then 6 lists), so there are six
        // titles unless the flavor check adds the seventh.
        val tabTitles = arrayListOf<String>().apply {
            add(getString(R.string.goals))
            add(getString(R.string.activities))
            add(getString(R.string.routines))
            add(getString(R.string.habits))
            add(getString(R.string.diary))
            add(getString(R.string.notes))
            if (ApplicationUtil.flavor == "ProductivityWizard") {
                add(getString(R.string.lists))
            }
        }


        viewPagerAdapter = AddShareRecordViewPagerAdapter(
            tabTitles,
            dataSourceGoal,
            dataSourceActivity,
            dataSourceRoutines,
            dataSourceHabits,
            dataSourceDiary,
            dataSourceNote,
            dataSourceList,
            object : AddShareRecordClickListener {
                override fun selectedAll(pagerType: SharePagerType) {
                    addSharedRecordViewModel.selectedAll(pagerType)
                }

                override fun unSelectedAll(pagerType: SharePagerType) {
                    addSharedRecordViewModel.unSelectedAll(pagerType)
                }

                override fun selectedItem(item: Pair<SharePagerType, IShareObject>) {
                    addSharedRecordViewModel.selectedItem(item)
                }

                override fun unSelectedItem(item: Pair<SharePagerType, IShareObject>) {
                    addSharedRecordViewModel.unSelectedItem(item)
                }

                override fun setStatus(item: Pair<ObjectStatus, IShareObject>) {
                    addSharedRecordViewModel.updateStatusList(item)
                }
            })

        binding.apply {
            addSharedViewPager.orientation = ORIENTATION_HORIZONTAL
            addSharedViewPager.adapter = viewPagerAdapter
        }

        TabLayoutMediator(
            binding.addSharedTabLayout, binding.addSharedViewPager
        ) { tab, position -> tab.text = tabTitles[position] }.attach()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.done -> {
                // share() is called before popping so the request starts while the view model is
                // still in scope.
                addSharedRecordViewModel.share()
                navController?.popBackStack()
            }
        }
        // Returns true for every item, including ids other than back and done.
        return true
    }
}
