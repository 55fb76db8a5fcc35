package com.dorsafen.goalswizard.wizard

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsafen.goalswizard.wizard.database.WizardDatabase
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.network.WizardNetwork
import com.dorsafen.goalswizard.wizard.network.WizardSocket
import java.security.MessageDigest
import kotlinx.coroutines.Deferred

/**
 * The app's data core, made once by initialize() from App: the local database, the backend
 * services and the DAL over them.
 */
class Wizard private constructor(
    app: Application,
    val applicationType: ApplicationType,
    callback: RoomDatabase.Callback,
    val versionName: String,
    @get:JvmName("versionCode") val versionCode: Int
) {

    enum class ApplicationType {
        SuccessWizard,
        ProductivityWizard,
        GoalsWizard
    }

    val context: Context = app.applicationContext

    /**
     * The backend's address; the socket's is serverSocketURL. Read from R.string.server_url and
     * R.string.server_socket_url, or from the system properties goalswizard.serverURL and
     * goalswizard.serverSocketURL when they are set, at first use (the services are made once, the
     * socket at each sign-in).
     */
    val serverURL: String
        get() = System.getProperty("goalswizard.serverURL") ?: context.getString(R.string.server_url)
    val serverSocketURL: String
        get() = System.getProperty("goalswizard.serverSocketURL") ?: context.getString(R.string.server_socket_url)

    val wizardDatabase: WizardDatabase = Room.databaseBuilder(context, WizardDatabase::class.java, "wizard.db")
        .addCallback(callback)
        .build()

    @get:JvmName("wizardNetwork")
    val wizardNetwork: WizardNetwork by lazy { WizardNetwork(serverURL) }

    fun getWizardNetwork(): WizardNetwork = wizardNetwork

    /** Runs the sends and gets; screens watch its state. */
    val syncController = SyncController()

    /** The push socket of the signed-in account; null while no account is signed in. */
    @Volatile
    var wizardSocket: WizardSocket? = null
        private set

    /** Sends the pending changes, then gets the server's. */
    fun forceSync() = syncController.sync(false)

    /** Gets everything again (lastSyncTime 0), after sending the pending changes. */
    fun reSync() {
        Account.currentAccount()?.lastSyncTime = 0
        syncController.sync(false)
    }

    /**
     * Opens the push socket for the signed-in account (a "sync" message starts a background
     * sync), closing any earlier one. Without an account it only closes.
     */
    fun connectSocket() {
        wizardSocket?.disconnect()
        wizardSocket = null
        if (Account.currentAccount() == null) return
        val socket = WizardSocket(this)
        wizardSocket = socket
        Handler(Looper.getMainLooper()).post {
            socket.networkCommandLiveData.observeForever { command ->
                if (command?.action == "sync" && wizardSocket === socket) syncController.sync(true)
            }
        }
        socket.connect()
    }

    /** SHA-256 of the app's first signing certificate, in Base64; empty when there is none. */
    fun getSignatureHash(): String = try {
        @Suppress("DEPRECATION")
        val signatures = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        signatures?.firstOrNull()?.let {
            Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), Base64.NO_WRAP)
        } ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getVersionCode(): Int = versionCode

    /** "SW", "PW" or "GW", after the application type. */
    fun getAppPrefix(): String = when (applicationType) {
        ApplicationType.SuccessWizard -> "SW"
        ApplicationType.ProductivityWizard -> "PW"
        ApplicationType.GoalsWizard -> "GW"
    }

    companion object {

        @Volatile
        private var cachedInstance: Wizard? = null

        /** Throws WizardException(-1, "") before initialize(). */
        @get:JvmName("instance")
        val instance: Wizard
            get() = getInstance()

        fun getInstance(): Wizard = cachedInstance ?: throw WizardException(-1, "")

        /**
         * Makes the Wizard and its DAL; later calls return the first one.
         */
        fun initialize(
            app: Application,
            applicationType: ApplicationType,
            callback: RoomDatabase.Callback,
            versionName: String,
            versionCode: Int
        ): Wizard = cachedInstance ?: synchronized(this) {
            cachedInstance ?: Wizard(app, applicationType, callback, versionName, versionCode).also {
                cachedInstance = it
                DAL.initialize(it)
                it.connectSocket()
                // A signed-in account gets the server's changes (and sends its own) at start.
                if (Account.currentAccount() != null) it.syncController.sync(false)
            }
        }

        /** Stores a new goal (a generated milestone), then the activities and routines it carries under it; returns once all are stored. */
        suspend fun saveNewGoal(goal: Goal): Long {
            val id = DAL.getInstance().get(Goal::class).save(goal).await()
            goal.relatedActivities?.forEach { task ->
                task.goalId = id
                task.save().await()
            }
            return id
        }

        fun updateGoal(goal: Goal): Deferred<Long> = DAL.getInstance().get(Goal::class).save(goal)
    }
}
