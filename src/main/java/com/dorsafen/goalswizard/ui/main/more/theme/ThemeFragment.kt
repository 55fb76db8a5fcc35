/*
 * Shows the theme list and an automatic-mode switch, and recreates the host activity when the view
 * model reports that the theme setting changed. onViewCreated builds the adapter with all themes
 * and this fragment as the click listener. It then observes the selected theme so the checkmark
 * follows it. Row taps and switch taps both go to the view model first, and only a true result
 * triggers the recreate.
 */
package com.dorsafen.goalswizard.ui.main.more.theme

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ThemeFragmentBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.ThemeData

class ThemeFragment : BaseFragment(true), OnThemeItemClickListener {

    private val themeViewModel: ThemeViewModel by viewModels()
    private var _binding: ThemeFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private var themeAdapter: ThemeAdapter? = null

    override val screenEventName: String
        get() = "Theme"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the framework does not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.theme)
        _binding = ThemeFragmentBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.fragment_theme_rv)
        themeAdapter = ThemeAdapter()
        themeAdapter?.setThemeData(themeViewModel.getAllThemes(), this)
        recyclerView.adapter = themeAdapter
        // Tied to the view lifecycle, so observing stops when the view is destroyed; a null value
        // would throw at the !!.
        themeViewModel.getThemesLiveData().observe(viewLifecycleOwner, {
            themeAdapter?.setSelectedTheme(it!!)
        })
        // Detach the listener while restoring the stored switch state
        binding.automaticModeSwitch.setOnClickListener(null)
        binding.automaticModeSwitch.isChecked = themeViewModel.isAutoTheme()
        binding.automaticModeSwitch.setOnClickListener {
            // Reads isChecked after the click has toggled it, so the new state is passed on.
            if (themeViewModel.setIsAutoThemeMode(binding.automaticModeSwitch.isChecked)) {
                colorThemeDidChange()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Returns true for every item, so no menu selection reaches other handlers.
        return true
    }

    override fun themeItemClicked(theme: ThemeData) {
        if (themeViewModel.setSelectedTheme(theme)) {
            colorThemeDidChange()
        }
    }

    private fun colorThemeDidChange() {
        // Rebuilds the activity and this fragment so the changed theme setting takes effect.
        requireActivity().recreate()
    }
}
