/*
 * Runs a countdown screen whose state lives in a TimekeeperViewModel shared with the activity.
 * `initTimer()` builds a `Timer` from `time` in seconds. Each tick shows the remaining time in a
 * label and the progress bar, and writes the elapsed seconds back to the view model. The Start,
 * Pause and Reset buttons, plus the view model's LiveData events, stop, resume or rebuild that
 * timer. The `initTimer` flag records whether the next Start must build a new timer. When the
 * screen stops while the timer runs, an alarm is scheduled for the remaining seconds, and
 * `onStart` removes it again.
 */
package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.media.RingtoneManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTimerStopwatchBinding
import com.dorsafen.goalswizard.extensions.addSeconds
import com.dorsafen.goalswizard.notification.NotificationItemType
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.Action
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.TimeTickListener
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.Timer
import com.dorsafen.goalswizard.ui.main.today.timekeeper.utils.TimerBuilder
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.getSecond
import java.util.Date
import java.util.concurrent.TimeUnit

class TimerFragment : BaseFragment(false) {

    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()

    private var _binding: FragmentTimerStopwatchBinding? = null
    /**
     * Throws if read before `onCreateView` or after `onDestroyView`, because `_binding` is null
     * then.
     */
    private val binding get() = _binding!!

    /**
     * Stays null until the first `initTimer()` call, and each rebuild releases the previous
     * instance.
     */
    private var timer: Timer? = null
    /**
     * Number of seconds the next built timer counts down from.
     */
    private var time: Long = 0
    /**
     * While false, a finishing timer plays no ringtone; `onStart` sets it back to true.
     */
    private var playSound = true

    /**
     * True means the next Start press builds a fresh timer from `time` instead of resuming the
     * current one.
     */
    private var initTimer = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentTimerStopwatchBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        timekeeperViewModel.updateUI()

        // Builds the timer only when flagged, then starts it and shows Pause. Relabelling Start as
        // "continue" matches that a later press resumes, since the flag is cleared.
        binding.actionStart.setOnClickListener {
            if (initTimer)
                initTimer()

            timer?.start()

            timekeeperViewModel.timerWorking = true

            changeStartPauseVisibility(false)
            binding.actionStart.text = getString(R.string.continue_str)
            initTimer = false
            timekeeperViewModel.unit = TimekeeperUnitType.TIMER.value
        }

        binding.actionPause.setOnClickListener {
            timer?.stop()
            timekeeperViewModel.timerWorking = false
            changeStartPauseVisibility(true)
        }

        binding.actionTimekeeperReset.setOnClickListener {
            // Example: duration 25 gives 1500 seconds. If that differs from `time`, the timer is
            // rebuilt; otherwise the existing timer is reset and its start text and progress are
            // restored.
            val newTime = 60L * timekeeperViewModel.duration
            if (newTime != time) {
                time = newTime
                initTimer()
            } else {
                binding.labelTextTime.text = timer?.formattedStartTime
                binding.progressBar.progress = timekeeperViewModel.getPercent(time)
                timer?.reset()
            }
            binding.actionStart.text = getString(R.string.start)
            initTimer = true
            timekeeperViewModel.timerWorking = false
            timekeeperViewModel.timerValue = 0
            changeStartPauseVisibility(true)
        }

        binding.actionTimekeeperSet.setOnClickListener { openTimer() }
        binding.timekeeperTimeContainer.setOnClickListener { openTimer() }

        timekeeperViewModel.taskName.observe(viewLifecycleOwner, Observer {
            if (it != null)
                binding.labelName.text = it
        })

        timekeeperViewModel.taskNote.observe(viewLifecycleOwner, Observer {
            if (it != null)
                binding.labelNote.text = it
        })

        timekeeperViewModel.taskDurationText.observe(viewLifecycleOwner, Observer {
            if (it != null)
                binding.textViewTime.text = it
        })

