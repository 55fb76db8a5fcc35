/*
 * Checks the typed email and, only if it passes, writes it onto the current account and awaits the
 * update. The screen sees progress through forgotPasswordProgress and reasons for failure through
 * emailError.
 */
package com.dorsafen.goalswizard.ui.main.more.accountsettings.changeemail

import android.app.Application
import android.util.Patterns

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.updateEmail

class ChangeEmailViewModel(private val app: Application) : AndroidViewModel(app) {

    var forgotPasswordProgress = MutableLiveData<Boolean>()
    var email: String? = null
    var emailError = MutableLiveData<String>()

    //results: email changed: true, something is not ok: false
    suspend fun changeEmail(): Boolean {
        return if (validate()) {
            // Progress is set before the update starts, and the finally block clears it again on
            // success and on a thrown WizardException alike.
            forgotPasswordProgress.value = true
            try {
                Account.currentAccount()?.let {
                    it.email = this.email!!
                    it.updateEmail()?.await()
                }
                true
            } catch (e: WizardException) {
                // Only WizardException is caught, so its message becomes the visible error; any
                // other exception leaves this method.
                emailError.value = e.message
                false
            } finally {
                forgotPasswordProgress.value = false
            }
        } else {
            false
        }
    }

    private fun validate(): Boolean {
        val email = this.email
        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.value = app.getString(R.string.please_enter_a_valid_email_address)
            return false
        }
        return true
    }

}
