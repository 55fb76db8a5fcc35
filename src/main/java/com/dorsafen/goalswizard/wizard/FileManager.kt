package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.FileDao
import com.dorsafen.goalswizard.wizard.database.NetworkOperationDao
import com.dorsafen.goalswizard.wizard.database.models.File

/**
 * The pictures and records attached to objects, synced under SyncAdapter.Type.File.
 */
class FileManager(fileDao: FileDao, networkOperationDao: NetworkOperationDao) :
    NetworkObjectController<File>(fileDao, networkOperationDao, SyncAdapter.Type.File)
