/*
 * Runs a two-tab screen whose tabs are linked to a ViewPager2, where getInstance maps page 0 to
 * StopwatchFragment and any other page to TimerFragment. The local duration copies the
 * activity-scoped view model's taskDuration. That value decides whether picking a non-first tab
 * opens a time picker first, and whether a zero duration sends the app back to start_activity.
 * Menu actions end the session through done or doneAndNext, which save through the view model on
 * the main dispatcher and show any WizardException message in a dialog. ClosingService is stopped
 * in onStart and started in onStop, and TimeKeeperController holds a close listener that calls
 * done(true).
 */
package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.NavOptions
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTimekeeperBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.WizardException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TimekeeperFragment : BaseFragment(false) {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws.
     */
    private var _binding: FragmentTimekeeperBinding? = null
    private val binding get() = _binding!!
    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()
    private lateinit var viewPagerAdapter: TimekeeperViewPagerAdapter
    /**
     * Last value seen from taskDuration, 0 until the first emission. openTimer splits it with /60
     * and %60, so 135 opens the picker at 2 and 15.
     */
    private var duration = 0
    /**
     * Registered with TimeKeeperController in onViewCreated; when it fires, the session is saved
     * with saveShP true.
     */
    private val closeListener = object : AppCloseListener {
        override fun onClose() {
            done(true)
        }
    }

    /**
     * When true, the back_done menu is used even for a daily ritual.
     */
    private var fromTrackingHistory = false

    // actionbar (next)
    private var nextButton: MenuItem? = null
    /**
     * Both items are looked up only for a daily ritual; otherwise they stay null and
     * updateOptionsMenu changes nothing.
     */
    private var doneButton: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.TimekeeperView)

        // Missing arguments and a missing key both give false.
        fromTrackingHistory = arguments?.getBoolean("from_tracking_history", false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.timekeeper))

        _binding = FragmentTimekeeperBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // done also removes this listener after it navigates; this call covers a fragment that is
        // destroyed without going through done.
        TimeKeeperController.removeTimeChangeListener()
    }

    companion object {
        fun getInstance(position: Int): Fragment {
            return when (position) {
                0 -> StopwatchFragment()
                else -> TimerFragment()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabElementsList: MutableList<String> = ArrayList()
        tabElementsList.add(getString(R.string.stopwatch))
        tabElementsList.add(getString(R.string.timer))

        // If the host is not MainActivity, the method returns before the adapter, the tabs, the
        // duration observer or the close listener are set up.
        val mainActivity = activity as? MainActivity ?: return
        viewPagerAdapter = TimekeeperViewPagerAdapter(mainActivity, tabElementsList.size)
        binding.timekeeperViewPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        binding.timekeeperViewPager.adapter = viewPagerAdapter

        TabLayoutMediator(
            binding.timekeeperTabLayout, binding.timekeeperViewPager
        ) { tab, position ->
            tab.text = tabElementsList[position]
        }.attach()

        binding.timekeeperTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // With no duration set, selecting any tab other than the first opens the picker
                // instead of stopping the stopwatch; the picker's callbacks may move the selection
                // back to tab 0.
                if (duration == 0 && tab.position != 0) {
                    openTimer()
                    return
                }
                // Choosing one mode stops the other, so only one of stopwatch and timer runs at a
                // time.
                if (binding.timekeeperTabLayout.selectedTabPosition == 0) { // stopwatch tab
                    // cancel timer
                    timekeeperViewModel.stopTimer()
                } else {    // timer tab
                    // cancel stopwatch
                    timekeeperViewModel.stopStopwatch()
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        val timerObserver = Observer<Int> { integer ->
            if (integer != null) {
                duration = integer
                // A zero duration while a non-first tab is selected navigates to start_activity
                // with this fragment's arguments, popping the existing start_activity entry
                // inclusively, so the destination replaces it rather than stacking.
                if (duration == 0 && binding.timekeeperTabLayout.selectedTabPosition != 0) {
                    navController?.navigate(
                        R.id.start_activity,
                        arguments,
                        NavOptions.Builder().setPopUpTo(
                            R.id.start_activity,
                            true
                        ).build()
                    )
                } else if (duration != 0 && binding.timekeeperTabLayout.selectedTabPosition != 1 && timekeeperViewModel.checkUnit(
                        TimekeeperUnitType.TIMER.value
                    ) && !timekeeperViewModel.stopWatcherWorking()
                ) {
                    binding.timekeeperTabLayout.getTabAt(1)?.select()
                    binding.timekeeperViewPager.currentItem = 1
                }
            }
        }
        timekeeperViewModel.taskDuration.observe(viewLifecycleOwner, timerObserver)
        TimeKeeperController.setTimeLineListener(closeListener)
    }

    private fun openTimer() {
        // The listener's duration parameter shadows the field, so onCancel has to reach the field
        // through this@TimekeeperFragment.
        val timePicker = TimePickerDialog(duration / 60, duration % 60, object : TimePickerDialog.TimeChangeListener {
            override fun onChangeTime(duration: Int) {
                // A chosen zero moves back to tab 0 before storing it; _binding? is used because
                // the view may already be destroyed when the callback runs.
                if (duration == 0) {
                    _binding?.timekeeperTabLayout?.getTabAt(0)?.select()
                    _binding?.timekeeperViewPager?.currentItem = 0
                }
                timekeeperViewModel.setDuration(duration)
            }

            override fun onCancel() {
                if (this@TimekeeperFragment.duration == 0) {
                    _binding?.timekeeperTabLayout?.getTabAt(0)?.select()
                    _binding?.timekeeperViewPager?.currentItem = 0
                }
            }

        })
        val transaction = requireActivity().supportFragmentManager.beginTransaction()

        // Back presses and outside touches cannot dismiss the picker.
        timePicker.isCancelable = false
        timePicker.show(transaction, "TagTimePickerDialog")
    }

    override fun onStart() {
        super.onStart()
        try {
            // Paired with startService in onStop, so the service runs only while this fragment is
            // stopped. Any exception is printed and swallowed.
            requireActivity().stopService(Intent(requireContext(), ClosingService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The first matching branch wins, so fromTrackingHistory takes precedence over
        // isDailyRitual.
        inflater.inflate(
            when {
                fromTrackingHistory -> R.menu.back_done
                timekeeperViewModel.isDailyRitual -> R.menu.back_done_next
                else -> R.menu.timekeeper
            }, menu
        )
        if (timekeeperViewModel.isDailyRitual) {
            doneButton = menu.findItem(R.id.done)
            nextButton = menu.findItem(R.id.next)
        }
    }

    private fun updateOptionsMenu() {
        // Runs in onResume and after doneAndNext finishes, since saving and preparing the next
        // occurrence can change isLastOccurrence.
        if (timekeeperViewModel.isLastOccurrence) {
            doneButton?.actionView?.visibility = View.VISIBLE
            nextButton?.actionView?.visibility = View.GONE
        } else {
            doneButton?.actionView?.visibility = View.GONE
            nextButton?.actionView?.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        updateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                // The flag is set before done(false) starts saving.
                timekeeperViewModel.backButtonTouched.value = true
                done(false)
            }
            R.id.tracking_history -> {
                openTrackingHistory()
            }
            // A daily ritual asks through a dialog first; anything else saves directly with
            // clickDone true.
            R.id.done, R.id.next -> {
                if (timekeeperViewModel.isDailyRitual) {
                    if (timekeeperViewModel.isLastOccurrence) {
                        showSubroutineOccurrenceLastDialog()
                    } else {
                        showSubroutineOccurrenceNextDialog()
                    }
                } else {
                    done(false, true)
                }
            }
        }
        return true
    }

    /**
     * Has three outcomes. Positive completes the subroutine and prepares the next occurrence on
     * this same screen. Neutral saves without completing and leaves. Negative completes and
     * leaves.
     */
    private fun showSubroutineOccurrenceNextDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.next_subroutine_timer_message))
        builder.setPositiveButton(
            getString(R.string.complete_continue)
        ) { _, _ ->
            doneAndNext(false, true, true).invokeOnCompletion {
                updateOptionsMenu()
            }
        }
        builder.setNeutralButton(getString(R.string.no)) { _, _ ->
            done(false, true)
        }
        builder.setNegativeButton(
            getString(R.string.complete_wait)
        ) { _, _ ->
            done(saveShP = false, clickDone = true, completeSubRoutine = true)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Yes completes the subroutine and leaves; No saves without completing and leaves.
     */
    private fun showSubroutineOccurrenceLastDialog() {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
        builder.setCancelable(false)
        builder.setMessage(getString(R.string.subroutine_last_occurrance_complete_message))
        builder.setPositiveButton(getString(R.string.yes)) { _, _ ->
            done(saveShP = false, clickDone = true, completeSubRoutine = true)
        }
        builder.setNegativeButton(getString(R.string.no)) { _, _ ->
            done(false, true)
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun openTrackingHistory() {
        navigateToFragment(
            R.id.start_activity,
            R.id.startActivityFragment_to_trackingHistoryFragment,
            bundleOf("from_timekeeper" to true)
        )
    }

    /**
     * Launched in GlobalScope, so the job is not cancelled with the fragment. Order matters: save,
     * then pop up to and including start_activity, then drop the listener. If save throws a
     * WizardException, no navigation or removal happens, and the message is shown only while a
     * context is attached. Other exceptions are not caught.
     */
    fun done(saveShP: Boolean, clickDone: Boolean = false, completeSubRoutine: Boolean = false) =
        GlobalScope.launch(Dispatchers.Main) {
            try {
                timekeeperViewModel.save(saveShP, clickDone, completeSubRoutine)
                navController?.popBackStack(R.id.start_activity, true)
                TimeKeeperController.removeTimeChangeListener()
            } catch (e: WizardException) {
                e.message?.let {
                    context?.let { ctx ->
                        showDialog(
                            ctx,
                            it
                        )
                    }
                }
            }
        }


    /**
     * Same save and error handling as done, but the fragment stays in place and the view model
     * prepares the next timekeeper instead of navigating.
     */
    private fun doneAndNext(
        saveShP: Boolean,
        clickDone: Boolean = false,
        completeSubRoutine: Boolean = false
    ) = GlobalScope.launch(Dispatchers.Main) {
        try {
            timekeeperViewModel.save(saveShP, clickDone, completeSubRoutine)
            timekeeperViewModel.prepareNextTimeKeeper()
        } catch (e: WizardException) {
            e.message?.let {
                context?.let { ctx ->
                    showDialog(
                        ctx,
                        it
                    )
                }
            }
        }
    }

    override fun onStop() {
        try {
            // The service is started before super.onStop, so it begins while the fragment is still
            // in its stop callback.
            requireActivity().startService(Intent(requireContext(), ClosingService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStop()
    }
}
