/*
 * Gives Account and its companion short entry points over the account manager of the DAL
 * singleton: each function looks up DAL.getInstance() when called and passes its receiver and
 * arguments on unchanged. The server-backed ones return the manager's Deferred, so a caller awaits
 * it (a test does so in runBlocking) and any failure comes out of await.
 */
package com.dorsafen.goalswizard.wizard.extensions

import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import kotlinx.coroutines.Deferred

/** The signed-in account, or null. */
fun Account.Companion.currentAccount(): Account? = DAL.getInstance().accountManager.currentAccount

/** Stores the account's fields. */
fun Account.updateAccount() = DAL.getInstance().accountManager.update(this)

fun Account.registerDevice(): Deferred<kotlin.Unit> = DAL.getInstance().accountManager.registerDevice(this)

fun Account.Companion.resetPassword(email: String): Deferred<kotlin.Unit> = DAL.getInstance().accountManager.resetPassword(email)

fun Account.updateEmail(): Deferred<kotlin.Unit> = DAL.getInstance().accountManager.updateEmail(this)

fun Account.exportData(export: String, parameters: String): Deferred<kotlin.Unit> =
    DAL.getInstance().accountManager.exportData(this, export, parameters)

/**
 * temp defaults to false, so an ordinary sign-up need not name it, and pushSessionToken may be
 * null, as the test's login passes.
 */
fun Account.Companion.signUp(email: String, password: String, pushSessionToken: String?, temp: Boolean = false): Deferred<Account> =
    DAL.getInstance().accountManager.signUp(email, password, pushSessionToken, temp)

fun Account.Companion.login(email: String, password: String, pushSessionToken: String?): Deferred<Account> =
    DAL.getInstance().accountManager.login(email, password, pushSessionToken)

/**
 * The receiver is the account being converted; the new email and password go with it, and the
 * manager's resulting Account comes back.
 */
fun Account.convertTempAccount(email: String, password: String): Deferred<Account> =
    DAL.getInstance().accountManager.convertTempAccount(this, email, password)

fun Account.changePassword(oldPassword: String, newPassword: String): Deferred<kotlin.Unit> =
    DAL.getInstance().accountManager.changePassword(this, oldPassword, newPassword)

fun Account.deactivate(): Deferred<kotlin.Unit> = DAL.getInstance().accountManager.deactivate(this)

fun Account.deleteAccount(): Deferred<kotlin.Unit> = DAL.getInstance().accountManager.delete(this)

fun Account.status(): Deferred<Account> = DAL.getInstance().accountManager.status(this)

/**
 * Unlike the others, its return type is not declared here and is whatever the manager's logout
 * gives.
 */
fun Account.Companion.logout() = DAL.getInstance().accountManager.logout()
