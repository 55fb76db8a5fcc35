package com.dorsafen.goalswizard.ui.main.setup.signup

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.DAL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Opening an account: the credentials typed (or generated for a guest), the request's progress, and its outcome
 * (signUpState true once the account is stored; internetConnectionError when the server can't be reached).
 */
class SignUpViewModel : ViewModel() {

    var email: String = ""
    var password: String = ""
    var passwordConfirm: String = ""
    var pushSessionToken: String? = null

    val signUpProgress = MutableLiveData<Boolean>()
    val signUpState = MutableLiveData<Boolean>()
    val internetConnectionError = MutableLiveData<Boolean?>()

    /** A guest's username: unique, kept until the guest signs up (PrefManager.tempUsername). */
    fun generateTemporaryUsername(): String {
        val username = "guest-${UUID.randomUUID()}"
        PrefManager.tempUsername = username
        return username
    }

    /** Opens the guest's account with the generated credentials. */
    fun registerTempAccount() {
        signUpProgress.value = true
        GlobalScope.launch(Dispatchers.Main) {
            try {
                DAL.getInstance().accountManager.register(email, password, pushSessionToken).await()
                signUpProgress.value = false
                signUpState.value = true
            } catch (e: Exception) {
                signUpProgress.value = false
                internetConnectionError.value = true
            }
        }
    }
}
