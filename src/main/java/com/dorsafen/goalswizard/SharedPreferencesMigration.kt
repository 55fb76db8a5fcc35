/*
 * On the first call it copies each entry of the default preferences file (package name plus
 * "_preferences") into PrefManager's file, skipping keys the target already has. It then sets a
 * flag in the target, so later calls return at once. Values of any type other than those listed
 * are not copied.
 */
package com.dorsafen.goalswizard

import android.content.Context
import com.dorsafen.goalswizard.manager.PrefManager

/**
 * Moves preferences kept in the default preferences file into PrefManager's file, once. Keys already in
 * PrefManager's file stay as they are.
 */
object SharedPreferencesMigration {
    private const val KEY_MIGRATED = "sharedPreferencesMigrated"

    @Suppress("UNCHECKED_CAST")
    fun initMigration(context: Context) {
        val target = context.getSharedPreferences(PrefManager.PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (target.getBoolean(KEY_MIGRATED, false)) return
        val source = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val editor = target.edit()
        source.all.forEach { (key, value) ->
            if (target.contains(key)) return@forEach
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
        }
        // The flag is written in the same edit as the copied values, so they are applied together.
        editor.putBoolean(KEY_MIGRATED, true).apply()
    }
}
