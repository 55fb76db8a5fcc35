/*
 * Shows the account settings screen, with the plan status, email and password rows plus buttons to
 * restore purchases, manage subscriptions, log out, deactivate and delete the account. Each
 * onResume reads the current account and plan, fills the status row and stores the plan that the
 * status tap later checks. Log out, deactivate and delete all run through leaveAccount, which
 * disables every control through loadingState and runs the account call. On success it restarts at
 * SplashActivity; on failure it re-enables the controls and shows the error. The view binding
 * exists only between onCreateView and onDestroyView, so coroutines that finish later check
 * _binding and context before touching the UI.
 */
package com.dorsafen.goalswizard.ui.main.more.accountsettings

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAccountSettingsBinding
import com.dorsafen.goalswizard.dialogs.ProgressBarDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.viewmodels.AccountStatusViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.ui.launcher.SplashActivity
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.deactivate
import com.dorsafen.goalswizard.wizard.extensions.deleteAccount
import com.dorsafen.goalswizard.wizard.extensions.logout
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The fields account and plan are refreshed in onResume and read by the click listeners. The
 * progress dialog is created once per instance in init and reused on every restore tap.
 */
class AccountSettingsFragment :
    BaseFragment(
        true
    ) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This lets onCreateOptionsMenu below add the back item.
        setHasOptionsMenu(true)
        // The view model is scoped to the activity, so it is initialized here before any restore
        // tap can call restorePurchases.
        accountStatusViewModel.initialize(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        setTitle(R.string.account_settings)
        // The binding getter throws while _binding is null, so views may only be touched from here
        // until onDestroyView clears it.
        _binding =
            FragmentAccountSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val accountSettingsStatus = binding.accountSettingsStatus
        val accountSettingsEmail = binding.accountSettingsEmail
        val accountSettingsPsw = binding.accountSettingsPsw

        accountSettingsStatus.setOnClickListener {
            // plan is whatever the last updateValues stored; before the first onResume it is still
            // Free.
            if (plan == Account.Plan.Premium) {
                showDialog(
                    requireContext(),
                    getString(
                        R.string.subscription_congratulations_message,
                        ApplicationUtil.string.appNamePremium
                    )
                )
            } else {
                // The bundle records the tap source and this screen's event name, and is passed
                // along with both upgrade action ids.
                val bundle = bundleOf(
                    "triggered_by" to "On Account Settings Account Status touched",
                    "previous_screen" to screenEventName
                )

                openUpgradeAccountPage(
                    R.id.account_settings_fragment,
                    R.id.accountSettingsFragment_to_accountStatusFragment,
                    R.id.accountSettingsFragment_to_accountStatusNewFragment,
                    bundle,
                )
            }
        }

        accountSettingsEmail.setOnClickListener {
            navigateToFragment(
                R.id.account_settings_fragment,
                R.id.accountSettingsFragment_to_changeEmailFragment
            )
        }
        accountSettingsPsw.setOnClickListener {
            navigateToFragment(
                R.id.account_settings_fragment,
                R.id.accountSettingsFragment_to_changePasswordFragment
            )
        }
        binding.accountSettingsRestPur.setOnClickListener {
            // requireActivity below would throw if the fragment is detached, so the tap is ignored
            // in that case.
            if (activity == null) {
                return@setOnClickListener
            }

            progressBarDialogFragment.show(
                requireActivity().supportFragmentManager, "ProgressBarDialogFragment"
            )

            // The listener is set before restorePurchases so the result is not missed, and each
            // tap replaces the previous listener. The dialog is only shown if the fragment still
            // has a context, because requireContext would otherwise throw.
            accountStatusViewModel.setRestoreListener { result ->
                progressBarDialogFragment.dismiss()

                if (context != null) {
                    showDialog(requireContext(), result)
                }
            }
            accountStatusViewModel.restorePurchases()
        }
        binding.accountSettingsManageSub.setOnClickListener {
            openPlayStoreAccount()
        }
        binding.logoutBtn.setOnClickListener {
            // This runs on Main because loadingState changes views. GlobalScope is not tied to
            // this fragment, so the job can outlive its view.
            GlobalScope.launch(Dispatchers.Main) {
                logout(accountSettingsStatus, accountSettingsEmail, accountSettingsPsw)
            }
        }
        binding.deactivateAccountBtn.setOnClickListener {
            // Only the positive callback starts deactivation; answering no just closes the dialog.
            showDialog(
                requireContext(),
                getString(R.string.deactivate_account),
                getString(R.string.deactivate_accouny_message),
                getString(R.string.yes),
                getString(R.string.no),
                positiveCallback = {
                    GlobalScope.launch(Dispatchers.Main) {
                        deactivate(accountSettingsStatus, accountSettingsEmail, accountSettingsPsw)
                    }
                }
            )
        }
        binding.deleteAccountBtn.setOnClickListener {
            deleteAccountDialog()
        }
    }

    /**
     * The three rows are read from the binding now, so the button lambda keeps the views that
     * existed when the dialog opened.
     */
    private fun deleteAccountDialog() {
        val accountSettingsStatus = binding.accountSettingsStatus
        val accountSettingsEmail = binding.accountSettingsEmail
        val accountSettingsPsw = binding.accountSettingsPsw

        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
        builder.setTitle(getString(R.string.delete_account_question_mark))
        builder.setMessage(
            "This will permanently delete your account and erase all your data. \n\n" +
                    "This action cannot be undone. Enter \"DELETE\" below to confirm: "
        )


        // The inflated view is kept so the delete handler can read its EditText when the button is
        // pressed.
        val dialogView = layoutInflater.inflate(R.layout.dialog_edit_text, null)
        builder.setView(dialogView)

        // The button labelled cancel has an empty handler; the dialog still closes when it is
        // pressed.
        builder.setPositiveButton(getString(R.string.cancel)) { _, _ -> }

        // The delete action sits on the negative button, which is the one coloured red after
        // show().
        builder.setNegativeButton(getString(R.string.delete_account)) { _, _ ->
            val editText = dialogView.findViewById<EditText>(R.id.editText)
            val enteredText = editText.text.toString()

            // This is an exact, case-sensitive match, so "delete" or "DELETE " is rejected. The
            // toast is shown once the deletion call has succeeded.
            if (enteredText == "DELETE") {
                GlobalScope.launch(Dispatchers.Main) {
                    deleteAccount(
                        accountSettingsStatus,
                        accountSettingsEmail,
                        accountSettingsPsw
                    )
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.you_have_entered_wrong_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        val dialog = builder.create()
        dialog.show()
        // getButton only returns the button after show(), so the colour is set here and not on the
        // builder.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(requireContext(), R.color.red))
    }

    private suspend fun logout(status: ConstraintLayout, email: ConstraintLayout, password: ConstraintLayout) {
        // Account.logout runs on the IO dispatcher while leaveAccount itself stays on Main.
        leaveAccount(status, email, password) { withContext(Dispatchers.IO) { Account.logout() } }
    }

    private suspend fun deactivate(status: ConstraintLayout, email: ConstraintLayout, password: ConstraintLayout) {
        // If there is no current account, the safe calls yield null without throwing, so
        // leaveAccount treats it as success and restarts the app.
        leaveAccount(status, email, password) { Account.currentAccount()?.deactivate()?.await() }
    }

    private suspend fun deleteAccount(status: ConstraintLayout, email: ConstraintLayout, password: ConstraintLayout) {
        leaveAccount(status, email, password) {
            // The toast follows await, so an exception from the deletion skips it and goes to
            // leaveAccount's catch.
            Account.currentAccount()?.deleteAccount()?.await()
            context?.let { Toast.makeText(it, "Account deleted", Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Locks the screen while the account call runs; then the app starts over without an account.
     * A refusal or a missing connection shows its message and unlocks the screen.
     */
    private suspend fun leaveAccount(
        status: ConstraintLayout,
        email: ConstraintLayout,
        password: ConstraintLayout,
        call: suspend () -> Any?
    ) {
        // false with VISIBLE disables every control and shows the progress bar while call runs.
        loadingState(status, email, password, false, View.VISIBLE)
        try {
            call()
        } catch (e: Exception) {
            // The view may have been destroyed while call ran, and loadingState would then throw
            // on the binding getter, so it is skipped.
            if (_binding != null) loadingState(status, email, password, true, View.INVISIBLE)
            // An exception without a message falls back to the network-unavailable text.
            context?.let { showDialog(it, e.message ?: getString(R.string.error_message_title_network_unavailable)) }
            return
        }
        // On success SplashActivity is started and finishAffinity closes this task's activities,
        // so back cannot return here. With no activity attached, nothing restarts.
        activity?.let {
            it.startActivity(Intent(it, SplashActivity::class.java))
            it.finishAffinity()
        }
    }

    /**
     * If no app can handle the subscriptions URL, the exception is only printed and the tap has no
     * visible effect.
     */
    private fun openPlayStoreAccount() {
        try {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
            )
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * state sets the enabled flag of all seven controls at once, while visibility applies only to
     * the progress bar. Callers pair them as false with VISIBLE while loading, and true with
     * INVISIBLE after a failure.
     */
    internal fun loadingState(
        status: ConstraintLayout,
        email: ConstraintLayout,
        password: ConstraintLayout,
        state: Boolean,
        visibility: Int
    ) {
        binding.loadAccountSettingsPb.visibility = visibility
        status.isEnabled = state
        email.isEnabled = state
        password.isEnabled = state
        binding.accountSettingsRestPur.isEnabled = state
        binding.logoutBtn.isEnabled = state
        binding.deactivateAccountBtn.isEnabled = state
        binding.deleteAccountBtn.isEnabled = state
    }

    /**
     * Because the view model is scoped to the activity, it outlives this fragment's view;
     * onDestroyView resets its state.
     */
    private val accountStatusViewModel: AccountStatusViewModel by activityViewModels()

    internal var account: Account? = null
    private var plan = Account.Plan.Free

    override fun onResume() {
        super.onResume()
        updateValues()
    }

    private fun updateValues() {
        account = Account.currentAccount()
        // With no current account, the plan comes from the account manager's authorized plan
        // instead.
        plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan

        // Popping the back stack does not return early, so the status and email rows below are
        // still filled while this view exists.
        if (account == null) {
            navController?.popBackStack()
        }

        // Premium shows the status icon; Pro uses blue text and hides the icon. Free and any other
        // plan use orange text and hide the icon.
        when (plan) {
            Account.Plan.Premium -> {
                binding.accountSettingsStatusTv.text =
                    resources.getString(R.string.premium) + " " + getString(R.string.account_name)
                binding.accountSettingsStatusIv.visibility = View.VISIBLE
            }

            Account.Plan.Pro -> {
                binding.accountSettingsStatusTv.text =
                    ApplicationUtil.string.pro + " " + getString(R.string.account_name)
                binding.accountSettingsStatusTv.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.blue
                    )
                )
                binding.accountSettingsStatusIv.visibility = View.GONE
            }

            else -> {
                binding.accountSettingsStatusTv.text =
                    resources.getString(R.string.free) + " " + getString(R.string.account_name)
                binding.accountSettingsStatusTv.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.orange
                    )
                )
                binding.accountSettingsStatusTv.visibility = View.VISIBLE
                binding.accountSettingsStatusIv.visibility = View.GONE
            }
        }

        // With no account the email row is blank.
        binding.accountSettingsEmailTv.text = account?.email ?: ""
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // true is returned for every item, so any menu selection counts as handled, not only back.
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        return true
    }

    /**
     * This is assigned in init, so it is always set before any click listener runs.
     */
    private lateinit var progressBarDialogFragment: ProgressBarDialogFragment

    private var _binding: FragmentAccountSettingsBinding? = null
    private val binding: FragmentAccountSettingsBinding
        get() = _binding!!

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding here means any later access through binding throws, which is why
        // the coroutine paths check _binding.
        _binding = null
        // The activity-scoped view model keeps its state between views, so it is reset each time
        // this view is destroyed.
        accountStatusViewModel.resetState()
    }

    init {
        progressBarDialogFragment = ProgressBarDialogFragment.newInstance()
    }
}
