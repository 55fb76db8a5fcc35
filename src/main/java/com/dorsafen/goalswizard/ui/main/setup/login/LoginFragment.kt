/*
 * Runs the login screen. It copies the typed email and password into LoginViewModel, starts the
 * submit, and reacts to the error LiveData that the view model posts. Each error observer opens a
 * dialog and calls viewAccess(true), which undoes the lock that the login click set with
 * viewAccess(false). The binding exists only between onCreateView and onDestroyView, so any use of
 * binding must happen while the view is alive. Focusing either input clears the email and password
 * errors, and the options menu gives a back item that pops the navigation stack.
 */
package com.dorsafen.goalswizard.ui.main.setup.login

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.google.firebase.installations.FirebaseInstallations
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentLoginBinding
import com.dorsafen.goalswizard.loginImpressionAnalytics
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class LoginFragment : BaseFragment(false) {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null at those
     * times.
     */
    private val binding get() = _binding!!
    private var fromPreView = 0
    internal val loginViewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the back item never appears.
        setHasOptionsMenu(true)

        loginImpressionAnalytics()
        // LoginView is sent only while PrefManager.appLunched is false, but the impression call
        // above runs on every create.
        if (!PrefManager.appLunched) AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.LoginView)
        // Falls back to 0 both when there are no arguments and when the key is absent.
        fromPreView = arguments?.getInt("fromPreview", 0) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.log_in)
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view so the fragment holds none after teardown; from this point the binding
        // getter throws.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These observers are bound to viewLifecycleOwner, so they stop with the view and attach
        // again when it is rebuilt. A null value means the error was cleared, and it opens no
        // dialog.
        loginViewModel.emailError.observe(viewLifecycleOwner, {
            if (it != null) {
                openDialog(it)
                viewAccess(true)
            }
        })
        loginViewModel.passwordError.observe(viewLifecycleOwner, {
            if (it != null) {
                openDialog(it)
                viewAccess(true)
            }
        })
        // Shown once: cleared, so a view made again (back from Forgot password) opens no old dialog.
        loginViewModel.accountError.observe(viewLifecycleOwner, {
            if (it != null) {
                openDialog(it)
                viewAccess(true)
                loginViewModel.accountError.value = null
            }
        })

        // The inputs stay locked until OK is pressed. The dialog can't be cancelled, so that
        // button is the only way to unlock the form from here.
        loginViewModel.internetConnectionError.observe(viewLifecycleOwner, {
            if (it != null)
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                    .setTitle(getString(R.string.error_message_title_network_unavailable))
                    .setMessage(getString(R.string.error_message_network_unavailable))
                    .setPositiveButton(
                        getString(R.string.ok)
                    ) { _, _ -> viewAccess(true) }.setCancelable(false).create().show()
        })

        binding.loginEmailTv.setOnClickListener {
            binding.loginEmailEt.requestFocus()
            showKeyboard(requireContext())
        }
        binding.loginPswTv.setOnClickListener {
            binding.loginPasswordEt.requestFocus()
            showKeyboard(requireContext())
        }
        // Both fields share one listener, so focusing either one clears both error values.
        binding.loginEmailEt.onFocusChangeListener = focusChangeListener
        binding.loginPasswordEt.onFocusChangeListener = focusChangeListener
        binding.btnLogin.setOnClickListener(loginClickListener)
        binding.forgotPswTv.setOnClickListener(forgotClickListener)
    }

    private val loginClickListener = View.OnClickListener {
        // Locks the form and shows the progress bar first. Only an error observer or the network
        // dialog's OK button unlocks it again.
        viewAccess(false)
        val view = requireActivity().currentFocus
        if (view != null) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        loginViewModel.email = binding.loginEmailEt.text.toString()
        loginViewModel.password = binding.loginPasswordEt.text.toString()
        // getToken(true) forces a fresh token. The listener runs when the task completes, and it
        // sets pushSessionToken only on success, so a failed request leaves that field unchanged.
        FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val firebaseInstallationToken: String? = task.result?.token
                loginViewModel.pushSessionToken = firebaseInstallationToken
            }
        }
        if (!PrefManager.appLunched) AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.LoginSubmitLogin)

        // Starts submitLogin on the main thread in a coroutine that is not tied to the fragment's
        // lifecycle, and passes the fragment itself in.
        GlobalScope.launch(Dispatchers.Main) {
            loginViewModel.submitLogin(this@LoginFragment)
        }
    }

    private val forgotClickListener = View.OnClickListener {
        // popUpTo navigation_today, inclusive, removes that destination and everything above it
        // before the forgot-password screen opens.
        navController?.navigate(
            R.id.login_fragment_to_forgot_fragment, null,
            NavOptions.Builder().setPopUpTo(R.id.navigation_today, true)
                .build()
        )
    }

    private val focusChangeListener = View.OnFocusChangeListener { _, b ->
        if (b) {
            // Setting the errors to null makes the observers skip their dialogs.
            loginViewModel.emailError.value = null
            loginViewModel.passwordError.value = null
        }
    }

    /**
     * The button only dismisses the dialog. Unlocking the form is left to the callers, which call
     * viewAccess(true) themselves.
     */
    private fun openDialog(errorMessage: String) {
        val dialogBuilder =
            AlertDialog.Builder(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AlertDialogCustom
                )
            )
                .setTitle(R.string.login_filed)
                .setMessage(errorMessage)
                .setPositiveButton(
                    getString(R.string.cancel)
                ) { _, _ -> }
        dialogBuilder.create().show()
    }

    private fun viewAccess(isAccess: Boolean) {
        // The spinner is visible exactly when the form is locked: viewAccess(false) shows it and
        // disables the button, the link and both fields.
        binding.loginGoalPb.visibility = if (!isAccess) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = isAccess
        binding.forgotPswTv.isEnabled = isAccess
        binding.loginEmailEt.isEnabled = isAccess
        binding.loginPasswordEt.isEnabled = isAccess
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) navController?.popBackStack()
        // Returns true for every item, including items other than back, so no selection is passed
        // on to other handlers.
        return true
    }

}
