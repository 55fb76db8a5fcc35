package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/**
 * Where the app stands with its account, read from the stored one: none at all (Undefined), one whose session has
 * ended and must log in again (Authenticated), or one signed in with a session (Authorized).
 */
class AuthenticationManager {

    enum class AuthenticationState {
        Undefined,
        Authenticated,
        Authorized
    }

    val authenticationState: AuthenticationState
        get() {
            val account = Account.currentAccount() ?: return AuthenticationState.Undefined
            return if (account.sessionToken.isNullOrEmpty()) AuthenticationState.Authenticated
            else AuthenticationState.Authorized
        }
}
