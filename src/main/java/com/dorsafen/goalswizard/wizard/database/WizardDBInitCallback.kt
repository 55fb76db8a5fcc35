package com.dorsafen.goalswizard.wizard.database

import androidx.room.RoomDatabase

/**
 * Handed to Wizard.initialize and added to the database builder. The database starts empty: the
 * account's rows come from the server on the first sync.
 */
object WizardDBInitCallback : RoomDatabase.Callback()
