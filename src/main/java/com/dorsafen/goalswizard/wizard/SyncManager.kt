/*
 * Pulls server data into the local database and pushes locally queued NetworkOperation records
 * back to the server, through one lazily created SyncManager. get() posts the session token, app
 * details and lastSyncTime. It stores the returned server time, ids and key on the account, then
 * gives each key's object array to its SyncAdapter together with the pending operations of that
 * type. send() picks the current account's operations, groups them by method and adapter type into
 * one JSON body, and posts it. On success it deletes them and calls itself on the rest, while
 * handleResponse turns each reply into a status and reports failures to analytics.
 */
package com.dorsafen.goalswizard.wizard

import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.gson.JsonObject
import com.dorsafen.goalswizard.GPT.ApiClient
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.updateAccount
import java.util.Calendar
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call

class SyncManager private constructor() {

    companion object {

        const val TAG = "SW_Sync_Man"

        val instance: SyncManager
            get() {
                return cachedInstance ?: synchronized(this) {
                    cachedInstance ?: SyncManager().also { cachedInstance = it }
                }
            }

        @Volatile
        private var cachedInstance: SyncManager? = null

        private var firebaseAnalytics = Firebase.analytics

    }

    /**
     * AccountError means there is no current account, ResultBodyError an empty body,
     * AccountDeactivated a first settings entry with status 0, and Error any exception thrown
     * while syncing.
     */
    enum class GetDataStatus {
        Success,
        AccountError,
        ResultBodyError,
        AccountDeactivated,
        Error
    }

    enum class SendDataStatus {
        Success,
        Error
    }

    /**
     * Read once when the singleton is built, so Wizard.instance must already hold its database
     * before the first instance access.
     */
    private val wizardDatabase = Wizard.instance.wizardDatabase

    /**
     * Handed to every adapter's sync call; get() never changes it, so it keeps the creation time
     * unless a caller assigns it.
     */
    var syncTime: Date = Date()

