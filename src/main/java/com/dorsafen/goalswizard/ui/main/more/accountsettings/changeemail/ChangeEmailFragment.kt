/*
 * Fills the field with the current account's email. The button trims the entry, hands it to
 * ChangeEmailViewModel and runs changeEmail, and a true result pops back to the settings. Two
 * observers drive the form: emailError shows or hides the error text, and forgotPasswordProgress
 * shows the spinner and disables the button while a request is pending. All of this is wired in
 * onViewCreated against viewLifecycleOwner, so it stops when the view is destroyed.
 */
package com.dorsafen.goalswizard.ui.main.more.accountsettings.changeemail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentChangeEmailBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.launch

/** Account settings ▸ change email: the new address goes to the server; once it takes it, back to the settings. */
class ChangeEmailFragment : BaseFragment(false) {
    private var _binding: FragmentChangeEmailBinding? = null
    /**
     * Throws if read outside the view's lifetime.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment, so it lives across configuration changes but not after the fragment
     * leaves.
     */
    private val changeEmailViewModel: ChangeEmailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.email)
        _binding = FragmentChangeEmailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no current account the field starts empty.
        binding.changeEmailEt.setText(Account.currentAccount()?.email)
        changeEmailViewModel.emailError.observe(viewLifecycleOwner) {
            binding.changeEmailErrorTv.text = it
            // Uses INVISIBLE rather than GONE so the error line keeps its space and the form does
            // not shift when an error appears or clears.
            binding.changeEmailErrorTv.visibility = if (it.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
        changeEmailViewModel.forgotPasswordProgress.observe(viewLifecycleOwner) {
            binding.changeEmailPb.visibility = if (it == true) View.VISIBLE else View.INVISIBLE
            // Disabling the button while a request runs stops repeated taps from starting a second
            // one. A null value, before any request, leaves it enabled.
            binding.changeEmailBtn.isEnabled = it != true
        }
        binding.changeEmailBtn.setOnClickListener {
            // Trims the entry, so leading or trailing spaces never reach the server.
            changeEmailViewModel.email = binding.changeEmailEt.text.toString().trim()
            // Runs in the view's scope, so leaving the screen cancels the wait and the pop is
            // skipped.
            viewLifecycleOwner.lifecycleScope.launch {
                if (changeEmailViewModel.changeEmail()) {
                    navController?.popBackStack()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Reports every item as handled.
        return true
    }
}
