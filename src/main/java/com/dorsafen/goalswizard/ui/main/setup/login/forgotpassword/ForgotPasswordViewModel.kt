/*
 * Checks the entered email and asks Account.resetPassword to send a reset, reporting progress and
 * error text through LiveData that the screen observes; values are set directly, so calls must
 * come from the main thread.
 */
package com.dorsafen.goalswizard.ui.main.setup.login.forgotpassword

import android.app.Application
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.resetPassword

class ForgotPasswordViewModel(private val app: Application) : AndroidViewModel(app) {

    var email: String? = null
    var emailError = MutableLiveData<String>()
    var forgotPasswordProgress = MutableLiveData<Boolean>()

    /**
     * Invalid input returns false before any progress shows; otherwise the finally hides progress
     * after success, a WizardException (its message becomes the error) or any other exception,
     * which propagates.
     */
    suspend fun resetPassword(): Boolean {
        if (!validate()) {
            return false
        }

        forgotPasswordProgress.value = true
        try {
            Account.resetPassword(email!!).await()
        } catch (ex: WizardException) {
            emailError.value = ex.message
            return false
        } finally {
            forgotPasswordProgress.value = false
        }
        return true
    }

    private fun validate(): Boolean {
        val email = email
        // An address such as "user@" fails the pattern and gets the same message as an empty
        // field.
        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.value = app.getString(R.string.please_enter_a_valid_email_address)
            return false
        }
        return true
    }
}
