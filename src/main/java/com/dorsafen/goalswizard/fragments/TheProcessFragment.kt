/*
 * Shows the process screen and sends the user on to setting a new goal. On creation it records the
 * screen name as a step with the onboarding view model. It sends an analytics view event only
 * while onboarding and only when a temporary username is set. The image, the button and the start
 * menu item all take the same navigation action to the new-goal screen, while the back item pops
 * the back stack. The view binding exists only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTheProcessBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.utils.AnalyticsUtils

/**
 * Fragment showing the process screen.
 */
class TheProcessFragment : BaseFragment(false) {

    private var _binding: FragmentTheProcessBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so use it only while the view
     * exists.
     */
    private val binding get() = _binding!!

    override val screenEventName: String get() {
        return "The_Process"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the back and
        // start items never appear.
        setHasOptionsMenu(true)
        onBoardingViewModel.addStep(screenEventName)

        // Send the view event only during onboarding with a temporary username set
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.getTempUsername().isNullOrEmpty()) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.TheProcessView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentTheProcessBinding.inflate(inflater, container, false)
        val rootView = binding.root
        setTitle(R.string.the_process)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment holds no views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.processIv.setOnClickListener {
            navigateToFragment(
                R.id.the_process_fragment,
                R.id.the_process_fragment_to_set_new_goal_fragment
            )
        }
        binding.processLetsGoBtn.setOnClickListener {
            navigateToFragment(
                R.id.the_process_fragment,
                R.id.the_process_fragment_to_set_new_goal_fragment
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_start, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.start ->
                navigateToFragment(
                    R.id.the_process_fragment,
                    R.id.the_process_fragment_to_set_new_goal_fragment
                )
            R.id.back ->
                navController?.popBackStack()
        }
        // Returns true for every item, unmatched ones included, so each selection counts as
        // handled.
        return true
    }
}
