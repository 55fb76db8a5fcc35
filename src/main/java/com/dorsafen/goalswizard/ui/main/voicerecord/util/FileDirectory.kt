package com.dorsafen.goalswizard.ui.main.voicerecord.util

import com.dorsafen.goalswizard.ApplicationUtil

/**
 * Where voice records are kept on the device. A File's localAudioFileUrl holds the bare name of its
 * record inside audioDirectory.
 */
object FileDirectory {

    val audioDirectory: String
        get() {
            val context = ApplicationUtil.appContext ?: throw IllegalStateException("ApplicationUtil.initContext was not called")
            val dir = java.io.File(context.filesDir, "audio")
            if (!dir.exists()) dir.mkdirs()
            return dir.absolutePath
        }

    /** The record file named name inside audioDirectory. */
    fun audioFile(name: String): java.io.File = java.io.File(audioDirectory, name)
}
