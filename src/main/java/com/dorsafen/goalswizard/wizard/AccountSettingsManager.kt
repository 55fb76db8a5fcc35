package com.dorsafen.goalswizard.wizard

import android.content.Context
import com.dorsafen.goalswizard.wizard.database.models.Account

/**
 * Settings kept on this device for one account (its own preferences file, by the account's
 * email).
 */
class AccountSettingsManager(context: Context, account: Account) {
    private val preferences = context.getSharedPreferences("account_settings_${account.email}", Context.MODE_PRIVATE)

    /** The count of completed tasks since the last all-done banner. */
    var completedTasksCount: Int
        get() = preferences.getInt("completedTasksCount", 0)
        set(value) = preferences.edit().putInt("completedTasksCount", value).apply()
}
