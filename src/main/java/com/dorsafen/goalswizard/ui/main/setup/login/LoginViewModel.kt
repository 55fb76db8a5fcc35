package com.dorsafen.goalswizard.ui.main.setup.login

import android.app.Application
import android.util.Patterns
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.login
import java.io.IOException

/**
 * The log-in form: checks the email and password, logs in through the backend and, once in,
 * opens the app's main tab. Errors come back as texts in emailError, passwordError and
 * accountError (the server's refusal); a missing connection sets internetConnectionError.
 */
class LoginViewModel(private val app: Application) : AndroidViewModel(app) {

    var email: String? = null
    var password: String? = null
    var pushSessionToken: String? = null

    val emailError = MutableLiveData<String?>()
    val passwordError = MutableLiveData<String?>()
    val accountError = MutableLiveData<String?>()
    val internetConnectionError = MutableLiveData<Boolean?>()

    /** True when the account is logged in; the screen then moves on to the Today tab. */
    suspend fun submitLogin(fragment: Fragment): Boolean {
        val email = email?.trim()
        val password = password
        if (email.isNullOrEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailError.value = app.getString(R.string.please_enter_valid_email)
            return false
        }
        if (password.isNullOrEmpty()) {
            passwordError.value = app.getString(R.string.please_enter_valid_password)
            return false
        }
        try {
            Account.login(email, password, pushSessionToken).await()
        } catch (e: WizardException) {
            accountError.value = e.message
            return false
        } catch (e: IOException) {
            internetConnectionError.value = true
            return false
        }
        Wizard.instance.forceSync()
        fragment.activity?.let { activity ->
            activity.startActivity(activity.intent)
            activity.finish()
        }
        return true
    }
}
