/*
 * Runs the forgot-password screen: the user enters an email and taps reset, and the fragment hands
 * the lowercased address to ForgotPasswordViewModel and awaits its resetPassword in a main-thread
 * coroutine. Results come back two ways. Two LiveData values observed here cover progress and
 * errors: progress toggles the spinner, and any non-null error opens a dialog and re-enables the
 * inputs that the click disabled. A successful reset instead opens a dialog whose OK pops back.
 * The view binding is valid only between onCreateView and onDestroyView, and the success dialog is
 * skipped if the fragment is no longer added when the coroutine resumes.
 */
package com.dorsafen.goalswizard.ui.main.setup.login.forgotpassword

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
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentForgotBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ForgotFragment : BaseFragment(false) {

    /**
     * Throws if read while _binding is null, that is before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentForgotBinding? = null
    /**
     * Set true whenever openDialog shows a dialog and reset to false only when that dialog's OK is
     * pressed.
     */
    var isDialogOpened: Boolean = false

    internal val forgotPasswordViewModel by viewModels<ForgotPasswordViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The view event is sent only while PrefManager.appLunched is false; the same check guards
        // the submit event below.
        if (!PrefManager.appLunched) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.ForgotPasswordView)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.forgot_psw)
        _binding = FragmentForgotBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        forgotPasswordViewModel.emailError.observe(viewLifecycleOwner) {
            if (it != null) {
                // An error equal to this exact text becomes the dialog title, with the localized
                // network message as the body; any other text is shown as the message itself.
                if (it.equals("No Internet Connection")) {
                    openDialog(getString(R.string.error_message_network_unavailable), false, it)
                } else
                    openDialog(it, false)

                // An error is the only path here that re-enables the inputs the click listener
                // disabled.
                binding.btnResetPsw.isEnabled = true
                binding.forgotEmailEt.isEnabled = true
            }
        }

        forgotPasswordViewModel.forgotPasswordProgress.observe(viewLifecycleOwner) {
            binding.resetPswPb.visibility = if (it) View.VISIBLE else View.GONE
        }

        binding.forgotEmailTv.setOnClickListener {
            binding.forgotEmailEt.requestFocus()
            showKeyboard(requireContext())
        }

        binding.btnResetPsw.setOnClickListener(resetPasswordClickListener)
    }

    /**
     * Builds a themed dialog that cannot be dismissed except by OK; an empty title sets no title,
     * and canceledOnOk false keeps the user on this screen after OK.
     */
    private fun openDialog(message: String, canceledOnOk: Boolean = true, title: String = "") {
        isDialogOpened = true
        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
        with(builder) {
            if (title != "")
                setTitle(title)
            setMessage(message)

            setPositiveButton(resources.getString(android.R.string.ok)) { _, _ ->
                if (canceledOnOk)
                    navController?.popBackStack()

                isDialogOpened = false
            }
            setCancelable(false)
            val alertDialog: AlertDialog = create()
            alertDialog.show()
        }
    }

    private val resetPasswordClickListener = View.OnClickListener {
        // Both stay disabled until an error arrives, so a second submit cannot start while one is
        // pending.
        binding.btnResetPsw.isEnabled = false
        binding.forgotEmailEt.isEnabled = false

        val view = requireActivity().currentFocus
        if (view != null) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        with(forgotPasswordViewModel) {
            // Cleared first so a stale error is not replayed to a recreated view; the observer
            // ignores the null itself.
            emailError.value = null
            email = binding.forgotEmailEt.text.toString().lowercase()
            if (!PrefManager.appLunched) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.ForgotPasswordSubmitForgot)
            }
            // Runs on the main thread because resetPassword sets LiveData values directly with
            // `value =`, which must happen on the main thread.
            // A reset that went through says so; its OK goes back to Log In.
            GlobalScope.launch(Dispatchers.Main) { if (forgotPasswordViewModel.resetPassword() && isAdded) openDialog(getString(R.string.reset_password_sent)) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
        }
        // Returns true for every item, reporting it handled even when it is not the back item.
        return true
    }
}
