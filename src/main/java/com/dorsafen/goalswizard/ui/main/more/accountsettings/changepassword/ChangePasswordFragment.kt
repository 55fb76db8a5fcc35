/*
 * Runs the change-password screen. The three password fields and the button live in a view
 * binding. Three error LiveData from the ViewModel drive three error labels, and a progress
 * LiveData drives the progress bar. A tap copies the field texts into the ViewModel and runs the
 * change in a coroutine, then pops back on success. Focusing any field clears every error, and the
 * back menu item also pops the stack.
 */
package com.dorsafen.goalswizard.ui.main.more.accountsettings.changepassword

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.viewModels

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentChangePasswordBinding
import com.dorsafen.goalswizard.ui.BaseFragment

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ChangePasswordFragment : BaseFragment(false) {

    private var _binding: FragmentChangePasswordBinding? = null
    /**
     * The binding is valid only between onCreateView and onDestroyView; reading it outside that
     * window throws because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * viewModels() scopes the ViewModel to this fragment, so typed state and errors survive
     * configuration changes.
     */
    internal val changePasswordViewModel: ChangePasswordViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would not be invoked and the back item would not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.change_password)
        _binding = FragmentChangePasswordBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding the destroyed view tree while the
        // fragment itself lives on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null error hides the label with INVISIBLE rather than GONE, so it keeps its space and
        // the form does not shift.
        changePasswordViewModel.oldPasswordError.observe(viewLifecycleOwner) { errorMessage ->
            if (errorMessage == null) {
                binding.oldPswErrorTv.visibility = View.INVISIBLE
            } else {
                binding.oldPswErrorTv.visibility = View.VISIBLE
                binding.oldPswErrorTv.text = errorMessage
            }
        }

        changePasswordViewModel.newPasswordError.observe(viewLifecycleOwner) { errorMessage ->
            if (errorMessage == null) {
                binding.newPassErrorTv.visibility = View.INVISIBLE
            } else {
                binding.newPassErrorTv.visibility = View.VISIBLE
                binding.newPassErrorTv.text = errorMessage
            }
        }

        changePasswordViewModel.passwordConfirmError.observe(viewLifecycleOwner) { errorMessage ->
            if (errorMessage == null) {
                binding.newRepewErrorTv.visibility = View.INVISIBLE
            } else {
                binding.newRepewErrorTv.visibility = View.VISIBLE
                binding.newRepewErrorTv.text = errorMessage
            }
        }

        // The comparison with true treats a null value as not in progress.
        changePasswordViewModel.changePasswordProgress.observe(viewLifecycleOwner) { if (it == true) binding.changePasswordPb.visibility = View.VISIBLE else binding.changePasswordPb.visibility = View.INVISIBLE }

        binding.changePasswordOld.onFocusChangeListener = focusChangeListener
        binding.changePasswordNew.onFocusChangeListener = focusChangeListener
        binding.changePasswordNewReplace.onFocusChangeListener = focusChangeListener

        binding.changePswBtn.setOnClickListener(signUpClickListener)
    }


    /**
     * This property is initialised at construction, so it already exists when onViewCreated
     * assigns it to the fields.
     */
    private val focusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        // reset error on focus
        if (hasFocus) {
            // Focusing any one field clears all three errors, not only the error for that field.
            changePasswordViewModel.oldPasswordError.value = null
            changePasswordViewModel.newPasswordError.value = null
            changePasswordViewModel.passwordConfirmError.value = null
        }
    }

    private val signUpClickListener = View.OnClickListener {
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        activity?.currentFocus?.apply {
            val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(windowToken, 0)
        }

        // The texts are copied before the coroutine starts, so the ViewModel validates what is on
        // screen at the moment of the tap.
        changePasswordViewModel.oldPassword = binding.changePasswordOld.text.toString()
        changePasswordViewModel.newPassword = binding.changePasswordNew.text.toString()
        changePasswordViewModel.passwordConfirm = binding.changePasswordNewReplace.text.toString()

        // The Main dispatcher keeps the coroutine, including its resumption after suspension, on
        // the UI thread, where the navigation call runs.
        GlobalScope.launch(Dispatchers.Main) {
            signUpCoroutine(this@ChangePasswordFragment)
        }
    }

    /** Sends the new password; once the server takes it, goes back to the account settings. */
    private suspend fun signUpCoroutine(fragment: ChangePasswordFragment) {
        // A false result leaves the user on this screen, where the observers above show whatever
        // errors were set.
        if (fragment.changePasswordViewModel.changePassword()) {
            fragment.navController?.popBackStack()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // True is returned for every item, so this fragment reports all menu selections as
        // handled.
        return true
    }

}
