/*
 * Reads today's EmotionsMeter, if there is one, into six seek bars, and on save writes the bar
 * values back to that record or to a new one dated today. The meter's save is awaited before
 * saveFromQuestionAnswer("My Mood") starts, and that job is joined before any navigation. The
 * binding exists only between onCreateView and onDestroyView, so work that ends later must check
 * for it.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.mood

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMoodMeterBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.saveFromQuestionAnswer
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The mood meter: today's mood on six scales (0 to 10). Saving keeps one EmotionsMeter a day and
 * the day's "My Mood" diary entry, then opens the mood history.
 * Reached from the Journal menu and after the mid-day check-in.
 */
class MoodMeterFragment : BaseFragment(false) {

    override val screenEventName: String = "Mood_Meter"

    private var _binding: FragmentMoodMeterBinding? = null
    private val binding get() = _binding!!

    /**
     * Fixed when the fragment is created, so a screen left open past midnight still reads and
     * writes the day it was opened on.
     */
    private val today = Date().toStringFormat("MM/dd/yyyy")
    private var emotionsMeter: EmotionsMeter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.mood_meter)
        _binding = FragmentMoodMeterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A mood already given today is shown again, to be changed.
        viewLifecycleOwner.lifecycleScope.launch {
            // Only the first match for today is used; any other meters with the same date are left
            // untouched.
            val found = EmotionsMeter.find(buildQuery("emotionsMeter", "date = ?", today)).await().firstOrNull()
            emotionsMeter = found
            // The query can finish after the view is gone; reading _binding instead of binding
            // avoids the null assertion and simply ends the coroutine.
            val shown = _binding ?: return@launch
            found?.let {
                shown.moodHappyOrSadSb.progress = it.happyOrSad
                shown.moodFocusedOrConfusedSb.progress = it.focusedOrConfused
                shown.moodInspiredOrDiscouragedSb.progress = it.inspiredOrDiscouraged
                shown.moodRelaxedOrStressedSb.progress = it.relaxedOrStressed
                shown.moodEnergeticOrExhaustedSb.progress = it.energeticOrExhausted
                shown.moodProgressOrStuckSb.progress = it.progressOrStuck
            }
        }
        binding.moodMeterSaveBtn.setOnClickListener { save() }
    }

    private fun save() {
        // Reusing the loaded record updates today's meter in place instead of adding a second one;
        // if save runs before the load has finished, a new meter is made.
        val meter = (emotionsMeter ?: EmotionsMeter()).apply {
            date = today
            happyOrSad = binding.moodHappyOrSadSb.progress
            focusedOrConfused = binding.moodFocusedOrConfusedSb.progress
            inspiredOrDiscouraged = binding.moodInspiredOrDiscouragedSb.progress
            relaxedOrStressed = binding.moodRelaxedOrStressedSb.progress
            energeticOrExhausted = binding.moodEnergeticOrExhaustedSb.progress
            progressOrStuck = binding.moodProgressOrStuckSb.progress
        }
        // The fragment's scope, not the view's, so the save goes on if the view is destroyed
        // first; the seek bar values were already read above.
        lifecycleScope.launch {
            meter.save().await()
            EmotionsMeter.saveFromQuestionAnswer("My Mood").join()
            // Navigates only while this screen is still current, so a second save, or a back press
            // during the save, does not navigate from another screen.
            if (navController?.currentDestination?.id == R.id.moodMeterFragment)
                navController?.navigate(R.id.my_mood_fragment)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.done -> save()
        }
        return true
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }
}
