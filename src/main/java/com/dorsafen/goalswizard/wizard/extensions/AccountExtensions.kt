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
