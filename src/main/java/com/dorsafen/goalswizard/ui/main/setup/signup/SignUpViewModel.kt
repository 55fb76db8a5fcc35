/*
 * Each entry point (register, registerTempAccount, updateTempUser) runs its backend call through
 * submit. submit shows progress, awaits the call in viewModelScope, triggers a sync on success and
 * routes failures to the error LiveData. register and updateTempUser run validate first; the guest
 * path does not. Errors are set here but never cleared.
 */
package com.dorsafen.goalswizard.ui.main.setup.signup

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.convertTempAccount
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.signUp
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The sign-up form: a new account (register), a guest account under a generated username
 * (registerTempAccount, kept in PrefManager.tempUsername) and a guest's conversion to a full
 * account (updateTempUser). signUpState turns true once the account exists; errors come back in
 * emailError, passwordError and passwordConfirmError, a missing connection in
 * internetConnectionError.
 */
class SignUpViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * For registerTempAccount this holds the guest username rather than an email.
     */
    var email: String? = null
    var password: String? = null
    var passwordConfirm: String? = null
    var pushSessionToken: String? = null

    val emailError = MutableLiveData<String?>()
    val passwordError = MutableLiveData<String?>()
    val passwordConfirmError = MutableLiveData<String?>()
    val internetConnectionError = MutableLiveData<Boolean?>()
    val signUpProgress = MutableLiveData<Boolean>()
    val signUpState = MutableLiveData<Boolean>()

    /** A username for a guest account, unique to this install. */
    fun generateTemporaryUsername(): String = "guest-${UUID.randomUUID()}"

    fun register() {
        if (!validate()) return
        // validate returned true only when email and password are non-null.
        submit { Account.signUp(email!!.trim(), password!!, pushSessionToken).await() }
    }

    fun registerTempAccount() {
        // Neither username nor password is checked. A null email makes the call do nothing, and a
        // null password is sent as empty.
        val username = email ?: return
        submit {
            Account.signUp(username, password.orEmpty(), pushSessionToken, temp = true).await()
            // Stored only after signUp returns, since a thrown exception skips this line.
            PrefManager.tempUsername = username
        }
    }

    fun updateTempUser() {
        if (!validate()) return
        // Without a current account nothing happens and no error is reported.
        val account = Account.currentAccount() ?: return
        submit { account.convertTempAccount(email!!.trim(), password!!).await() }
    }

    private fun submit(call: suspend () -> kotlin.Unit) {
        signUpProgress.value = true
        viewModelScope.launch {
            try {
                call()
                // The sync and signUpState follow only a call that completed without throwing.
                Wizard.instance.forceSync()
                signUpState.value = true
            } catch (e: WizardException) {
                // Any refusal from the backend, even one about the password, is shown under the
                // email field.
                emailError.value = e.message
            } catch (e: IOException) {
                internetConnectionError.value = true
            } finally {
                // Also runs for exceptions of other types, before they propagate.
                signUpProgress.value = false
            }
        }
    }

    private fun validate(): Boolean {
        val email = email?.trim()
        val password = password
        return when {
            email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                emailError.value = app.getString(R.string.please_enter_valid_email)
                false
            }
            password.isNullOrEmpty() || password.length < 6 -> {
                passwordError.value = app.getString(R.string.please_enter_valid_password)
                false
            }
            // Compares against the untrimmed password, so a null or differing confirmation fails.
            password != passwordConfirm -> {
                passwordConfirmError.value = app.getString(R.string.please_enter_valid_retype_password)
                false
            }
            else -> true
        }
    }
}
