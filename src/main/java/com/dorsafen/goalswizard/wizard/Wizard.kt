package com.dorsafen.goalswizard.wizard

import android.app.Application
import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.dorsafen.goalswizard.wizard.database.WizardDatabase
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.network.WizardNetwork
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

    /** The backend's address; the socket's is serverSocketURL. */
    var serverURL = "http://127.0.0.1:8080/"
    var serverSocketURL = "ws://127.0.0.1:8080/socket"

    val wizardDatabase: WizardDatabase = Room.databaseBuilder(context, WizardDatabase::class.java, "wizard.db")
        .addCallback(callback)
        .build()

    @get:JvmName("wizardNetwork")
    val wizardNetwork: WizardNetwork by lazy { WizardNetwork(serverURL) }

    fun getWizardNetwork(): WizardNetwork = wizardNetwork

    val syncController = SyncController()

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
            }
        }

        fun saveNewGoal(goal: Goal): Deferred<Long> = DAL.getInstance().get(Goal::class).save(goal)

        fun updateGoal(goal: Goal): Deferred<Long> = DAL.getInstance().get(Goal::class).save(goal)
    }
}
