/*
 * Lets the user write a life vision text, prefilled from the saved answer, and on Next saves it
 * and routes onward. The route depends on the build flavor. In SuccessWizard it goes to the
 * process screen during onboarding and otherwise back to navigation_more. In other flavors it goes
 * to the support team screen, opening a learn-more web page on the first two uses, counted in
 * PrefManager. During onboarding the bottom navigation is hidden and the back key is swallowed.
 * The view model here is scoped to this fragment.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mylifevision

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMyLifeVisionBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MyLifeVisionFragment : BaseFragment(false) {

    private var _binding: FragmentMyLifeVisionBinding? = null
    private val binding get() = _binding!!

    private val myLifeVisionViewModel: MyLifeVisionViewModel by viewModels()

    /**
     * Stays false when no arguments are given; with arguments but no "hideIcon" key it becomes
     * true.
     */
    private var hideInfoIcon = false

    override val screenEventName: String get() {
        return "My_Life_Vision"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Records this screen's event name with the onboarding view model each time onCreate runs.
        onBoardingViewModel.addStep(this.screenEventName)
        // The analytics event is sent only while onboarding and when a temporary username is set.
        if (onBoardingViewModel.isOnBoardingProcess() && !PrefManager.getTempUsername()
                .isNullOrEmpty()
        ) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MyLifeVisionView)
        }
        arguments?.let {
            hideInfoIcon = it.getBoolean("hideIcon", true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // hideInfoIcon comes from the arguments read in onCreate, which runs before this.
        setTitle(R.string.my_life_vision, hideInfoIcon)
        _binding = FragmentMyLifeVisionBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (onBoardingViewModel.isOnBoardingProcess()) {
            // The key listener only receives keys while the view has focus, hence making it
            // focusable and requesting focus first.
            this.view?.isFocusableInTouchMode = true
            this.view?.requestFocus()
            getMainActivity()?.binding?.navView?.visibility = View.GONE
            // Returning true for KEYCODE_BACK consumes it on both down and up events; other keys
            // pass through.
            this.view?.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }  // the keyListener is to lock back button pressing
        }
        // The info icon listener is only set up in the SuccessWizard build.
        val infoIcon =
            if (ApplicationUtil.isSuccessWizard()) infoClickListener() else null
        binding.lifeVisionTv.text = myLifeVisionViewModel.getText()

        // Plain text input that capitalizes the first letter of each sentence.
        binding.lifeEt.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        // The answer is loaded on the main dispatcher; _binding is read null-safely because the
        // view may be destroyed before getAnswer returns, in which case the text is dropped.
        GlobalScope.launch(Dispatchers.Main) {
            val text = myLifeVisionViewModel.getAnswer()
            _binding?.lifeEt?.setText(text)
        }

        infoIcon?.setOnClickListener {
            val title =
                resources.getString(R.string.learn_more_title_visualize_your_future)
            val url = resources.getString(R.string.learn_more_url_visualize_your_future)
            val videoUrl =
                resources.getString(R.string.learn_more_video_url_visualize_your_future)
            openWebPage(title, url, videoUrl, R.drawable.intro_visualize_your_future)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_next, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.next -> {
                // Saving happens before any branching, so every Next path stores the current text.
                myLifeVisionViewModel.save(binding.lifeEt.text.toString())
                if (ApplicationUtil.getFlavor() == "SuccessWizard") {
                    if (onBoardingViewModel.isOnBoardingProcess()) {
                        navController?.navigate(R.id.lifeVisionFragment_to_the_process_fragment)
                    } else {
                        // Pops back down to navigation_more, keeping that destination on the
                        // stack.
                        navController?.popBackStack(R.id.navigation_more, false)
                    }
                } else {
                    // With a count of 0 or 1 the page opens and the count becomes 1 or 2; from 2
                    // on, only navigation happens.
                    if (PrefManager.getOpenSupportWebPageCount() < 2) {
                        PrefManager.setOpenSupportWebPageCount(PrefManager.getOpenSupportWebPageCount() + 1)
                        openSupportTeamFragment()

                        val title =
                            resources.getString(R.string.learn_more_title_accountability_buddy)
                        val url = resources.getString(R.string.learn_more_url_accountability_buddy)
                        val videoUrl =
                            resources.getString(R.string.learn_more_video_url_accountability_buddy)
                        openWebPage(
                            title,
                            url,
                            videoUrl,
                            R.drawable.intro_accountability_buddy
                        )
                    } else {
                        openSupportTeamFragment()
                    }
                }
            }

            R.id.back -> {
                navController?.popBackStack()
            }
        }

        // Every item is reported as consumed, including ids not handled above.
        return true
    }

    private fun openSupportTeamFragment() {
        // Navigates from life_vision_fragment using the action to the support team fragment.
        navigateToFragment(R.id.life_vision_fragment, R.id.lifeVisionFragment_to_supportTeamFragment)
    }

    private fun openWebPage(title: String, url: String, videoUrl: String, previewImg: Int) {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("url", url)
        intent.putExtra("videoUrl", videoUrl)
        intent.putExtra("imageId", previewImg)
        startActivity(intent)
    }
}
