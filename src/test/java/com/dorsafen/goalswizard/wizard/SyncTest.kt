/*
 * Runs the app's sync against the server from BackendTestSupport, whose accounts, stored objects
 * and received sends the tests read directly. Each test signs up, saves models so they queue
 * network operations, and calls syncAndWait. It then checks three things: what the server holds,
 * what the device has locally, and what stays in the queue that queued reads. The socket test also
 * plays a second device through plain HTTP posts and waits for the pushed sync to finish.
 */
package com.dorsafen.goalswizard.wizard

import android.os.Looper
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation
import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.login
import com.dorsafen.goalswizard.wizard.extensions.logout
import com.dorsafen.goalswizard.wizard.extensions.signUp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest : BackendTestSupport() {

    /**
     * A getter, so each use reads the database of the Wizard instance as it is at that moment.
     */
    private val database get() = Wizard.instance.wizardDatabase

    /**
     * Called from inside runBlocking test bodies, it runs the read on the IO dispatcher.
     */
    private fun queued() = runBlocking(Dispatchers.IO) { database.networkOperationDao().get() }

    /** J04: a saved goal reaches the server on sync, and a later device (a fresh log-in) gets it back. */
    @Test
    fun syncSendsChangesAndGetsThemBack() = runBlocking {
        Account.signUp("ann@mail.example", "secret1", "device-a").await()
        val goalId = Goal(name = "Run a marathon").save().await()

        syncAndWait()

        // The server keys objects by kind and object id; the first part of each pair is the stored
        // JSON.
        val stored = server.account("ann@mail.example")!!.objects["goal"]!![goalId]!!.first
        assertEquals("Run a marathon", stored["name"].asString)
        assertTrue(queued().isEmpty())

        Account.logout()
        // After logout no goal is left on the device, so the goal found after log-in must have
        // come from the server.
        assertTrue(Goal.get().await().isEmpty())
        Account.login("ann@mail.example", "secret1", "device-a").await()
        syncAndWait()
        assertEquals("Run a marathon", Goal.findById(goalId).await()?.name)
    }

    /** J04: a "sync" pushed over the socket after another device sends makes the app get the change. */
    @Test
    fun socketPushStartsSync() = runBlocking {
        val account = Account.signUp("bob@mail.example", "secret1", "device-a").await()
        val goalId = Goal(name = "Read").save().await()
        syncAndWait()
        val http = OkHttpClient()
        // Posts JSON straight to the server and parses the JSON reply, acting as a second device.
        fun post(path: String, body: JSONObject) = JSONObject(
            http.newCall(Request.Builder().url(server.serverURL + path)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build())
                .execute().body!!.string()
        )
        // Logging in as device-b gives a token for a send the app did not make.
        val token = post("account/login", JSONObject().put("email", "bob@mail.example").put("password", "secret1")
            .put("deviceId", "device-b")).getString("token")
        // the app's socket has said who it is
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until a socket has said who it is; a push sent before that could
        // reach no known socket.
        while (!socketReady() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(server.account("bob@mail.example")!!.id, account.serverId)

        val done = java.util.concurrent.CountDownLatch(1)
        // The latch is released when the sync controller reports a finished sync.
        Wizard.instance.syncController.onSyncCompletedListener = { done.countDown() }
        // device-b sends an update to the goal, which is meant to make the server push "sync" over
        // the app's socket.
        post("sync/send", JSONObject().put("token", token).put("deviceId", "device-b").put("data", JSONObject()
            .put("update", JSONObject().put("goal", org.json.JSONArray().put(JSONObject().put("objectId", goalId).put("name", "Read more"))))))
        val end = System.currentTimeMillis() + 30_000
        while (done.count > 0 && System.currentTimeMillis() < end) {
            // Under Robolectric the main looper does not run by itself, so each round idles it to
            // run posted work, for up to 30 s.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(0, done.count)
        assertTrue(Wizard.instance.syncController.isBackgroundState)
        assertEquals("Read more", Goal.findById(goalId).await()?.name)
    }

    /** A get drops the local objects the server no longer holds (deleted from another device). */
    @Test
    fun getDropsObjectsDeletedElsewhere() = runBlocking {
        Account.signUp("fay@mail.example", "secret1", "device-a").await()
        val goneId = Goal(name = "Deleted elsewhere").save().await()
        syncAndWait()
        // Removing the goal only on the server acts like a delete from another device.
        server.account("fay@mail.example")!!.objects["goal"]!!.remove(goneId)
        val newId = Goal(name = "Not sent yet").save().await()

        syncAndWait()

        assertEquals(null, Goal.findById(goneId).await())
        // The goal that was never sent must survive the get and not be taken for a deleted one.
        assertEquals("Not sent yet", Goal.findById(newId).await()?.name)
    }

    private fun socketReady(): Boolean {
        // Reads private fields by reflection; a client with a userId other than 0 counts as a
        // socket that has said who it is.
        val field = server.javaClass.getDeclaredField("sockets").apply { isAccessible = true }
        return (field.get(server) as List<*>).any { client ->
            client!!.javaClass.getDeclaredField("userId").apply { isAccessible = true }.getLong(client) != 0L
        }
    }

    /** Only the current account's operations are sent; another account's stay queued. */
    @Test
    fun onlyCurrentAccountOperationsAreSent() = runBlocking {
        Account.signUp("cy@mail.example", "secret1", "device-a").await()
        Goal(name = "Mine").save().await()
        // Queues a method-2 operation, the code a save queues in SyncedWritesTest, for object 500
        // under account 999, which is not the signed-up account.
        runBlocking(Dispatchers.IO) { database.networkOperationDao().insert(NetworkOperation(syncAdapterType = SyncAdapter.Type.Goal, syncAdapterMethod = 2, modelObjectId = 500, accountId = 999)) }

        syncAndWait()

        val sent = server.account("cy@mail.example")!!.objects["goal"]!!
        // The account's own goals, beside the default ones it started with.
        assertEquals(listOf("Mine"), sent.values.map { it.first }.filterNot { it["isDefault"].asBoolean }.map { it["name"].asString })
        assertEquals(listOf(999L), queued().map { it.accountId })
    }

    /** A failed send (the server refuses the ended session) keeps the operations for the next one. */
    @Test
    fun failedSendKeepsOperations() = runBlocking {
        Account.signUp("dee@mail.example", "secret1", "device-a").await()
        Goal(name = "Kept").save().await()
        // The server refuses this session token, so the send fails.
        Account.currentAccount()!!.sessionToken = "ended"

        syncAndWait()

        assertEquals(1, queued().size)
        assertTrue(server.account("dee@mail.example")!!.objects["goal"]!!.values.none { it.first["name"].asString == "Kept" })
    }

    /** File creates go alone, after the other changes. */
    @Test
    fun fileCreatesGoAlone() = runBlocking {
        Account.signUp("eve@mail.example", "secret1", "device-a").await()
        val goalId = Goal(name = "With a picture").save().await()
        File(goalId, "goal").save().await()

        syncAndWait()

        val sends = server.account("eve@mail.example")!!.sends
        // For each send, lists the kinds that carried at least one object in any of its groups.
        val nonEmpty = sends.map { send ->
            send.entrySet().flatMap { (_, kinds) -> kinds.asJsonObject.entrySet().filter { it.value.asJsonArray.size() > 0 }.map { it.key } }
        }
        // Two sends are expected: the goal first, then the file on its own.
        assertEquals(listOf(listOf("goal"), listOf("file")), nonEmpty)
        assertNotNull(server.account("eve@mail.example")!!.objects["file"])
        assertTrue(queued().isEmpty())
        // The account is still logged in after the file send.
        assertEquals("eve@mail.example", Account.currentAccount()?.email)
    }
}
