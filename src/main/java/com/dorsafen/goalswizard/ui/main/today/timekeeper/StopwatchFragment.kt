/*
 * Runs a count-up stopwatch for a task, with its state shared through the activity-scoped
 * TimekeeperViewModel. The Start and Pause buttons drive the stopwatch directly, while LiveData
 * observers let the view model reset, rebuild, start or stop it and fill the labels. initStopwatch
 * builds a fresh Stopwatch with a target of time plus the view model's seconds offset; at that
 * target it plays the notification sound, and on each tick it updates the progress bar,
 * stopwatchValue and the time label. When the fragment stops, or back is touched, while the
 * stopwatch runs, a reminder alarm is scheduled for the remaining time, and onStart removes it
 * again. The binding is usable only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.media.RingtoneManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTimerStopwatchBinding
import com.dorsafen.goalswizard.extensions.addSeconds
import com.dorsafen.goalswizard.notification.NotificationItemType
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.Action
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.Stopwatch
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.StopwatchBuilder
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.TimeTickListener
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.getSecond
import java.util.Date
import java.util.concurrent.TimeUnit

class StopwatchFragment : BaseFragment(false) {
    private var _binding: FragmentTimerStopwatchBinding? = null
    private val binding get() = _binding!!
    private var stopwatch: Stopwatch? = null
    /**
     * Target duration in seconds, taken from taskDuration; used both as the stopwatch target and
     * as the base for the alarm time.
     */
    private var time: Long = 0L

    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()
    /**
     * False while the fragment is stopped or after back was touched, so the in-app ringtone stays
     * silent while a scheduled alarm covers the time-up.
     */
    private var playSound: Boolean = true
    /**
     * True means the next Start press must rebuild the stopwatch first; after the first start it
     * is false, so Continue resumes the same instance.
     */
    private var initStopwatch = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentTimerStopwatchBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        timekeeperViewModel.updateUI()
        binding.actionTimekeeperSet.visibility = View.GONE
        binding.actionTimekeeperReset.visibility = View.GONE

        binding.actionStart.setOnClickListener {
            if (initStopwatch) {
                initStopwatch()
            }
            stopwatch?.start()
            timekeeperViewModel.stopwatchWorking = true

            changeStartPauseVisibility(false)
            binding.actionStart.text = getString(R.string.continue_str)
            initStopwatch = false

            // Marks the stopwatch as the active unit; the observers below act only when checkUnit
            // matches this value.
            timekeeperViewModel.unit = TimekeeperUnitType.STOPWATCH.value
        }

        binding.actionPause.setOnClickListener {
            stopwatch?.stop()
            timekeeperViewModel.stopwatchWorking = false

            changeStartPauseVisibility(true)
        }

        binding.timekeeperTimeContainer.setOnClickListener {
            openTimer()
        }

        timekeeperViewModel.taskName.observe(viewLifecycleOwner) {
            it?.let { name ->
                binding.labelName.text = name
            }
        }
        timekeeperViewModel.taskNote.observe(viewLifecycleOwner) {
            it?.let { note ->
                binding.labelNote.text = note
            }
        }
        timekeeperViewModel.taskDurationText.observe(viewLifecycleOwner) {
            it?.let { text ->
                binding.textViewTime.text = text
            }
        }

        // A new duration resets everything unless startStopwatch is set: it stops the run, clears
        // the offset, shows zero and rebuilds with the new target, so the next Start begins fresh.
        timekeeperViewModel.taskDuration.observe(viewLifecycleOwner) {
            if (it != null && !timekeeperViewModel.startStopwatch) {
                stopwatch?.stop()
                timekeeperViewModel.stopwatchWorking = false
                timekeeperViewModel.seconds = 0
                binding.labelTextTime.text = "00:00:00"

                changeStartPauseVisibility(true)
                binding.actionStart.text = getString(R.string.start)
                initStopwatch = true
                time = it.toLong()
                initStopwatch()
            }
        }

        // When startStopwatch is set, the stopwatch is rebuilt and run at once; otherwise, only
        // for the stopwatch unit, the value becomes the offset and the stopwatch is rebuilt
        // without starting.
        timekeeperViewModel.updateKeeper.observe(viewLifecycleOwner) {
            it?.let { time ->
                if (timekeeperViewModel.startStopwatch) {
                    initStopwatch()
                    stopwatch?.start()
                    timekeeperViewModel.stopwatchWorking = true
                } else {
                    if (timekeeperViewModel.checkUnit(TimekeeperUnitType.STOPWATCH.value)) {
                        timekeeperViewModel.seconds = time
                        initStopwatch()
                    }
                }
            }
        }

        timekeeperViewModel.stopStopWatch.observe(viewLifecycleOwner) {
            it?.let {
                stopwatch?.stop()
                timekeeperViewModel.stopwatchWorking = false
                changeStartPauseVisibility(true)
            }
        }

        timekeeperViewModel.start.observe(viewLifecycleOwner) {
            if (it && timekeeperViewModel.checkUnit(TimekeeperUnitType.STOPWATCH.value)) {
                stopwatch?.start()
                timekeeperViewModel.stopwatchWorking = true
                binding.actionStart.text = getString(R.string.continue_str)
                initStopwatch = false
                changeStartPauseVisibility(false)
            }
        }

        // Adopting new button text also forces a rebuild on the next Start press.
        timekeeperViewModel.startButtonText.observe(viewLifecycleOwner) {
            if (it != null && timekeeperViewModel.checkUnit(TimekeeperUnitType.STOPWATCH.value)) {
                binding.actionStart.text = it
                initStopwatch = true
            }
        }

        // Leaving through back schedules the alarm and silences the in-app sound.
        timekeeperViewModel.backButtonTouched.observe(viewLifecycleOwner) {
            if (it != null) {
                createNotification()
                playSound = false
            }
        }
    }

    private fun initStopwatch() {
        stopwatch?.release()
        stopwatch = StopwatchBuilder()
            .startFormat("HH:MM:SS")
            .actionWhen(time + timekeeperViewModel.seconds, TimeUnit.SECONDS, object : Action {
                override fun run() {
                    if (playSound) {
                        try {
                            RingtoneManager.getRingtone(
                                context?.applicationContext,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            ).play()
                        } catch (e: Exception) {
                            // Ringtone failures are only logged, so the stopwatch keeps running.
                            e.printStackTrace()
                        }
                    }
                }
            })
            .onTick(object : TimeTickListener {
                override fun onTick(time: CharSequence) {
                    binding.progressBar.progress =
                        timekeeperViewModel.getPercent(time, timekeeperViewModel.seconds)
                    // Tick text counts from the last rebuild, so the offset is added to get the
                    // total elapsed seconds.
                    timekeeperViewModel.stopwatchValue =
                        time.toString().getSecond() + timekeeperViewModel.seconds
                    setText(time.toString())
                }
            })
            .build()
        binding.progressBar.progress =
            timekeeperViewModel.getPercent(time + timekeeperViewModel.seconds)
        setText("00:00:00")
    }

    private fun setText(text: String) {
        // Adds the offset to the tick value, then splits it; e.g. s = 3725 gives 1 hour, 2 minutes
        // and 5 seconds, shown as "01:02:05". Hours above 99 keep all their digits.
        val s = text.getSecond() + timekeeperViewModel.seconds

        var hours = (s / 3600).toString()
        var minutes = (s % 3600 / 60).toString()
        var seconds = (s % 3600 % 60).toString()

        hours = if (hours.length == 1) "0$hours" else hours
        minutes = if (minutes.length == 1) "0$minutes" else minutes
        seconds = if (seconds.length == 1) "0$seconds" else seconds

        binding.labelTextTime.text = "$hours:$minutes:$seconds"
    }

    private fun changeStartPauseVisibility(startIsVisible: Boolean) {
        binding.actionStart.visibility = if (startIsVisible) View.VISIBLE else View.GONE
        binding.actionPause.visibility = if (startIsVisible) View.GONE else View.VISIBLE
    }

    private fun openTimer() {
        val timerPickerDialog = TimePickerDialog(
            (timekeeperViewModel.duration / 60).toInt(),
            (timekeeperViewModel.duration % 60).toInt(),
            object : TimePickerDialog.TimeChangeListener {
                override fun onChangeTime(duration: Int) {
                    timekeeperViewModel.duration = duration
                    // The picker's duration is kept as is, and stopwatchValue is set to it times
                    // 60.
                    timekeeperViewModel.stopwatchValue = duration * 60
                }

                override fun onCancel() {
                }
            }
        )
        val fm = requireActivity().supportFragmentManager
        val ft: FragmentTransaction = fm.beginTransaction()
        // Not cancelable, so the dialog closes only through its own buttons and their callbacks.
        timerPickerDialog.isCancelable = false
        timerPickerDialog.show(ft, "TagTimePickerDialog")
    }

    override fun onStart() {
        super.onStart()
        if (!playSound) {
            // Sound is turned back on because the stopwatch is visible again.
            playSound = true
        }
        // Removes any alarm scheduled by onStop or by back, since the screen now handles time-up
        // itself.
        DAL.getInstance().reminderManager.removeAlarm(timekeeperViewModel.id)
    }

    override fun onStop() {
        // Sound is disabled before the alarm is scheduled, so the alarm, not the ringtone, reports
        // time-up while the fragment is hidden.
        playSound = false
        createNotification()
        super.onStop()
    }

    private fun createNotification() {
        // No alarm is scheduled while paused or stopped.
        if (!timekeeperViewModel.stopwatchWorking) {
            return
        }
        // The label already includes the offset, so the alarm is set at now plus time minus
        // elapsed; if the label converts to 600 and time is 1800, the alarm is 1200 seconds from
        // now.
        val text = binding.labelTextTime.text.toString().getSecond()

        DAL.getInstance().reminderManager.addAlarm(
            timekeeperViewModel.id,
            timekeeperViewModel.applicationName,
            timekeeperViewModel.getName(getString(R.string.time_is_up)),
            Date()
                .addSeconds(time.toInt())
                .addSeconds(-text),
            timekeeperViewModel.objectId,
            if (timekeeperViewModel.isTaskTimekeeper) {
                // Chooses the notification type: a task timekeeper gets TASK_TIME_UP, otherwise
                // TASK_OCCURRENCE_TIME_UP.
                NotificationItemType.TASK_TIME_UP
            } else {
                NotificationItemType.TASK_OCCURRENCE_TIME_UP
            }
        )
    }

    override fun onDestroyView() {
        stopwatch?.release()
        // Clearing the binding makes any later use of binding fail fast instead of touching a
        // destroyed view.
        _binding = null
        super.onDestroyView()
    }
}
