/*
 * Shows the Reality Check question-and-answer list from RealityCheckViewModel in a RecyclerView,
 * and saves the view model's state each time the fragment pauses. During onboarding it records
 * itself as a step, offers only a "next" menu, hides the bottom navigation and swallows the back
 * key. Outside onboarding it offers both "back" and "next". "Next" follows the
 * reality_check_fragment_to_life_chart_fragment action, and "back" pops the back stack.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.databinding.FragmentRealityCheckBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.RealityCheckViewModel

class RealityCheckFragment : BaseFragment(true) {

    override val screenEventName: String get() = "Reality_Check"
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!

    private val realityCheckViewModel: RealityCheckViewModel by viewModels()
    private var _binding: FragmentRealityCheckBinding? = null

    /**
     * Set in onCreate so that it is ready before onCreateOptionsMenu inflates it.
     */
    var menuId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        onBoardingViewModel.addStep(screenEventName)

        menuId = if (onBoardingViewModel.isOnBoardingProcess()) {
            R.menu.next
        } else {
            R.menu.back_next
        }

        // The view event is sent only during onboarding and only when a temporary username is
        // stored. The Goals Wizard or Success Wizard event is chosen by isGoalsWizard.
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.getTempUsername().isNullOrEmpty()) {
            if (ApplicationUtil.isGoalsWizard()) AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.RealityCheckGWView)
            else AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.RealityCheckSWView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentRealityCheckBinding.inflate(inflater, container, false)

        setTitle(R.string.reality_check)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (onBoardingViewModel.isOnBoardingProcess()) {
            // A view only gets key events while it has focus, so the key listener below can catch
            // back presses only after it is focusable and focused.
            this.view?.isFocusableInTouchMode = true
            this.view?.requestFocus()
            getMainActivity()?.getBottomNav()?.visibility = View.GONE
            // Swallow the back key while onboarding
            this.view?.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }

        val adapter = QuestionAnswersAdapter()

        with(binding.realityCheckRv) {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
            this.adapter = adapter
        }

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // late update never touches a released binding. Null values are ignored, and each non-null
        // list redraws every row.
        realityCheckViewModel.dataSource.observe(viewLifecycleOwner) { data ->
            data?.let {
                adapter.setData(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause stores the answers whenever the user leaves this screen or the
        // app.
        realityCheckViewModel.save()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(menuId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next -> {
                navigateToFragment(R.id.reality_check_fragment, R.id.reality_check_fragment_to_life_chart_fragment)
            }
            R.id.back -> {
                navController?.popBackStack()
            }
        }

        // Returns true for any item, including ids that neither branch handles.
        return true
    }
}
