package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter

/**
 * A local write waiting to be sent: which kind of object (syncAdapterType), which object
 * (modelObjectId), what was done (syncAdapterMethod: 2 create, 3 update, 4 delete) and for whose
 * account.
 */
@Entity(tableName = "networkOperation")
class NetworkOperation(
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    var syncAdapterType: SyncAdapter.Type,
    var syncAdapterMethod: Int,
    var modelObjectId: Long,
    var accountId: Long
) : DataModel()
