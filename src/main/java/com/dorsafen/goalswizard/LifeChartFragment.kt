/*
 * Builds one seek-bar row per entry of life_chart_areas, then looks up today's NewLifeChart and
 * moves the bars to its stored scores. Next saves the chart and the day's diary entry in a
 * coroutine that first waits for that lookup, so an existing chart is updated rather than a second
 * one made. rows, lifeChart and lookup are the state shared by the view setup and save. Where it
 * then goes depends on whether onboarding was running when Next was pressed.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.databinding.FragmentLifeChartBinding
import com.dorsafen.goalswizard.databinding.ListItemLifeChartAreaBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The life chart, after the reality check: a score from 0 to 10 for each area of life. Next keeps
 * one NewLifeChart a day and the day's "My Life Chart" diary entry, then goes on to the dreams in
 * onboarding, or back to where the reality check was opened.
 */
class LifeChartFragment : BaseFragment(false) {

    override val screenEventName: String get() = "Life_Chart"

    private var _binding: FragmentLifeChartBinding? = null
    private val binding get() = _binding!!

    /**
     * The key that both the chart and diary lookups match on; fixed when the fragment is created,
     * so a screen left open past midnight keeps the earlier day.
     */
    private val today = Date().toStringFormat("MM/dd/yyyy")
    private var lifeChart: NewLifeChart? = null
    private var lookup: Job? = null
    private val rows = mutableListOf<ListItemLifeChartAreaBinding>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registers this screen as an onboarding step each time the fragment is created.
        onBoardingViewModel.addStep(screenEventName)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.life_chart)
        _binding = FragmentLifeChartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated view must not keep the row bindings of the previous one.
        rows.clear()
        for (area in resources.getStringArray(R.array.life_chart_areas)) {
            // attachToParent is true, so each row is added to the container as it is inflated.
            val row = ListItemLifeChartAreaBinding.inflate(layoutInflater, binding.lifeChartAreasContainer, true)
            row.lifeAreaTv.text = area
            row.lifeAreaSb.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    row.lifeAreaValueTv.text = progress.toString()
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
            // The listener fires only on changes, so the label is seeded with the starting
            // progress.
            row.lifeAreaValueTv.text = row.lifeAreaSb.progress.toString()
            rows.add(row)
        }
        // A chart already made today is shown again, to be changed.
        lookup = viewLifecycleOwner.lifecycleScope.launch {
            val found = NewLifeChart.find(buildQuery("newLifeChart", "date = ?", today)).await().firstOrNull()
            // A chart already held is kept when the query finds nothing.
            lifeChart = found ?: lifeChart
            // Stops if the view was destroyed during the query or there is no chart for today.
            if (_binding == null || found == null) return@launch
            for (row in rows) {
                // Scores are matched by area name, not position: stored areas [Health, Career]
                // with values [7, 4] set the Career bar to 4 even if the array's order changed.
                // Areas not in the stored chart keep their bar, and a missing value gives 0.
                val index = found.areas.indexOf(row.lifeAreaTv.text.toString())
                if (index >= 0) row.lifeAreaSb.progress = found.values.getOrElse(index) { 0 }
            }
        }
    }

    private fun save() {
        // Read before the coroutine, so navigation follows the state at the moment Next was
        // pressed.
        val onBoarding = onBoardingViewModel.isOnBoardingProcess()
        lifecycleScope.launch {
            // Waiting for the lookup makes lifeChart hold today's stored chart if there is one;
            // saving earlier would create a second chart for the day.
            lookup?.join()
            val chart = (lifeChart ?: NewLifeChart()).apply {
                date = today
                areas = rows.map { it.lifeAreaTv.text.toString() }
                values = rows.map { it.lifeAreaSb.progress }
            }
            lifeChart = chart
            chart.save().await()
            // One diary entry per day under this subject: a found entry is reused, with its body
            // emptied and its time refreshed.
            val diary = Diary.find(buildQuery("diary", "messageSubject = ? AND messageDate = ?", "My Life Chart", today))
                .await().firstOrNull() ?: Diary()
            diary.apply {
                messageSubject = "My Life Chart"
                messageBody = ""
                messageDate = today
                messageTime = Date().toStringFormat("h:mm a")
            }.save().await()
            // If the user already left this screen while saving, no navigation happens.
            if (navController?.currentDestination?.id != R.id.life_chart_fragment) return@launch
            // During onboarding it goes on to dreams; otherwise it pops back past
            // reality_check_fragment inclusive, to the screen that opened the reality check.
            if (onBoarding) navController?.navigate(R.id.dreams_fragment)
            else navController?.popBackStack(R.id.reality_check_fragment, true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(if (onBoardingViewModel.isOnBoardingProcess()) R.menu.next else R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.next -> save()
            R.id.back -> navController?.popBackStack()
        }
        return true
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
