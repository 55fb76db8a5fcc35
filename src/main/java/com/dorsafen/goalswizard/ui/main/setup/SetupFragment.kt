/*
 * Runs the entry screen before sign-in. It shows one of three launcher drawables picked by
 * ApplicationUtil.getRes. It sends the login and sign-up taps to navigation actions that start
 * from setup_fragment. It opens WebActivity with a title and URL for the privacy policy or the
 * terms of service. The binding is created in onCreateView and cleared in onDestroyView. onCreate
 * enables the options menu so that onCreateOptionsMenu is called.
 */
package com.dorsafen.goalswizard.ui.main.setup

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSetupBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.web.WebActivity

class SetupFragment : BaseFragment(false) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true)
    }

    private var _binding: FragmentSetupBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSetupBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding.fragmentSetupIcon.setImageResource(
            ApplicationUtil.getRes(
                R.drawable.ic_success_launcher,
                R.drawable.ic_goals_launcher,
                R.drawable.ic_productivity_launcher
            )
        )

        binding.setupLoginBtn.setOnClickListener {
            // Each button passes setup_fragment as the source destination together with the action
            // that leads from it to login or sign-up.
            navigateToFragment(
                R.id.setup_fragment,
                R.id.setup_fragment_to_login_fragment
            )
        }

        binding.signUpContainer.setOnClickListener {
            navigateToFragment(
                R.id.setup_fragment,
                R.id.setup_fragment_to_sign_up_fragment
            )
        }

        // Both links share one Intent. Each click overwrites the title and url extras before
        // starting, so the activity gets the values of the link just tapped.
        val intentMoreInfo = Intent(requireActivity(), WebActivity::class.java)

        binding.setupPrivacy.setOnClickListener {
            intentMoreInfo.putExtra("title", resources.getString(R.string.privacy_policy_underline))
            intentMoreInfo.putExtra("url", ApplicationUtil.string.urlPrivacyPolicy())
            startActivity(intentMoreInfo)
        }

        binding.setupTerms.setOnClickListener {
            intentMoreInfo.putExtra("title", resources.getString(R.string.terms_of_service_underline))
            intentMoreInfo.putExtra("url", ApplicationUtil.string.urlTermsOfUse())
            startActivity(intentMoreInfo)
        }

    }

    /**
     * Inflates R.menu.nun into the menu without calling super.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.nun, menu)
    }
}
