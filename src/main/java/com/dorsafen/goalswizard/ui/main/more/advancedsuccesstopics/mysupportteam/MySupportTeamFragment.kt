/*
 * Lets the user enter up to four support-team emails, invite them, share goals, or open a
 * learn-more page. Each field is prefilled from the view model, and all four values are written
 * back through done() on several occasions: when any field loses focus, before an invite or share,
 * and when Done is pressed. Invite and share always run after done(), so the view model sees the
 * latest text. The Done menu item then leaves for the More screen, and Back pops the back stack.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.mysupportteam

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMySpportTeamBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.web.WebActivity

class MySupportTeamFragment : BaseFragment(false) {

    private var _binding: FragmentMySpportTeamBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; using it outside that window throws
     * because of the !!.
     */
    private val binding get() = _binding!!

    private val mySupportTeamViewModel: MySupportTeamViewModel by viewModels()

    override val screenEventName: String get() {
        return "My_Support_Team"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.my_support_team, true)
        _binding = FragmentMySpportTeamBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references, so a fragment kept on the back stack does not hold a
        // destroyed view tree.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The safe call skips wiring the listener when infoClickListener() returns null.
        infoClickListener()?.setOnClickListener {
            startActivity(Intent(requireActivity(), WebActivity::class.java).apply {
                putExtra("title", resources.getString(R.string.learn_more_title_accountability_buddy))
                putExtra("url", resources.getString(R.string.learn_more_url_accountability_buddy))
                putExtra("videoUrl", resources.getString(R.string.learn_more_video_url_accountability_buddy))
                putExtra("imageId", R.drawable.intro_accountability_buddy)
            })
        }

        // Sets the keyboard to plain text with sentence capitalisation, leaving the field's
        // display unchanged.
        binding.inviteEmailOne.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        binding.inviteEmailTwo.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        binding.inviteEmailTree.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        binding.inviteEmailFour.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)

        // A view model from viewModels() outlives view recreation, so values saved by done()
        // reappear when the view is rebuilt.
        binding.inviteEmailOne.setText(mySupportTeamViewModel.email1)
        binding.inviteEmailTwo.setText(mySupportTeamViewModel.email2)
        binding.inviteEmailTree.setText(mySupportTeamViewModel.email3)
        binding.inviteEmailFour.setText(mySupportTeamViewModel.email4)

        // Saving on blur keeps the view model current even if the user leaves without pressing
        // Done.
        binding.inviteEmailOne.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) done()
        }

        binding.inviteEmailTwo.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) done()
        }

        binding.inviteEmailTree.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) done()
        }

        binding.inviteEmailFour.setOnFocusChangeListener { view, hasFocus ->
            if(!hasFocus) done()
        }

        // done() runs first so invite() works with what is typed now, not the last blur-saved
        // values.
        binding.supportInvite.setOnClickListener {
            done()
            mySupportTeamViewModel.invite(requireContext())
        }

        binding.supportShare.setOnClickListener {
            done()
            mySupportTeamViewModel.shareGoals(requireContext())
        }
    }

    /**
     * Sends all four fields together, so the view model always receives the full set; it needs a
     * live binding.
     */
    private fun done(){
        mySupportTeamViewModel.done(
            binding.inviteEmailOne.text.toString(),
            binding.inviteEmailTwo.text.toString(),
            binding.inviteEmailTree.text.toString(),
            binding.inviteEmailFour.text.toString(),
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.done -> {
                done()
                // The pop-up is inclusive, so the stack is cleared through navigation_more before
                // the More screen is shown again.
                navController?.navigate(
                    R.id.supportTeamFragment_to_moreFragment, null, NavOptions.Builder()
                        .setPopUpTo(R.id.navigation_more, true)
                        .build()
                )
            }
            R.id.back ->{
                navController?.popBackStack()
            }
        }
        // Returns true for every item, even an unmatched id, so no selection reaches default
        // handling.
        return true
    }
}
