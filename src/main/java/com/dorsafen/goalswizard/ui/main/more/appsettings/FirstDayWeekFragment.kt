/*
 * Lets the user pick the first day of the week from three radio buttons and saves the choice. When
 * the view is created, the value stored in PrefManager checks one button, and only after that is
 * the change listener attached, so restoring the selection writes nothing back. Each later
 * selection is written both to PrefManager and to the AppSettingsViewModel, which this fragment
 * creates and initializes in onCreate. The view binding exists only between onCreateView and
 * onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.more.appsettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentFirstDayWeekBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import java.util.Calendar

class FirstDayWeekFragment : BaseFragment(true) {


    private lateinit var appSettingsViewModel: AppSettingsViewModel

    private var _binding: FragmentFirstDayWeekBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that span.
     */
    private val binding get() = _binding!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        appSettingsViewModel = ViewModelProvider(this).get(AppSettingsViewModel::class.java)
        appSettingsViewModel.initialize()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.first_day_of_week)
        _binding = FragmentFirstDayWeekBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only Sunday and Monday have buttons of their own; any other stored value, Saturday or
        // not, checks the first button.
        when (PrefManager.getFirstDayOfTheWeek()) {
            Calendar.SUNDAY -> {
                binding.firstDayWeekRbTwo.isChecked = true
            }
            Calendar.MONDAY -> {
                binding.firstDayWeekRbTree.isChecked = true
            }
            else -> {
                binding.firstDayWeekRbOne.isChecked = true
            }
        }
        // The first button maps to Saturday, the second to Sunday and the third to Monday; any
        // other ID is ignored and nothing is saved.
        binding.roleRadioGroup.setOnCheckedChangeListener{_,ID ->
            when (ID) {
                R.id.first_day_week_rb_one -> {
                    PrefManager.setFirstDayOfTheWeek(Calendar.SATURDAY)
                    appSettingsViewModel.setFirstWeekOfTheDay(Calendar.SATURDAY)
                }
                R.id.first_day_week_rb_two -> {
                    PrefManager.setFirstDayOfTheWeek(Calendar.SUNDAY)
                    appSettingsViewModel.setFirstWeekOfTheDay(Calendar.SUNDAY)
                }
                R.id.first_day_week_rb_tree -> {
                    PrefManager.setFirstDayOfTheWeek(Calendar.MONDAY)
                    appSettingsViewModel.setFirstWeekOfTheDay(Calendar.MONDAY)
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }

        // Reports every item as handled, including items other than back.
        return true
    }
}
