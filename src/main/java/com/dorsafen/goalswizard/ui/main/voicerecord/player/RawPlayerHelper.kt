package com.dorsafen.goalswizard.ui.main.voicerecord.player

import android.content.Context
import android.media.MediaPlayer

/** Plays a sound from res/raw, one at a time (the alert-sound previews). */
object RawPlayerHelper {

    private var mediaPlayer: MediaPlayer? = null

    /** Plays the raw resource resId. */
    fun playSound(context: Context, resId: Int) {
        stopPlayer()
        val player = MediaPlayer.create(context, resId) ?: return
        player.setOnCompletionListener { stopSound() }
        player.start()
        mediaPlayer = player
    }

    fun stopSound() {
        stopPlayer()
    }

    fun stopPlayer() {
        mediaPlayer?.let {
            try { it.stop() } catch (e: IllegalStateException) { }
            it.release()
        }
        mediaPlayer = null
    }
}
