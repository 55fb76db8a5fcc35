/*
 * Shows the user's saved dream answers as a list and leads on to the life vision screen. The list
 * comes from the activity-scoped view model's dreams LiveData, and each answer is wrapped with the
 * Answer1 view type before the adapter is refilled. The Next menu item saves under "dream",
 * navigates, and on its first two uses also opens a learn-more WebActivity page, counted in
 * PrefManager. Back pops the navigation back stack. The binding is only valid between onCreateView
 * and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.myDreams

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.adapters.QuestionAnswersAdapter
import com.dorsafen.goalswizard.databinding.FragmentMyDreamsBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.viewmodels.QuestionAnswerListViewModel
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

class MyDreamsFragment : BaseFragment(false) {

    private var _binding: FragmentMyDreamsBinding? = null
    /**
     * Throws NullPointerException if read before onCreateView or after onDestroyView, since
     * _binding is null then.
     */
    private val binding get() = _binding!!

    /**
     * activityViewModels gives the instance scoped to the host activity, so fragments of the same
     * activity requesting this type share it.
     */
    private val questionAnswerListViewModel: QuestionAnswerListViewModel by activityViewModels()

    override val screenEventName: String = "My_Dreams"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.my_dreams, true)
        _binding = FragmentMyDreamsBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val infoIcon = infoClickListener()
        val adapter = QuestionAnswersAdapter()
        binding.dreamsQuestionsRv.adapter = adapter
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // adapter of a dead view is not refilled; a null list is ignored.
        questionAnswerListViewModel.dreams.observe(viewLifecycleOwner) {
            it?.let { list ->
                val items = mutableListOf<Pair<QuestionAnswersAdapter.ViewType, QuestionAnswer>>()
                list.forEach { it ->
                    items.add(Pair(QuestionAnswersAdapter.ViewType.Answer1, it))
                }
                adapter.setData(items)
                // The whole list is redrawn on every emission, since no per-item change is
                // reported.
                adapter.notifyDataSetChanged()
            }
        }

        // infoIcon is nullable; when it is null no listener is set and nothing opens.
        infoIcon?.setOnClickListener {
            val title =
                resources.getString(R.string.learn_more_title_realize_your_dreams)
            val url = resources.getString(R.string.learn_more_url_realize_your_dreams)
            val videoUrl = resources.getString(R.string.learn_more_video_url_realize_your_dreams)
            openWebPage(title, url, videoUrl, R.drawable.intro_realize_your_dreams)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.next -> {
                // With a count of 0 or 1 the page opens and the count becomes 1 or 2; from 2 on,
                // only navigation happens.
                if (PrefManager.getOpenLifeWebPageCount() < 2) {
                    PrefManager.setOpenLifeWebPageCount(PrefManager.getOpenLifeWebPageCount() + 1)
                    // Navigation runs before the web activity starts, so the activity opens on top
                    // of the already changed screen.
                    openLifeVisionFragment()

                    val title =
                        resources.getString(R.string.learn_more_title_visualize_your_future)
                    val url = resources.getString(R.string.learn_more_url_visualize_your_future)
                    val videoUrl =
                        resources.getString(R.string.learn_more_video_url_visualize_your_future)
                    openWebPage(title, url, videoUrl, R.drawable.intro_visualize_your_future)
                } else {
                    openLifeVisionFragment()
                }
            }

            R.id.back -> {
                navController?.popBackStack()
            }
        }

        // Every item is reported as consumed, whichever id it has.
        return true
    }

    private fun openLifeVisionFragment() {
        // Saves the answers before navigating away.
        questionAnswerListViewModel.save("dream")
        navigateToFragment(
            R.id.dreams_fragment,
            R.id.dreamsFragment_to_lifeVisionFragment
        )
    }

    /**
     * Packs title, both URLs and the preview drawable id as extras under fixed keys for
     * WebActivity.
     */
    private fun openWebPage(title: String, url: String, videoUrl: String, previewImg: Int) {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        intent.putExtra("videoUrl", videoUrl)
        intent.putExtra("imageId", previewImg)
        startActivity(intent)
    }
}
