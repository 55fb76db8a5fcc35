/*
 * Lists the mini guides of the topic passed in the arguments and sets the screen title to match.
 * The view is a plain RecyclerView built in code, and choosing a guide starts WebActivity.
 */
package com.dorsafen.goalswizard.ui.main.guide

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.web.WebActivity

/** The mini guides of one topic (argument GUIDE_TYPE; all topics without it); a guide opens in WebActivity. */
class MiniGuideFragment : BaseFragment(false) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If the argument is missing or is not a MiniGuideType, the screen falls back to All.
        val type = arguments?.getSerializable(GUIDE_TYPE) as? MiniGuideType ?: MiniGuideType.All
        // The when covers every topic. Adding a MiniGuideType constant means adding a title here.
        setTitle(
            when (type) {
                MiniGuideType.Activities -> R.string.mini_guides_for_habist_routines
                MiniGuideType.DailyExecution -> R.string.mini_guides_for_daily_execution
                MiniGuideType.Journaling -> R.string.mini_guides_for_journaling
                MiniGuideType.Goals -> R.string.mini_guides_for_goals
                MiniGuideType.All -> R.string.opt_mini_guide
            }
        )
        val adapter = MiniGuidesAdapter()
        // WebActivity receives the guide through the "title" and "url" extras.
        adapter.setOnGuideSelectedListener { guide ->
            startActivity(Intent(requireContext(), WebActivity::class.java).apply {
                putExtra("title", guide.title)
                putExtra("url", guide.url)
            })
        }
        adapter.setData(MiniGuideTypes.getMiniGuideType(type))
        return RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            this.adapter = adapter
        }
    }

    companion object {
        /**
         * The argument key under which callers put a MiniGuideType.
         */
        const val GUIDE_TYPE = "GUIDE_TYPE"
    }
}
