/*
 * Registers a new account from an email and two password fields, or finishes an existing temporary
 * user when PrefManager.tempUsername is set, and then routes the user onward. A button click
 * checks that no field is empty, locks the inputs and asks for confirmation; confirming copies the
 * fields into SignUpViewModel and starts the request. The view model answers through LiveData
 * observed here: each error value opens a dialog whose OK unlocks the inputs, and a true
 * signUpState restyles the button and either finishes onboarding or starts it and navigates by app
 * flavor. The binding and the observers exist only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.setup.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import com.google.firebase.installations.FirebaseInstallations
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.analyticsSetUser
import com.dorsafen.goalswizard.databinding.FragmentSignUpBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.onBoardingBeginAnalytics
import com.dorsafen.goalswizard.onboardingCompletedAnalytics
import com.dorsafen.goalswizard.signUpImpressionAnalytics
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

class SignUpFragment : BaseFragment(false) {

    private val signUpViewModel: SignUpViewModel by viewModels()

    /**
     * Kept per fragment instance, so showUpgradeOptionsPageOnce fires once even when the view is
     * rebuilt, for example after returning from a later screen.
     */
    private var showUpgradePage = true

    private var _binding: FragmentSignUpBinding? = null

    /**
     * Throws if read before onCreateView or after onDestroyView, so view access must stay inside
     * that window.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are never called.
        setHasOptionsMenu(true)
        signUpImpressionAnalytics()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        setTitle(R.string.sign_up)
        _binding = FragmentSignUpBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not keep the destroyed view hierarchy
        // alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers use viewLifecycleOwner, so they are removed with the view and registered again
        // each time the view is recreated.
        observeSignUpData()
        // Tapping a field's label moves focus to its input and opens the keyboard; the same
        // pattern repeats for both password labels.
        binding.signUpEmailTv.setOnClickListener {
            binding.signUpEmailEt.requestFocus()
            showKeyboard(requireContext())
        }
        binding.signUpPswTv.setOnClickListener {
            binding.signUpPasswordEt.requestFocus()
            showKeyboard(requireContext())
        }
        binding.signUpRepswTv.setOnClickListener {
            binding.signUpRePasswordEt.requestFocus()
            showKeyboard(requireContext())
        }
        // Focusing any field sets all three errors to null, which the observers skip; because
        // LiveData replays its last value to new observers, this keeps an old error from popping
        // up again when the view is rebuilt.
        binding.signUpEmailEt.onFocusChangeListener = focusChangeListener
        binding.signUpPasswordEt.onFocusChangeListener = focusChangeListener
        binding.signUpRePasswordEt.onFocusChangeListener = focusChangeListener
        binding.signUpBtn.setOnClickListener {
            val  email: String = binding.signUpEmailEt.text.toString()
            val  password: String = binding.signUpPasswordEt.text.toString()
            val  rePassword: String = binding.signUpRePasswordEt.text.toString()
            // Only emptiness is checked, and the first empty field picks the message: email "a",
            // password "" and rePassword "" show the password message. A whitespace-only email
            // passes here and is trimmed later.
            when {
                email != "" && password != "" && rePassword != "" -> {
                    // Inputs are locked before the dialog so the request cannot be sent twice;
                    // Cancel unlocks them, and Continue leaves them locked until an error dialog's
                    // OK.
                    enableInteractions(false)
                    AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                            .setMessage(getString(R.string.registration_confirmation_message))
                            .setPositiveButton(getString(R.string.continue_name)) { _, _ ->
                                signUpClickListener()
                                // The spinner shows after the request starts; every error observer
                                // and the success branch hide it again.
                                binding.signUpPb.visibility = View.VISIBLE
                            }.setNegativeButton(getString(R.string.cancel)) { _, _ ->
                                enableInteractions(true)
                            }
                            .setCancelable(false).create().show()
                }
                email == ""    -> {
                    val message = getString(R.string.please_enter_valid_email)
                    openDialog(message)
                }
                password == "" -> {
                    val message = getString(R.string.please_enter_valid_password)
                    openDialog(message)
                }
                else           -> {
                    val message = getString(R.string.please_enter_valid_retype_password)
                    openDialog(message)
                }
            }
        }
        binding.signUpTerms.setOnClickListener(termsClickListener)
        binding.signUpPrivacy.setOnClickListener(privacyClickListener)
        // Runs on every view creation, but the flag inside limits it to once per instance.
        showUpgradeOptionsPageOnce()
    }

    private fun showUpgradeOptionsPageOnce() {
        if (showUpgradePage && onBoardingViewModel.isOnBoardingProcess()) {
            showUpgradePage = false
            getMainActivity()?.showUpgradeOptionsPage()
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SignUpView)
        }
    }

    /**
     * Property initializers run when the fragment is constructed, so this listener and the two
     * click listeners below already exist by the time onViewCreated assigns them.
     */
    private val focusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
        if (hasFocus) {
            signUpViewModel.emailError.value = null
            signUpViewModel.passwordError.value = null
            signUpViewModel.passwordConfirmError.value = null
        }
    }

    private fun observeSignUpData() {
        signUpViewModel.emailError.observe(viewLifecycleOwner) {
            it?.let {
                binding.signUpPb.visibility = View.GONE
                openDialog(it)
            }
        }
        signUpViewModel.passwordError.observe(viewLifecycleOwner) {
            it?.let {
                binding.signUpPb.visibility = View.GONE
                openDialog(it)
            }
        }
        signUpViewModel.passwordConfirmError.observe(viewLifecycleOwner) {
            it?.let {
                binding.signUpPb.visibility = View.GONE
                openDialog(it)
            }
        }
        // A false value is ignored, so only success reaches this branch.
        signUpViewModel.signUpState.observe(viewLifecycleOwner) {
            if (it) {
                PrefManager.appLunched = true
                binding.signUpPb.visibility = View.GONE
                binding.signUpBtn.background =
                        ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.button_lima_background,
                        )
                binding.signUpBtn.text = getString(R.string.account_created)
                Account.currentAccount()?.let {account -> analyticsSetUser(account)}
                val username = PrefManager.tempUsername
                // A non-empty temporary username means the request went through updateTempUser;
                // clearing it first makes later submissions and the options menu take the register
                // path.
                if (username.isNullOrEmpty().not()) {
                    PrefManager.tempUsername = ""
                    if (onBoardingViewModel.isOnBoardingProcess()) {
                        onBoardingViewModel.finishOnboardingProcess()
                        onboardingCompletedAnalytics()
                    }
                    // Switches the main bottom navigation to the tab the onboarding view model
                    // holds as its final destination.
                    getMainActivity()?.binding?.navView?.selectedItemId =
                            onBoardingViewModel.finalDestinationId
                }
                else {
                    // A brand-new account starts onboarding, and its first screen depends on the
                    // flavor string; any flavor other than the two named ones opens the web intro.
                    onBoardingBeginAnalytics()
                    onBoardingViewModel.startOnboardingProcess()
                    when (ApplicationUtil.flavor) {
                        "SuccessWizard" -> {
                            navigateToFragment(
                                    R.id.sign_up_fragment,
                                    R.id.sign_up_fragment_to_reality_check_fragment,
                            )
                        }
                        "ProductivityWizard" -> {
                            navigateToFragment(
                                    R.id.sign_up_fragment,
                                    R.id.sign_up_fragment_to_set_new_goal_fragment
                            )
                        }
                        else                 -> {
                            // Intro page; a successful result continues to the quiz in onActivityResult
                            val intent =
                                    Intent(requireActivity(), WebActivity::class.java)
                            intent.putExtra("title", resources.getString(
                                    R.string.activity_title_intro))
                            intent.putExtra("url", resources.getString(R.string.intro_url))
                            intent.putExtra(
                                    "videoUrl",
                                    resources.getString(R.string.intro_goals_setting_video_url),
                            )
                            intent.putExtra("imageId", R.drawable.intro_goals_setting)
                            intent.putExtra("isGwIntro", true)
                            intent.putExtra("hideBack", true)
                            // Request code 105 is the one onActivityResult checks before moving on
                            // to the quiz.
                            startActivityForResult(intent, 105)
                        }
                    }
                }
            }
        }

        signUpViewModel.internetConnectionError.observe(viewLifecycleOwner) {
            it?.let {
                // Unlike openDialog, this dialog's OK hides the spinner itself, since this
                // observer does not hide it first.
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                        .setTitle(getString(R.string.error_message_title_network_unavailable))
                        .setMessage(getString(R.string.error_message_network_unavailable))
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            binding.signUpPb.visibility = View.GONE
                            enableInteractions(true)
                        }.setCancelable(false).create().show()
            }
        }
    }

    /**
     * Not cancelable, so OK is the only way out, and that guarantees the inputs are unlocked
     * again.
     */
    private fun openDialog(message: String) {
        val dialog =
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok)
                        ) { _, _ -> enableInteractions(true) }
                        .create()
        dialog.show()
    }

    /**
     * Covers the button and the three inputs only; the terms and privacy links stay clickable.
     */
    private fun enableInteractions(enable: Boolean) {
        binding.signUpBtn.isEnabled = enable
        binding.signUpEmailEt.isEnabled = enable
        binding.signUpPasswordEt.isEnabled = enable
        binding.signUpRePasswordEt.isEnabled = enable
    }

    private fun signUpClickListener() {
        // The keyboard is hidden only when some view in the activity has focus, because the window
        // token comes from that view.
        val view = requireActivity().currentFocus
        if (view != null) {
            val imm = requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE,
            ) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        // Only the email is trimmed; any spaces in the passwords are kept and sent as typed.
        signUpViewModel.email = binding.signUpEmailEt.text.toString().trim()
        signUpViewModel.password = binding.signUpPasswordEt.text.toString()
        signUpViewModel.passwordConfirm = binding.signUpRePasswordEt.text.toString()
        try {
            // The token arrives asynchronously and is stored only when the task succeeds, while
            // updateTempUser or register below runs at once without waiting for it.
            FirebaseInstallations.getInstance().getToken(true).addOnCompleteListener {
                if (it.isSuccessful) {
                    it.result?.token.let { signUpViewModel.pushSessionToken = it }
                }
            }
        }
        catch (e: Exception) {
            // An exception thrown while requesting the token is printed and sign-up continues.
            e.printStackTrace()
        }
        val tempUsername = PrefManager.tempUsername
        // This mirrors the success observer's check: a temporary user is completed through
        // updateTempUser, and the submit event is sent only during onboarding.
        if (tempUsername.isNullOrEmpty().not()) {
            if (onBoardingViewModel.isOnBoardingProcess()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SignUpSubmitSignup)
            }
            signUpViewModel.updateTempUser()
        }
        else {
            signUpViewModel.register()
        }
    }

    /**
     * Opens the terms page inside WebActivity, using the title and URL taken from app resources.
     */
    private val termsClickListener = View.OnClickListener {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.terms_of_service_underline))
        intent.putExtra("url", ApplicationUtil.string.urlTermsOfUse())
        startActivity(intent)
    }

    private val privacyClickListener = View.OnClickListener {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.privacy_policy_underline))
        intent.putExtra("url", ApplicationUtil.string.urlPrivacyPolicy())
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as the intro being closed with a non-OK result, leaves the user
        // on the sign-up screen.
        if (requestCode == 105 && resultCode == Activity.RESULT_OK) {
            navigateToFragment(
                    R.id.sign_up_fragment,
                    R.id.sign_up_fragment_to_quiz_start_fragment,
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val tempUsername = PrefManager.tempUsername
        menu.run {
            // A temporary user gets the nun menu instead of the back menu.
            if (tempUsername.isNullOrEmpty().not()) {
                inflater.inflate(R.menu.nun, menu)
            }
            else {
                inflater.inflate(R.menu.back, menu)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the back item pops the navigation stack, yet the method returns true for every
        // item, so no other handler receives the selection.
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        return true
    }
}
