/*
 * Checks the fields in a fixed order and stops at the first failure, setting only that field's
 * error. When all checks pass, it sends the change for the current account and raises the progress
 * flag until the request ends. Error values set by an earlier attempt are not cleared here.
 */
package com.dorsafen.goalswizard.ui.main.more.accountsettings.changepassword

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.changePassword
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/**
 * The change-password form: the current password, the new one and its retype, with an error text
 * per field (null for none) and the request's progress.
 */
class ChangePasswordViewModel(private val app: Application) : AndroidViewModel(app) {

    var oldPassword: String? = null
    var newPassword: String? = null
    var passwordConfirm: String? = null

    val oldPasswordError = MutableLiveData<String?>()
    val newPasswordError = MutableLiveData<String?>()
    val passwordConfirmError = MutableLiveData<String?>()
    val changePasswordProgress = MutableLiveData<Boolean>()

    /** True once the server took the new password; its refusal shows on the current password. */
    suspend fun changePassword(): Boolean {
        // Copies the fields into locals so the checks and the later call use the same values.
        val oldPassword = oldPassword
        val newPassword = newPassword
        when {
            // Example: an empty current password together with a new password "abc" sets only
            // oldPasswordError.
            oldPassword.isNullOrEmpty() -> {
                oldPasswordError.value = app.getString(R.string.please_enter_valid_password)
                return false
            }
            // Needs at least 6 characters: "12345" fails and "123456" passes.
            newPassword.isNullOrEmpty() || newPassword.length < 6 -> {
                newPasswordError.value = app.getString(R.string.please_enter_valid_password)
                return false
            }
            // A null retype never equals a non-empty new password, so it fails here.
            newPassword != passwordConfirm -> {
                passwordConfirmError.value = app.getString(R.string.please_enter_valid_retype_password)
                return false
            }
        }
        // With no current account it returns false without setting any error or progress.
        val account = Account.currentAccount() ?: return false
        changePasswordProgress.value = true
        return try {
            // The checks above have already ruled out null for both values, so these assertions
            // cannot throw.
            account.changePassword(oldPassword!!, newPassword!!).await()
            true
        } catch (e: WizardException) {
            // The server's refusal message is shown under the current password field.
            oldPasswordError.value = e.message
            false
        } finally {
            // Runs on success, on a WizardException and on any other exception or cancellation, so
            // the spinner never stays on.
            changePasswordProgress.value = false
        }
    }
}
