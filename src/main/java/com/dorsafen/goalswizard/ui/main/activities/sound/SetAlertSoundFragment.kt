/*
 * Shows the list of alert sounds, lets the user pick one and previews it by playing its raw audio
 * resource. Sound data and the current selection come from a view model scoped to the activity, so
 * they are shared with the activity's other fragments. The fragment observes the data set and then
 * asks the view model to refresh it. Each row click passes a position back here, and playback is
 * stopped when the fragment stops.
 */
package com.dorsafen.goalswizard.ui.main.activities.sound

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.SetAlertSoundFragmentBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.voicerecord.player.RawPlayerHelper

class SetAlertSoundFragment : BaseFragment(false) {
    private var _binding: SetAlertSoundFragmentBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because _binding is cleared when the view
     * is destroyed.
     */
    private val binding
        get() = _binding!!

    override val screenEventName get() = "Set_Alert_Sound"

    private val soundsViewModel: SetAlertSoundViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.set_alert_sound)

        _binding = SetAlertSoundFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = SoundOptionsAdapter()
        binding.soundOptionsRv.adapter = adapter

        soundsViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            adapter.setData(it)
        }
        // Called after observing, so the refreshed list reaches the adapter.
        soundsViewModel.updateData()

        adapter.setOnItemClickListener(object : SoundOptionsAdapter.OnItemClickListener {
            override fun selectedSound(position: Int) {
                // Selecting also plays the sound, while the play icon only plays it.
                soundsViewModel.selectSound(position)
                playSoundOption(position)
            }

            override fun playSound(position: Int) {
                playSoundOption(position)
            }

            fun playSoundOption(position: Int) {
                // Reads the current data set, so a position left over from an older list can point
                // at a different row or past its end.
                soundsViewModel.dataSetLiveData.value?.let { dataSet ->
                    dataSet[position]?.second?.let {
                        // Stopping first keeps two previews from playing at once.
                        RawPlayerHelper.stopSound()
                        RawPlayerHelper.playSound(
                            requireContext(),
                            it.toInt()
                        )
                    }
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Returns true for any item, so every menu click is treated as handled here.
        return true
    }

    override fun onStop() {
        super.onStop()
        // Stops any preview when the screen is no longer visible.
        RawPlayerHelper.stopPlayer()
    }
}
