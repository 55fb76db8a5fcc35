package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.WizardDatabase
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.network.AccountService
import com.dorsafen.goalswizard.wizard.network.result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Keeps the signed-in account: read once from the database, then held in memory, so every caller
 * of currentAccount gets the same object. Its server calls go through the account service.
 */
class AccountManager(private val accountService: AccountService, private val wizardDatabase: WizardDatabase) {

    @Volatile
    private var account: Account? = null

    @Volatile
    private var isLoaded = false

    val currentAccount: Account?
        get() {
            if (!isLoaded) {
                account = runBlocking(Dispatchers.IO) { wizardDatabase.accountDao().get().firstOrNull() }
                isLoaded = true
            }
            return account
        }

    /** The current account's plan; Free with no account. */
    @get:JvmName("authorizedPlan")
    val authorizedPlan: Account.Plan
        get() = currentAccount?.plan ?: Account.Plan.Free

    fun getAuthorizedPlan(): Account.Plan = authorizedPlan

    /** Stores the account (inserting it when new) and makes it the current one. */
    fun update(account: Account) {
        runBlocking(Dispatchers.IO) {
            if (account.objectId == 0L) {
                account.objectId = wizardDatabase.accountDao().insert(account)
            } else {
                wizardDatabase.accountDao().update(account)
            }
        }
        this.account = account
        isLoaded = true
    }

    /**
     * Opens an account on the server ({"email", "password", "deviceId"}; it answers {"token", "id"}) and makes it
     * the current one.
     */
    fun register(email: String, password: String, pushSessionToken: String?): Deferred<Account> = GlobalScope.async(Dispatchers.IO) {
        val result = accountService.register(
            JSONObject().put("email", email).put("password", password).put("deviceId", pushSessionToken).toString()
        ).result()
        val account = Account(
            email = email,
            sessionToken = result["token"]?.asString,
            pushSessionToken = pushSessionToken,
            serverId = result["id"]?.asLong ?: 0
        )
        update(account)
        account
    }

    /** Forgets the account held in memory; the next read takes the stored one (none once deleted). */
    fun reload() {
        account = null
        isLoaded = false
    }

    fun registerDevice(account: Account): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.registerDevice(
            JSONObject().put("token", account.sessionToken).put("deviceId", account.pushSessionToken).toString()
        ).result()
        kotlin.Unit
    }

    fun resetPassword(email: String): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.resetPassword(JSONObject().put("email", email).toString()).result()
        kotlin.Unit
    }

    /** Sends the account's email to the server and, once it is accepted, stores it. */
    fun updateEmail(account: Account): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.updateEmail(
            JSONObject().put("token", account.sessionToken).put("email", account.email).toString()
        ).result()
        update(account)
    }

    /** Asks the server to send an export (export-pdf / export-excel) of the listed parts. */
    fun exportData(account: Account, export: String, parameters: String): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.exportData(
            JSONObject().put("token", account.sessionToken).put("export", export).put("parameters", parameters).toString()
        ).result()
        kotlin.Unit
    }
}
