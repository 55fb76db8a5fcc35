/*
 * Shows a list of recorded audio files, each row with play, pause and delete buttons, a seekbar
 * and a time label, and drives playback through the shared PlayerHelper state. Pressing play
 * selects a file, starts the player and starts a Timer. Every UPDATE_PERIOD ms the Timer rebinds
 * the selected row on the UI thread, and onBind reads the player position to move the seekbar and
 * label. The same onBind resets the row and stops the Timer and the player once the position
 * reaches the duration in whole seconds, or once it stops advancing while not playing. The timer
 * fields and playerCurrentTime live on the adapter, so all rows share them.
 */
package com.dorsafen.goalswizard.ui.main.voicerecord.player

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.RecordingLayoutBinding
import com.dorsafen.goalswizard.wizard.database.models.File
import java.util.Timer
import java.util.TimerTask

class PlayerAdapter(var playerClickListener: PlayerClickListener?):
    RecyclerView.Adapter<PlayerAdapter.PlayerViewHolder>() {

    /**
     * UPDATE_PERIOD - period in ms
     * SB_COUNT_IN_ON_SECOND - count of seekbar int values in one second
     */
    companion object {
        const val UPDATE_PERIOD = 10L
        /**
         * With the 10 ms period this is 1000 / 10 = 100 units per second, so one seekbar unit is
         * 10 ms of audio.
         */
        const val SB_COUNT_IN_ON_SECOND = 1000 / UPDATE_PERIOD.toInt()
    }

    internal var dataSet: List<File>? = null
    /**
     * Position seen on the previous bind of the selected row, compared on the next bind to detect
     * playback that has stopped advancing.
     */
    internal var playerCurrentTime = 0
    internal var timerIsStarted = false
    internal var timer = Timer()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        return PlayerViewHolder(
            RecordingLayoutBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
        holder.onBind(position)
    }

    override fun getItemCount(): Int {
        // A null data set shows an empty list.
        return dataSet?.size ?: 0
    }

    fun setDataSet(dataSet : List<File>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    fun getData(): List<File> {
        // Returns a new empty list while no data set has been given.
        return dataSet  ?: mutableListOf()
    }

    /**
     * Cancels the periodic rebinds and the player before rebinding every row, so no row stays in
     * its playing state.
     */
    fun refreshAdapter() {
        stopTimer()
        PlayerHelper.stopPlayer()
        notifyDataSetChanged()
    }

    /**
     * A cancelled java.util.Timer cannot schedule new tasks, so a fresh one replaces it for the
     * next startTimer.
     */
    internal  fun stopTimer() {
        timer.cancel()
        timer =  Timer()
    }

    inner class PlayerViewHolder(binding: RecordingLayoutBinding) : RecyclerView.ViewHolder(binding.root) {
        private val actionPlayAudio: ImageView = binding.actionPlayAudio
        private val actionPauseAudio: ImageView = binding.actionPauseAudio
        private val actionDeleteAudio: ImageView = binding.actionDeleteAudio
        private val labelAudioDuration: TextView = binding.labelAudioDuration
        private val timeViewSb : SeekBar = binding.timeViewSb

        fun onBind(position: Int) {
            var sign = true

            dataSet?.get(position)?.let { file ->

                PlayerHelper.initDuration(itemView.context, file)

                // Converts milliseconds to seekbar units, for example 65,000 ms * 100 / 1000 =
                // 6500.
                timeViewSb.max = (file.audioDuration * SB_COUNT_IN_ON_SECOND / 1000).toInt()

                if (file != PlayerHelper.selectedFile) {

                    timeViewSb.progress = 0

                    // With nothing selected the progress has just been set to 0, so the label
                    // shows the zero time string, while other unselected rows show their full
                    // duration.
                    labelAudioDuration.text =
                        if (PlayerHelper.selectedFile == null)
                            file.getAudioTimeString(timeViewSb.progress * 1000 / SB_COUNT_IN_ON_SECOND)
                          else
                            file.audioDurationString

                    setImage(true)

                } else {

                    val currentPos = PlayerHelper.playerCurrentPosition

                    // An unchanged position while the player is not playing means playback has
                    // ended or was stopped elsewhere, which forces the reset branch below.
                    if (currentPos == playerCurrentTime && !PlayerHelper.isPlaying) sign = false

                    playerCurrentTime = currentPos


                    // Both sides are truncated to whole seconds: with a duration of 65,400 ms, a
                    // position of 64,900 compares 65000 > 64000 and keeps playing, while 65,100
                    // compares 65000 > 65000 and resets.
                    if ((file.audioDuration / 1000L) * 1000L > (currentPos / 1000L) * 1000L && sign) {
                        timeViewSb.progress = getTimeViewSbPosition(currentPos)
                        labelAudioDuration.text = file.getAudioTimeString(currentPos)

                        setImage(false)

                    } else {

                        PlayerHelper.selectedFile = null
                        timerIsStarted = false

                        timeViewSb.progress = 0
                        labelAudioDuration.text = file.audioDurationString

                        setImage(true)

                        stopTimer()
                        PlayerHelper.stopPlayer()
                    }
                }

                val adapter = this@PlayerAdapter

                // Returns false so the SeekBar still handles the drag itself. Only the selected
                // file reacts to the touch.
                timeViewSb.setOnTouchListener { _, event ->
                    when (event.action)
                    {
                        MotionEvent.ACTION_DOWN -> {
                            if (file == PlayerHelper.selectedFile && timerIsStarted) {
                                adapter.stopTimer()
                                PlayerHelper.pausePlayer()
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            if (file == PlayerHelper.selectedFile) {

                                if(adapter.timerIsStarted) {
                                    startTimer()
                                    // Integer division resumes at whole seconds, for example
                                    // progress 4570 resumes at 45 s, while the label below shows
                                    // 45,700 ms.
                                    PlayerHelper.resumePlayer(timeViewSb.progress / SB_COUNT_IN_ON_SECOND)
                                }

                                labelAudioDuration.text = file.getAudioTimeString(1000 * timeViewSb.progress / SB_COUNT_IN_ON_SECOND)
                            }
                        }
                    }
                    false
                }

                actionPlayAudio.setOnClickListener {
                    PlayerHelper.stopPlayer()

                    playerClickListener?.onPlayClick()

                    // Finds the previous selection's row before reassigning selectedFile, so that
                    // row can be rebound into its idle state.
                    if (PlayerHelper.selectedFile != null) {
                        val selectedFilePos = getSelectedFilePosition()
                        PlayerHelper.selectedFile = file
                        if (selectedFilePos >= 0) notifyItemChanged(selectedFilePos)
                    }
                    else
                        PlayerHelper.selectedFile = file

                    // Starts from the seekbar's current spot in whole seconds, so a thumb dragged
                    // before pressing play sets the start point.
                    PlayerHelper.playRecording(itemView.context, file, timeViewSb.progress / SB_COUNT_IN_ON_SECOND)

                    setImage(false)
                    startTimer()
                }

                // Stops rather than pauses: the selection is cleared and the row returns to zero
                // and its full duration.
                actionPauseAudio.setOnClickListener {
                    PlayerHelper.selectedFile = null

                    stopTimer()
                    PlayerHelper.stopPlayer()

                    setImage(true)

                    timerIsStarted = false

                    labelAudioDuration.text = file.audioDurationString
                    timeViewSb.progress = 0

                    // Uses the position captured when this row was bound.
                    notifyItemChanged(position)
                }

                actionDeleteAudio.setOnClickListener {
                    AlertDialog.Builder(
                        ContextThemeWrapper(
                            itemView.context,
                            R.style.AlertDialogCustom
                        )
                    )
                        .setTitle(itemView.context.getString(R.string.delete_record_dialog_title))
                        .setPositiveButton(itemView.context.getString(R.string.yes)) { dialog, _ ->

                            playerClickListener?.showProgressBar()

                            PlayerHelper.deleteFile(itemView.context, file)

                            PlayerHelper.selectedFile = null

                            PlayerHelper.stopPlayer()
                            stopTimer()

                            playerClickListener?.deleteItem(file)

                            dialog.dismiss()
                        }
                        .setNegativeButton(itemView.context.getString(R.string.no)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .show()
                }
            }
        }

        /**
         * true shows the play button and hides pause, and false does the opposite.
         */
        private fun setImage(show: Boolean) {
            actionPlayAudio.visibility = if (show) View.VISIBLE else View.GONE
            actionPauseAudio.visibility = if (show) View.GONE else View.VISIBLE
        }

        // player position in ms to seekbar units
        private fun getTimeViewSbPosition(pos: Int): Int {
            return pos / 10
        }

        private fun startTimer() {

            timerIsStarted = true

            // The task runs on the Timer's background thread after an initial 10 ms delay and then
            // every 10 ms.
            timer.scheduleAtFixedRate(
                object : TimerTask() {
                    override fun run() {
                        updateSelectedItem()
                    }
                },
                UPDATE_PERIOD, UPDATE_PERIOD)
        }

        internal fun updateSelectedItem() {
            val selectedFilePos = getSelectedFilePosition()
            if(selectedFilePos >= 0)
                // RecyclerView change notifications must happen on the main thread, so the rebind
                // is posted through the view.
                itemView.post {
                    this@PlayerAdapter.notifyItemChanged(selectedFilePos)
                }
        }

        private fun getSelectedFilePosition(): Int {
            // Returns -1 when nothing is selected or the selected file is not in the current data
            // set (indexOf compares with equals).
            val selectedFile = PlayerHelper.selectedFile ?: return -1
            return dataSet?.indexOf(selectedFile) ?: -1
        }
    }
}