        // A new duration stops any running countdown and rebuilds the timer from the received
        // value, returning the buttons to the idle state.
        timekeeperViewModel.taskDuration.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                timer?.stop()
                timekeeperViewModel.timerWorking = false
                changeStartPauseVisibility(true)
                binding.actionStart.text = getString(R.string.start)
                initTimer = true
                time = it.toLong()
                initTimer()
            }
        })

        timekeeperViewModel.updateKeeper.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Runs only when the timer unit is active. Example: duration 25 and a value of 300
                // give 1500 − 300 = 1200 seconds left.
                if (timekeeperViewModel.checkUnit(TimekeeperUnitType.TIMER.value)) {
                    // сдвигаем время на то которое уже прошло
                    time = if (it > 0)
                        (60L * timekeeperViewModel.duration) - it
                    else
                        60L * timekeeperViewModel.duration
                    initTimer()
                }
            }
        })

        timekeeperViewModel.stopTimer.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                timer?.stop()
                timekeeperViewModel.timerWorking = false
                changeStartPauseVisibility(true)
            }
        })

        // Resumes the existing timer without rebuilding it, and only when the event is true and
        // the timer unit is active.
        timekeeperViewModel.start.observe(viewLifecycleOwner, Observer {b ->
            if (b && timekeeperViewModel.checkUnit(TimekeeperUnitType.TIMER.value)) {
                timer?.start()
                timekeeperViewModel.timerWorking = true
                binding.actionStart.text = getString(R.string.continue_str)
                initTimer = false
                changeStartPauseVisibility(false)
            }
        })

        // A button text pushed from the view model also flags a rebuild for the next Start.
        timekeeperViewModel.startButtonText.observe(viewLifecycleOwner, Observer {
            if (it != null && timekeeperViewModel.checkUnit(TimekeeperUnitType.TIMER.value)) {
                binding.actionStart.text = it
                initTimer = true
            }
        })

        // Schedules the alarm while the countdown may still be running, and mutes the finish sound
        // for this exit.
        timekeeperViewModel.backButtonTouched.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                createNotification()
                playSound = false
            }
        })
    }

    /**
     * `fullTime` is captured once per build and used by every tick of that timer.
     */
    private fun initTimer() {
        binding.progressBar.progress = timekeeperViewModel.getPercent(time)
        val fullTime = 60 * timekeeperViewModel.duration

        // Releases the old timer before replacing it, so two timers never drive the same views.
        timer?.release()
        timer = TimerBuilder()
                .startFormat("HH:MM:SS")
                .startTime(time, TimeUnit.SECONDS)
                .onTick(object : TimeTickListener {
                    override fun onTick(time: CharSequence) {
                        binding.labelTextTime.text = time
                        binding.progressBar.progress = timekeeperViewModel.getPercent(time)
                        // Stores elapsed time: `fullTime` minus `getSecond()` of the text just
                        // shown.
                        timekeeperViewModel.timerValue = fullTime - binding.labelTextTime.text.toString().getSecond()
                    }
                })
                .onFinish(object : Action {
                    override fun run() {
                        // After finishing, the next Start should run the full duration, so `time`
                        // is reset and a rebuild is flagged.
                        time = 60L * timekeeperViewModel.duration
                        timekeeperViewModel.timerWorking = false
                        changeStartPauseVisibility(true)
                        binding.actionStart.text = getString(R.string.start)
                        initTimer = true

                        if (playSound) {
                            // Any failure while getting or playing the ringtone is printed rather
                            // than thrown out of the finish callback.
                            try {
                                val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                val r = RingtoneManager.getRingtone(context?.applicationContext, notification)
                                r.play()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                })
                .build()

        binding.labelTextTime.text = timer?.formattedStartTime
    }

    /**
     * Start and Pause are never visible together.
     */
    private fun changeStartPauseVisibility(startIsVisible: Boolean) {
        binding.actionStart.visibility = if (startIsVisible) View.VISIBLE else View.GONE
        binding.actionPause.visibility = if (startIsVisible) View.GONE else View.VISIBLE
    }

    private fun openTimer() {
        // Example: duration 90 gives 1 and 30 to the picker.
        val minutes = timekeeperViewModel.duration.toLong() / 60
        val seconds = timekeeperViewModel.duration.toLong() % 60

        // The chosen duration replaces the view model's duration, and `timerValue` is set to
        // `duration * 60`.
        val dialog = TimePickerDialog(minutes.toInt(), seconds.toInt(), object : TimePickerDialog.TimeChangeListener {
            override fun onChangeTime(duration: Int) {
                timekeeperViewModel.duration = duration
                timekeeperViewModel.timerValue = duration * 60
            }

            override fun onCancel() {}
        })
        // With cancelling off, the dialog closes only through its own listener paths.
        dialog.isCancelable = false
        dialog.show(requireActivity().supportFragmentManager.beginTransaction(), "TagTimePickerDialog")
    }

    override fun onStart() {
        super.onStart()

        if (!playSound)
            playSound = true

        // The screen is visible again, so any alarm scheduled under this id by
        // `createNotification()` is removed.
        DAL.instance.reminderManager.removeAlarm(timekeeperViewModel.id)
    }

    override fun onStop() {
        // Muting comes first, so a countdown that ends while the screen is stopped relies on the
        // scheduled alarm rather than the ringtone.
        playSound = false
        createNotification()

        super.onStop()
    }

    private fun createNotification() {
        // Nothing is scheduled unless the timer is marked as running.
        if (!timekeeperViewModel.timerWorking) return

        // Remaining seconds are read back from the label, since that label holds the last ticked
        // value.
        val seconds = binding.labelTextTime.text.toString().getSecond()

        // The alarm fires at now plus the remaining seconds. Its type depends on whether the view
        // model is timing a task or a task occurrence.
        DAL.instance.reminderManager.addAlarm(
                timekeeperViewModel.id,
                timekeeperViewModel.applicationName,
                timekeeperViewModel.getName(getString(R.string.time_is_up)),
                Date().addSeconds(seconds),
                timekeeperViewModel.objectId,
                if (timekeeperViewModel.isTaskTimekeeper) NotificationItemType.TASK_TIME_UP else NotificationItemType.TASK_OCCURRENCE_TIME_UP
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the timer so its callbacks stop once the view is gone.
        _binding = null
        timer?.release()
    }
}
