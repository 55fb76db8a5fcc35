package com.dorsafen.goalswizard.ui.main.today.timekeeper

/** Told when the app closes (Back from the main screen) while the timekeeper is open. */
interface AppCloseListener {
    fun onClose()
}

/** Holds the open timekeeper's listener, so leaving the app with a timer or stopwatch running saves it. */
object TimeKeeperController {

    private var listener: AppCloseListener? = null

    fun setTimeLineListener(listener: AppCloseListener) {
        this.listener = listener
    }

    fun removeTimeChangeListener() {
        listener = null
    }

    fun onClose() {
        listener?.onClose()
    }
}
