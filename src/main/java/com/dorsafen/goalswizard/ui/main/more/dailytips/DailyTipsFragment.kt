/*
 * Shows the tip of the day with its author. onViewCreated first tries the tip cached in
 * PrefManager. Only when that tip is not for today, or is empty, it awaits the daily tips manager
 * in a coroutine bound to the view's lifecycle, then shows the result or an unavailable message.
 * View writes go through _binding, so a result arriving after onDestroyView changes nothing. The
 * options menu holds a back item that pops the navigation stack.
 */
package com.dorsafen.goalswizard.ui.main.more.dailytips

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentDailyTipsBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlinx.coroutines.launch

/**
 * More ▸ Daily tips (paid plans; the More screen sends Free to the upgrade page): the tip of the day from the
 * server's daily tips service, kept for the rest of the day.
 */
class DailyTipsFragment : BaseFragment(true) {
    private var _binding: FragmentDailyTipsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; code that may run outside that
     * window uses _binding instead.
     */
    private val binding get() = _binding!!

    override val screenEventName: String = "Daily_Tips"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.daily_tips)
        _binding = FragmentDailyTipsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cache counts only if its stored date equals today's Date after removeTime, and the
        // tip is not null or empty; a missing author is shown as empty text.
        if (PrefManager.dailyTipsDate == Date().removeTime().time && !PrefManager.dailyTipsTip.isNullOrEmpty()) {
            showTip(PrefManager.dailyTipsAuthor.orEmpty(), PrefManager.dailyTipsTip.orEmpty())
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // A null result shows the unavailable text; otherwise first is the author and second
            // the tip.
            val tip = DAL.instance.dailyTipsManager.get(true).await()
            if (tip != null) showTip(tip.first, tip.second)
            else _binding?.dailyTipTv?.text = getString(R.string.daily_tip_unavailable)
        }
    }

    private fun showTip(author: String, tip: String) {
        _binding?.dailyTipTv?.text = tip
        _binding?.dailyTipAuthorTv?.text = author
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Returns true for every item, not only back.
        return true
    }
}
