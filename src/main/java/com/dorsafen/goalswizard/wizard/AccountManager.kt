package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.WizardDatabase
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.network.AccountService
import com.dorsafen.goalswizard.wizard.network.result
import com.google.gson.JsonObject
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
     * Signs up a new account (temp: a guest account under a generated username) and makes it the
     * current one. The server's refusal throws WizardException with its message.
     */
    fun signUp(email: String, password: String, pushSessionToken: String?, temp: Boolean): Deferred<Account> =
        GlobalScope.async(Dispatchers.IO) {
            val body = accountService.signUp(
                JSONObject().put("email", email).put("password", password).put("deviceId", pushSessionToken)
                    .put("temp", temp).put("app", Wizard.instance.getAppPrefix()).toString()
            ).result()
            signIn(body, pushSessionToken)
        }

    /** Logs in and makes the account the current one. A refusal throws WizardException. */
    fun login(email: String, password: String, pushSessionToken: String?): Deferred<Account> =
        GlobalScope.async(Dispatchers.IO) {
            val body = accountService.login(
                JSONObject().put("email", email).put("password", password).put("deviceId", pushSessionToken)
                    .put("app", Wizard.instance.getAppPrefix()).toString()
            ).result()
            signIn(body, pushSessionToken)
        }

    /** Turns the current guest account into a full one with this email and password. */
    fun convertTempAccount(account: Account, email: String, password: String): Deferred<Account> =
        GlobalScope.async(Dispatchers.IO) {
            accountService.convertTempAccount(
                JSONObject().put("token", account.sessionToken).put("email", email).put("password", password).toString()
            ).result()
            account.email = email
            update(account)
            account
        }

    fun changePassword(account: Account, oldPassword: String, newPassword: String): Deferred<kotlin.Unit> =
        GlobalScope.async(Dispatchers.IO) {
            accountService.changePassword(
                JSONObject().put("token", account.sessionToken).put("oldPassword", oldPassword)
                    .put("newPassword", newPassword).toString()
            ).result()
            kotlin.Unit
        }

    /** Deactivates the account on the server, then logs out. */
    fun deactivate(account: Account): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.deactivate(JSONObject().put("token", account.sessionToken).toString()).result()
        logout()
    }

    /** Deletes the account and its data on the server, then logs out. */
    fun delete(account: Account): Deferred<kotlin.Unit> = GlobalScope.async(Dispatchers.IO) {
        accountService.delete(JSONObject().put("token", account.sessionToken).toString()).result()
        logout()
    }

    /** Reads the account's plan and discounts from the server and stores them. */
    fun status(account: Account): Deferred<Account> = GlobalScope.async(Dispatchers.IO) {
        val body = accountService.status(JSONObject().put("token", account.sessionToken).toString()).result()
        readAccountFields(account, body)
        update(account)
        account
    }

    /** Forgets the account and every stored row, and closes the push socket. */
    fun logout() {
        runBlocking(Dispatchers.IO) { wizardDatabase.clearAllTables() }
        account = null
        isLoaded = true
        Wizard.instance.connectSocket()
    }

    /** Forgets the account held in memory; the next read takes the stored one (none once deleted). */
    fun reload() {
        account = null
        isLoaded = false
    }

    /** The server's answer to a sign-up or log-in becomes the only stored account. */
    private fun signIn(body: JsonObject, pushSessionToken: String?): Account {
        val current = currentAccount
        val account = Account(email = body["email"].asString, sessionToken = body["token"].asString, pushSessionToken = pushSessionToken)
        readAccountFields(account, body)
        if (current != null && current.serverId != account.serverId) {
            runBlocking(Dispatchers.IO) { wizardDatabase.clearAllTables() }
        } else if (current != null) {
            account.objectId = current.objectId
        }
        update(account)
        Wizard.instance.connectSocket()
        return account
    }

    private fun readAccountFields(account: Account, body: JsonObject) {
        body["userId"]?.takeIf { !it.isJsonNull }?.let { account.serverId = it.asLong }
        body["plan"]?.takeIf { !it.isJsonNull }?.let { plan ->
            account.plan = Account.Plan.values().firstOrNull { it.name == plan.asString } ?: Account.Plan.Free
        }
        body["discount"]?.takeIf { !it.isJsonNull }?.let { account.discount = it.asString }
        body["availableDiscount"]?.takeIf { !it.isJsonNull }?.let { account.availableDiscount = it.asString }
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