    /**
     * Uses the blocking execute(), so it must not run on the main thread.
     */
    fun get(): GetDataStatus {
        try {
            val currentAccount = Account.currentAccount() ?: return GetDataStatus.AccountError

            val timeZone = Calendar.getInstance().timeZone

            val date = PrefManager.getFullSyncDate()
            // A full sync happens at most once a day: with no stored date, or one that is not
            // today, lastSyncTime is reset to 0 so the request asks from time zero.
            val fullSync = date == null || !date.isToday()
            if (fullSync) {
                currentAccount.lastSyncTime = 0
            }

            val request = JSONObject()
            request.put("token", currentAccount.sessionToken)
            request.put("app", Wizard.instance.getAppPrefix())
            request.put("version", Wizard.instance.getVersionCode())
            // rawOffset is in milliseconds and ignores daylight saving, so UTC+2 is sent as
            // "7200000".
            request.put("timezoneOffset", timeZone.rawOffset.toString())
            request.put("lastSyncTime", currentAccount.lastSyncTime)
            request.put("android", "1")
            request.put("sign", Wizard.instance.getSignatureHash())

            val syncService = Wizard.instance.getWizardNetwork().syncService
            val callGet = syncService.get(body = request.toString())
            val response = callGet.execute()
            val resultBody = response.body()

            if (resultBody == null) {
                return GetDataStatus.ResultBodyError
            }

            // A missing field makes the get call return null and the conversion throw, which the
            // outer catch turns into Error before anything is saved.
            val accountServerId = resultBody["userId"].asLong
            val serverTime = resultBody["serverTime"].asLong
            val userDiscount = resultBody["discount"].asString

            val existingElementIds = resultBody.getAsJsonObject("existingElementIds")

            ApiClient.setAuthKey(resultBody["gpt"].asString)

            currentAccount.lastSyncTime = serverTime
            currentAccount.serverId = accountServerId
            currentAccount.discount = userDiscount
            // The full-sync date is stored only after the account update, so a reply that fails to
            // parse leaves the next call doing a full sync again.
            currentAccount.updateAccount()
            if (fullSync) {
                PrefManager.setFullSyncDate(Date())
            }

            // The deactivation check runs after the account is already updated, and it returns
            // before any adapter runs; a status that is not a number is caught and ignored.
            val statusElement = resultBody.getAsJsonArray("settings").firstOrNull()?.asJsonObject?.get("status")
            try {
                if (statusElement != null && statusElement.asInt == 0) {
                    return GetDataStatus.AccountDeactivated
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // All queued operations are loaded once; each key below gets the subset whose adapter
            // type maps to that key.
            val allNetworkOperations = wizardDatabase.networkOperationDao().get()

            // Keys are handled in SyncAdapter.getOrder, each in its own try, so one failing
            // adapter does not stop the others and get still returns Success.
            for (key in SyncAdapter.getOrder) {
                try {
                    val networkOperationsMapByKey = allNetworkOperations.filter {
                        SyncAdapter.getObjectKeyByType(it.syncAdapterType) == key }
                    // A key missing from existingElementIds gives the adapter an empty id list.
                    val ids =
                        if (existingElementIds.has(key)) existingElementIds.getAsJsonArray(key).map { it.asLong }
                        else emptyList()
                    val objectArray = resultBody.getAsJsonArray(key)
                    val syncAdapter = SyncAdapter.create(key)
                    // create returning null for a key skips that key.
                    syncAdapter?.sync(objectArray, ids, syncTime, networkOperationsMapByKey)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // the GPT auth key is left out of the logged response
            Log.i("$TAG Response", "${response.body()?.deepCopy()?.apply { remove("gpt") }}")
            return GetDataStatus.Success
        }
        catch (e: Exception) {
            e.printStackTrace()
            return GetDataStatus.Error
        }
    }

    /**
     * An empty or null list, or no current account, counts as Success with nothing sent.
     */
    fun send(networkOperations: List<NetworkOperation>?): SendDataStatus {

        val currentAccount = Account.currentAccount()

        if (networkOperations.isNullOrEmpty() || currentAccount == null) {
            return SendDataStatus.Success
        }

        // Mutable copy so sent operations can be removed before the recursive call.
        val entitiesCreate = networkOperations.toMutableList()

        // Example: a non-file update plus two file creates first sends only the update, then one
        // file create, then the other, one batch per call.
        val networkOperationsToBeSynced = networkOperationToBeSynced(entitiesCreate, currentAccount)
        if (networkOperationsToBeSynced.isEmpty()) {
            return SendDataStatus.Success
        }

        val body = JSONObject()

        // sync methods: 2 = create, 3 = update, 4 = delete
        for (operation in arrayOf(2, 3, 4)) {

            val methodBody = JSONObject()

            for (type in SyncAdapter.sendOrder) {

                val syncAdapter = SyncAdapter.create(type)

                val networkOperationsMapByKey = networkOperationsToBeSynced
                    .filter { nto -> nto.syncAdapterType == type && nto.syncAdapterMethod == operation }

                val objectsArray = JSONArray()

                for (rec in networkOperationsMapByKey) {
                    // The adapter turns each operation into a map, which is wrapped as a JSON
                    // object.
                    val objectJson = syncAdapter.execute(entity = rec)
                    objectsArray.put(JSONObject(objectJson as MutableMap<*, *>))
                }

                methodBody.put(SyncAdapter.getObjectKeyByType(type), objectsArray)
            }

            val methodName = when (operation) {
                2 -> "create"
                3 -> "update"
                else -> "delete"
            }

            body.put(methodName, methodBody)
        }

        Log.i("$TAG Request", body.toString())

        val model = JSONObject()
        // Token and device id are read again from the current account at send time.
        model.put("token", Account.currentAccount()?.sessionToken)
        model.put("deviceId", Account.currentAccount()?.pushSessionToken)
        model.put("data", body)

        try {
            val syncService = Wizard.instance.getWizardNetwork().syncService
            val callSend: Call<JsonObject> = syncService.send(body = model.toString())
            val response = callSend.execute()
            val resultBody = response.body()
            // On success the batch is removed from the list and from the database before the
            // 3-second pause and the recursive call. That call sees only unsent operations, and
            // its status becomes this call's result.
            var result = handleResponse(response.isSuccessful, resultBody, networkOperationsToBeSynced)
            if (result == SendDataStatus.Success) {
                entitiesCreate.removeAll(networkOperationsToBeSynced)
                wizardDatabase.networkOperationDao().deleteMany(networkOperationsToBeSynced)
                Thread.sleep(3000)
                Log.i("$TAG Response", "${response.body()}")
                Log.i("$TAG Response", "${entitiesCreate.size}")
                result = send(entitiesCreate)
            }
            // On Error nothing is deleted, so the operations stay queued for a later send.
            return result
        }
        catch (e: Exception) {
            e.printStackTrace()
            // Any exception is turned into a body with an error message so analytics records it as
            // a failure.
            val resultBody = JsonObject()
            resultBody.addProperty("error", e.localizedMessage)
            return handleResponse(false, resultBody, networkOperationsToBeSynced)
        }
    }

    /**
     * Success needs a successful response, a body, and either no "errors" key or an empty errors
     * array: {"errors":[]} passes, {"errors":"x"} does not.
     */
    private fun handleResponse(responseSuccess: Boolean, resultBody: JsonObject?, networkOperationsToBeSynced: List<NetworkOperation>?) =
        with(responseSuccess && resultBody != null && (!resultBody.has("errors") || resultBody["errors"].isJsonArray && resultBody.getAsJsonArray("errors").size() == 0)) {
            if (this) {
                SendDataStatus.Success
            } else {
                // IF : a single file create answered without a body
                if (responseSuccess && resultBody == null && networkOperationsToBeSynced?.firstOrNull()?.syncAdapterType == SyncAdapter.Type.File && networkOperationsToBeSynced?.firstOrNull()?.syncAdapterMethod == 2) {
                   SendDataStatus.Success
                } else {
                    SendDataStatus.Error
                }
            }
    }.also {
        // Analytics runs after the status is chosen; its exceptions are swallowed so they never
        // change the returned status, and are reported only for one hard-coded account email.
        try {
            sendDateErrorAnalytic(networkOperationsToBeSynced, responseSuccess, resultBody)
        } catch (e: Exception) {
            if (Account.currentAccount()?.email == "sync.tester@mail.example") {
                val errorJson = JSONObject()
                errorJson.put("exception", e.localizedMessage ?: "no error message")
                AnalyticsUtils.sendCustomEvent("Specific_User_Event_Error", errorJson)
            }
        }
    }

    /**
     * For a successful response it logs Reason Error for a non-empty errors array, Key for an
     * errors value that is not an array, and NULL for a missing body. A clean body sends details
     * only for one hard-coded account; a failed response logs Fail with the error text.
     */
    private fun sendDateErrorAnalytic(networkOperationsToBeSynced: List<NetworkOperation>?, responseSuccess: Boolean, resultBody: JsonObject?) {
        val acc = Account.currentAccount()?.email
        val type = networkOperationsToBeSynced?.firstOrNull()?.syncAdapterType
        val actSize = networkOperationsToBeSynced?.size ?: 0
        if (responseSuccess) {
            if (resultBody == null || (resultBody.has("errors") && (!resultBody["errors"].isJsonArray || resultBody.getAsJsonArray("errors").size() != 0))) {
                if (resultBody != null) {
                    if (resultBody.has("errors") && resultBody["errors"].isJsonArray) {
                        firebaseAnalytics.logEvent("Send_Data_Issue_Android", bundleOf("Attributes" to "Acc: $acc, Reason: Error, Obj: $type, Acts: $actSize"))
                    } else {
                        firebaseAnalytics.logEvent("Send_Data_Issue_Android", bundleOf("Attributes" to "Acc: $acc, Reason: Key, Obj: $type, Acts: $actSize"))
                    }
                } else {
                    firebaseAnalytics.logEvent("Send_Data_Issue_Android", bundleOf("Attributes" to "Acc: $acc, Reason: NULL, Obj: $type, Acts: $actSize"))
                }
            } else {
                if (acc == "sync.tester@mail.example") {
                    val jsonResult = JSONObject(resultBody.toString())
                    jsonResult.put("user", acc)
                    jsonResult.put("Obj", type)
                    jsonResult.put("Acts", actSize)
                    AnalyticsUtils.sendCustomEvent("Specific_User_Event", jsonResult)
                }
            }
        } else {
            // A missing error gives the text "null"; errors mentioning "no internet connection"
            // are not logged.
            val error = resultBody?.get("error").toString()
            if (!error.lowercase().contains("no internet connection"))
            firebaseAnalytics.logEvent("Send_Data_Issue_Android", bundleOf("Attributes" to "Acc: $acc, Fail: $error, Obj: $type, Acts: $actSize"))
        }
    }

    private fun networkOperationToBeSynced(
        networkOperations: List<NetworkOperation>,
        currentAccount: Account
    ): MutableList<NetworkOperation> {

        // Only the current account's operations are kept, with file creates held back while
        // anything else is pending.
        var result = networkOperations
            .filter { it.accountId == currentAccount.objectId && !(it.syncAdapterType == SyncAdapter.Type.File && it.syncAdapterMethod == 2) }
            .toMutableList()

        // file creates are only sent alone, one at a time
        if (result.isEmpty()) {
            // When only file creates remain, just the first one is returned, so each file create
            // travels in its own request.
            networkOperations.filter { it.accountId == currentAccount.objectId && it.syncAdapterType == SyncAdapter.Type.File && it.syncAdapterMethod == 2 }.also {
                if (it.isNotEmpty()) {
                    result = mutableListOf(it.first())
                }
            }
        }

        return result
    }

}
