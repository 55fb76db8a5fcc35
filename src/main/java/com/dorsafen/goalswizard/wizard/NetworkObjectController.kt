/*
 * Each write runs in a fixed order: first the dao change through ObjectController, then one
 * NetworkOperation row naming the sync type, the method and the model's objectId.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.BaseDao
import com.dorsafen.goalswizard.wizard.database.NetworkOperationDao
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/**
 * An ObjectController whose every write also queues a NetworkOperation of its sync type for the
 * current account (method 2 create, 3 update, 4 delete), which SyncManager.send sends later.
 */
open class NetworkObjectController<T : DataModel>(
    dao: BaseDao<T>,
    protected val networkOperationDao: NetworkOperationDao,
    val syncAdapterType: SyncAdapter.Type
) : ObjectController<T>(dao) {

    override fun insert(obj: T) {
        super.insert(obj)
        // This runs after super.insert so that obj.objectId already holds the id the dao just
        // assigned; queued before it, the operation would point at objectId 0.
        addNetworkOperation(obj, 2)
    }

    override fun update(obj: T) {
        super.update(obj)
        addNetworkOperation(obj, 3)
    }

    override fun remove(obj: T) {
        super.remove(obj)
        // The queued operation holds only the removed model's objectId, not the model itself.
        addNetworkOperation(obj, 4)
    }

    private fun addNetworkOperation(obj: T, method: Int) {
        // With no signed-in account the operation is stored under accountId 0.
        networkOperationDao.insert(
            NetworkOperation(
                syncAdapterType = syncAdapterType,
                syncAdapterMethod = method,
                modelObjectId = obj.objectId,
                accountId = Account.currentAccount()?.objectId ?: 0L
            )
        )
    }
}
