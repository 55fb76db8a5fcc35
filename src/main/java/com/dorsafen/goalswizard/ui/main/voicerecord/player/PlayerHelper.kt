package com.dorsafen.goalswizard.ui.main.voicerecord.player

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import com.dorsafen.goalswizard.ui.main.voicerecord.util.FileDirectory
import com.dorsafen.goalswizard.wizard.database.models.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Plays one voice record at a time. selectedFile is the record whose row drives the player.
 */
object PlayerHelper {

    @JvmField
    var selectedFile: File? = null

    private var mediaPlayer: MediaPlayer? = null

    /** Record lengths in ms, by source path. */
    private val durations = HashMap<String, Long>()

    fun setSelectedFile(file: File?) {
        selectedFile = file
    }

    /** Position of the player in ms; 0 when nothing plays. */
    val playerCurrentPosition: Int
        get() = try { mediaPlayer?.currentPosition ?: 0 } catch (e: IllegalStateException) { 0 }

    val isPlaying: Boolean
        get() = try { mediaPlayer?.isPlaying ?: false } catch (e: IllegalStateException) { false }

    /** The local record when it is on the device, else its server url; null when it has neither. */
    fun source(file: File): String? {
        file.localAudioFileUrl?.takeIf { it.isNotEmpty() }?.let { name ->
            val local = FileDirectory.audioFile(name)
            if (local.exists()) return local.absolutePath
        }
        return file.url?.takeIf { it.isNotEmpty() }
    }

    /** Reads the length of the record once, so the row can show it. */
    fun initDuration(context: Context, file: File) {
        val source = source(file) ?: return
        if (durations.containsKey(source)) return
        val retriever = MediaMetadataRetriever()
        try {
            if (source.startsWith("http")) retriever.setDataSource(source, HashMap()) else retriever.setDataSource(source)
            durations[source] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            durations[source] = 0L
        } finally {
            try { retriever.release() } catch (e: Exception) { }
        }
    }

    fun duration(file: File): Long = source(file)?.let { durations[it] } ?: 0L

    /** Plays the record from second fromSecond. */
    fun playRecording(context: Context, file: File, fromSecond: Int) {
        stopPlayer()
        val source = source(file) ?: return
        val player = MediaPlayer()
        try {
            player.setDataSource(source)
            player.prepare()
            player.seekTo(fromSecond * 1000)
            player.start()
            mediaPlayer = player
        } catch (e: Exception) {
            e.printStackTrace()
            player.release()
        }
    }

    fun pausePlayer() {
        try { mediaPlayer?.pause() } catch (e: IllegalStateException) { }
    }

    /** Goes on playing from second fromSecond. */
    fun resumePlayer(fromSecond: Int) {
        try {
            mediaPlayer?.seekTo(fromSecond * 1000)
            mediaPlayer?.start()
        } catch (e: IllegalStateException) { }
    }

    fun stopPlayer() {
        mediaPlayer?.let {
            try { it.stop() } catch (e: IllegalStateException) { }
            it.release()
        }
        mediaPlayer = null
    }

    /** Deletes the record: its file on the device and its File row. */
    fun deleteFile(context: Context, file: File) {
        file.localAudioFileUrl?.takeIf { it.isNotEmpty() }?.let { FileDirectory.audioFile(it).delete() }
        GlobalScope.launch { file.delete().await() }
    }
}

/** Length of the record in ms, once PlayerHelper.initDuration has read it. */
val File.audioDuration: Long
    get() = PlayerHelper.duration(this)

/** Its length as "m:ss". */
val File.audioDurationString: String
    get() = getAudioTimeString(audioDuration.toInt())

/** ms as "m:ss". */
fun File.getAudioTimeString(ms: Int): String {
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
