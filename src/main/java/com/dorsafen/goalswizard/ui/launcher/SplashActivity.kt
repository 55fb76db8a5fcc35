/*
 * Acts as a pass-through launcher: on start and on each new intent it reads a notification id,
 * checks the authentication state and opens MainActivity. It forwards the id as selectedNotifyId,
 * along with the incoming intent's action. For an authenticated account it also sets the analytics
 * user, registers the device and carries over the launching intent's data.
 */
package com.dorsafen.goalswizard.ui.launcher

import android.content.Intent
import android.os.Bundle

import com.dorsafen.goalswizard.analyticsSetUser
import com.dorsafen.goalswizard.ui.BaseActivity
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.wizard.AuthenticationManager
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.registerDevice

class SplashActivity: BaseActivity() {

    /**
     * Read from the notifyId extra, and 0 when that extra is absent.
     */
    private var notifyId: Int = 0

    //region: Override functions
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A first launch and a later intent both take the same routing path.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notifyId = intent.getIntExtra("notifyId", 0)
        checkAuthenticationState(intent.action)
    }
    //endregion

    //region: Private functions
    private fun checkAuthenticationState(action: String?) {
        val state = AuthenticationManager().authenticationState
        val intent = when (state) {
            AuthenticationManager.AuthenticationState.Undefined -> {
                Intent(this, MainActivity::class.java)
            }
            AuthenticationManager.AuthenticationState.Authenticated -> {
                // Analytics or registration failures are caught and printed, so navigation still
                // happens.
                try {
                    (Account.currentAccount())?.let {
                        analyticsSetUser(it)
                        it.registerDevice()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Intent(this, MainActivity::class.java).apply {
                    // getIntent() is the activity's stored intent, not the local intent being
                    // built here.
                    data = getIntent().data
                }
            }
            AuthenticationManager.AuthenticationState.Authorized -> {
                Intent(this, MainActivity::class.java)
            }
        }.apply {
            putExtra("selectedNotifyId", notifyId)
            // The parameter action shadows the receiver's property, so this assigns the incoming
            // action to the new intent.
            this.action = action
        }
        startActivity(intent)
        // This closes the splash and the activities below it with the same affinity, so Back will
        // not return here.
        finishAffinity()
    }
    //endregion
}
