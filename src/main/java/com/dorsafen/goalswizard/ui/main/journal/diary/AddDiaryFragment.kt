/*
 * Lets the user create or edit a diary entry made of a title, a body, a date and time, pictures,
 * tags and voice recordings. The arguments read in onCreate seed DiaryViewModel. Its LiveData for
 * subject, body, date, time, images and tags are observed in onViewCreated and pushed into the
 * views. The activity-scoped TagsViewModel carries the tag selection to and back from the tags
 * screen, and RecorderViewModel drives recording, saving and playback. The Calendar cal holds the
 * entry's date and time: stored values and both pickers write into it, and done() saves cal.time.
 * A diary created by a recording is marked by removeNewDiary and deleted in onDestroy unless
 * done() ran first.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAddDiaryBinding
import com.dorsafen.goalswizard.dialogs.ItemListDialogFragment
import com.dorsafen.goalswizard.extensions.toCalendar
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.ui.main.tags.TagsViewModel
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerHelper
import com.dorsafen.goalswizard.ui.main.voicerecord.recorder.RecorderViewModel
import com.dorsafen.goalswizard.ui.main.voicerecord.util.InjectorUtils
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AddDiaryFragment : BaseFragment(false) {

    companion object {
        /**
         * Request code passed to requestPermissions for RECORD_AUDIO and matched again in
         * onRequestPermissionsResult.
         */
        private const val AUDIO_STORAGE_REQUEST_CODE = 4001
    }

    private var _binding: FragmentAddDiaryBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView clears _binding.
     */
    private val binding get() = _binding!!

    /**
     * Both launchers are registered in onViewCreated and launched only from the item list dialog's
     * click listener, through ?.launch.
     */
    private var requestImageCapture: ActivityResultLauncher<Intent>? = null
    private var requestImageFromGallery: ActivityResultLauncher<Intent>? = null
    /**
     * Created in onCreate with newInstance(3); its click listener set in onViewCreated treats
     * index 0 as camera and index 1 as gallery.
     */
    internal lateinit var itemListDialogFragment: ItemListDialogFragment

    /**
     * Built in onViewCreated with Locale.US; the date picker listener returns early, leaving both
     * labels unchanged, while this is still null.
     */
    internal var sdf: SimpleDateFormat? = null

    /**
     * Zero means a new entry; a positive id puts the view model in edit mode and suppresses the
     * "new journal" analytics events.
     */
    internal var diaryObjectId: Long = 0L
    private var picturesAdapter: AddDiaryPicturesAdapter? = null
    private var playerAdapter: PlayerAdapter? = null

    private var objId: Long = 0L
    private var objName: String = ""

    /**
     * activityViewModels shares one TagsViewModel with the tags screen, while the diary and
     * recorder models live only as long as this fragment.
     */
    internal val tagsViewModel: TagsViewModel by activityViewModels()
    internal val diaryViewModel: DiaryViewModel by viewModels()
    private val recorderViewModel: RecorderViewModel by viewModels {
        InjectorUtils.provideRecorderViewModelFactory()
    }

    /**
     * The pattern starts with a literal pipe and space, so the date label reads as that prefix
     * followed by the abbreviated month, two-digit day, a comma and a four-digit year.
     */
    private val showDateFormat = "| MMM dd, yyyy"
    /**
     * Starts at the current moment and is shown until the view model emits a stored date or time.
     */
    internal val cal: Calendar = Calendar.getInstance()

    /**
     * Reused buffer of selected tag ids, cleared and refilled on each tag emission.
     */
    private val selectedTag: MutableList<Long> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // With no argument, the id falls back to 0, which is treated as a new entry.
        diaryObjectId = arguments?.getLong("diaryObjectId") ?: 0L
        objId = arguments?.getLong("object_id", 0L) ?: 0L
        objName = arguments?.getString("object_name", "") ?: ""
        val objType = arguments?.getString("object_type", "") ?: ""

        diaryViewModel.initialize(diaryObjectId, objId, objName, objType)

        // Edit mode is on exactly when a positive diary id was passed.
        diaryViewModel.setEditMode(diaryObjectId > 0L)

        itemListDialogFragment = ItemListDialogFragment.newInstance(3)

        // postValue delivers asynchronously; the tag observer compares taskLiveData.value by
        // identity with chooseDiary(), so tag data built for any other object is ignored.
        tagsViewModel.taskLiveData.postValue(diaryViewModel.chooseDiary())

        // The recorder is tied to the same diary id (0 for a new entry) under the "diary" type.
        recorderViewModel.initialize(diaryObjectId, "diary")

        // A screen recreated for a configuration change keeps the mark on a diary made by a
        // recording.
        removeNewDiary = savedInstanceState?.getBoolean("removeNewDiary") ?: false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Restored in onCreate so a recreated screen still deletes an unsaved diary created by a
        // recording.
        outState.putBoolean("removeNewDiary", removeNewDiary)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title is set from the view model before the layout is inflated.
        setTitle(diaryViewModel.getDiaryTitle())

        _binding = FragmentAddDiaryBinding.inflate(inflater, container, false)

        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (diaryObjectId == 0L) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetJournalView)
        }

        // A camera result without an output file carries a thumbnail Bitmap under the "data"
        // extra. A missing or non-Bitmap value yields null and nothing is saved, and cancelled
        // results are ignored.
        requestImageCapture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                when {
                    it.data?.extras?.get("data") is Bitmap -> it.data?.extras?.get("data") as Bitmap
                    else -> null
                }?.let { bitmap -> diaryViewModel.savePicture(bitmap) }
            }
        }

        requestImageFromGallery = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                val uri = it.data?.data
                // The picked content URI is decoded through the content resolver, and only a
                // non-null bitmap is passed on.
                val bitmap = MediaStore.Images.Media.getBitmap(requireContext().contentResolver, uri)
                if (bitmap != null) diaryViewModel.savePicture(bitmap)
            }
        }

        picturesAdapter = AddDiaryPicturesAdapter(object : PictureItemClickListener {
            override fun deleteItem(position: Int) {
                // Deletion waits for confirmation; the adapter position is forwarded to
                // deletePicture only when the positive button is pressed.
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                    .setTitle(getString(R.string.delete_picture))
                    .setNegativeButton(getString(R.string.no)) { _, _ -> }
                    .setPositiveButton(getString(R.string.yes)) { _, _ -> diaryViewModel.deletePicture(position) }
                    .create().show()
            }

            // The add slot after the pictures does what the add-picture button does.
            override fun addPicture() {
                binding.addPictureBtn.callOnClick()
            }
        })
        // The column count comes from the view model, computed against the activity.
        binding.addDiaryPicturesRv.layoutManager = GridLayoutManager(requireContext(), diaryViewModel.getPicturesRVItemCount(requireActivity()), RecyclerView.VERTICAL, false)
        binding.addDiaryPicturesRv.adapter = picturesAdapter

        itemListDialogFragment.setOnItemClickListener {
            // The flag is set before either launch so MainActivity can tell that the user is
            // returning from picture capture; indices other than 0 and 1 only set the flag.
            MainActivity.isFromPictureCaptureScreen = true

            if (it == 0) {
                requestImageCapture?.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
            } else if (it == 1) {
                requestImageFromGallery?.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            }
        }

        // Each emission overwrites the field text, so done() copies the typed text back into these
        // LiveData before saving.
        diaryViewModel.diarySubject.observe(viewLifecycleOwner, { binding.addDiaryTitleIv.setText(it) })
        diaryViewModel.diaryBody.observe(viewLifecycleOwner, { binding.addDiaryNoteIv.setText(it) })

        // Only the year, month and day of the stored date are copied into cal, so its hour and
        // minute stay as they are. The labels are parsed separately with the MM/dd/yyyy pattern.
        diaryViewModel.diaryDate.observe(viewLifecycleOwner, {
            if (it?.isNotEmpty() == true) {
                cal.set(Calendar.YEAR, toCalendar(it.toDate()).get(Calendar.YEAR))
                cal.set(Calendar.MONTH, toCalendar(it.toDate()).get(Calendar.MONTH))
                cal.set(Calendar.DAY_OF_MONTH, toCalendar(it.toDate()).get(Calendar.DAY_OF_MONTH))

                val date = SimpleDateFormat("MM/dd/yyyy").parse(it)
                binding.addDiaryDateTv.text = date?.toStringFormat(showDateFormat)
                binding.addDiaryDayTv.text = date?.toStringFormat("EEEE")
            }
        })
        diaryViewModel.diaryTime.observe(viewLifecycleOwner, {
            if (it?.isNotEmpty() == true) {
                // Only hour and minute are copied; the date part of cal is kept.
                cal.set(Calendar.HOUR_OF_DAY, toCalendar(it.toTime()).get(Calendar.HOUR_OF_DAY))
                cal.set(Calendar.MINUTE, toCalendar(it.toTime()).get(Calendar.MINUTE))

                binding.addDiaryTimeTv.text = cal.time.toStringFormat("h:mm a")
            }
        })

        binding.addPictureBtn.setOnClickListener {
            // The current account's plan is used if present, otherwise the account manager's
            // authorized plan; Free shows the upgrade dialog instead of the source chooser.
            val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
            if (plan == Account.Plan.Free) {
                openDialog(ApplicationUtil.string.appNamePro(), getString(R.string.add_image_payment_message, ApplicationUtil.string.advancedOrPremium()))
            } else {
                itemListDialogFragment.show(requireActivity().supportFragmentManager, "dialog")
            }
        }

        diaryViewModel.diaryImage.observe(viewLifecycleOwner, {
            // With at least one picture, the add button hides and the grid shows, and the grid's
            // own add slot takes over the button's job; an empty or null list reverses both.
            picturesAdapter?.setData(it as MutableList<Any>)
            binding.addPictureBtn.visibility = if (it?.isNotEmpty() == true) View.GONE else View.VISIBLE
            binding.addDiaryPicturesRv.visibility = if (it?.isNotEmpty() == true) View.VISIBLE else View.GONE
        })

        // These initial labels from cal come first; the observers above deliver only once the view
        // lifecycle is started, so stored values then replace them.
        binding.addDiaryDateTv.text = cal.time.toStringFormat(showDateFormat)
        binding.addDiaryDayTv.text = cal.time.toStringFormat("EEEE")

        sdf = SimpleDateFormat(showDateFormat, Locale.US)

        // Picking a date changes only the year, month and day in cal, keeping the chosen time.
        val date = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, monthOfYear)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

            binding.addDiaryDateTv.text = sdf?.format(cal.time) ?: return@OnDateSetListener
            binding.addDiaryDayTv.text = cal.time.toStringFormat("EEEE")
        }

        binding.addDiaryDateContainer.setOnClickListener {
            val datePickerDialog = DatePickerDialog(
                requireContext(),
                date,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH))

            // The picker's first weekday follows the user's preference.
            datePickerDialog.datePicker.firstDayOfWeek = PrefManager.getFirstDayOfTheWeek()

            datePickerDialog.show()
        }

        binding.addDiaryTimeTv.text = cal.time.toStringFormat("h:mm a")

        val time = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
            cal.set(Calendar.MINUTE, minute)

            binding.addDiaryTimeTv.text = cal.time.toStringFormat("h:mm a")
        }

        binding.addDiaryTimeContainer.setOnClickListener {
            // The picker opens on cal's hour and minute and uses 24-hour mode when the device
            // setting asks for it.
            TimePickerDialog(
                requireContext(),
                time,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(requireContext()))
                .show()
        }

        binding.addDiaryNoteIv.setOnFocusChangeListener { _, b ->
            KeyboardBulletNumber.initBulletNumber(binding.addDiaryNoteIv, b)
        }

        diaryViewModel.diaryTags.observe(viewLifecycleOwner, {
            // The tags string is split on commas, and each part becomes one label; an empty string
            // leaves the chips already shown in place.
            if (it!!.isNotEmpty()) {
                val tags = it.split(",")
                // Old labels are removed first so a repeated emission does not duplicate them.
                if (binding.chgTag.childCount > 0) binding.chgTag.removeAllViews()

                createTextView(tags, binding.chgTag)
            }
        })

        initTagSection()

        initVoiceRecord()
    }

    private fun initTagSection() {

        binding.editDiaryTagContainer.setOnClickListener {
            // The value is set synchronously before navigating so the tags screen sees this diary
            // as its task right away.
            tagsViewModel.taskLiveData.value = diaryViewModel.chooseDiary()
            navigateToFragment(R.id.addDiaryFragment, R.id.addDiaryFragment_to_tagsFragment)
        }

        // Only pairs whose second is true count as selected. selectedTag is rebuilt on every
        // emission, so an emission with none selected stores an empty tag array. A data set built
        // for another diary (the blank one posted before an edited entry is loaded) is ignored.
        tagsViewModel.dataSetLiveData.observe(viewLifecycleOwner, { item ->
            item?.takeIf { tagsViewModel.taskLiveData.value === diaryViewModel.chooseDiary() }?.filter {
                it.second
            }?.let { list ->
                if (selectedTag.size > 0) selectedTag.clear()
                list.forEach {
                    selectedTag.add(it.first.objectId)
                }

                // The selected ids are handed to the view model as a LongArray, an empty one when
                // nothing is selected.
                diaryViewModel.setDiaryTags(selectedTag.toLongArray())
            }
        })
    }

    private fun initVoiceRecord() {
        // The recorder section is shown only on Android 10 (API 29, Q) and above.
        binding.voiceRecord.recorderContainer.visibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.VISIBLE else View.GONE

        binding.voiceRecord.labelVoiceRecordSeconds.text = "0:00"

        binding.voiceRecord.actionRecordStart.setOnClickListener {
            // Without RECORD_AUDIO the permission is requested, and recording then starts from
            // onRequestPermissionsResult if it was granted.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_STORAGE_REQUEST_CODE)
            } else {
                recording(true)
            }
        }

        binding.voiceRecord.actionRecordStop.setOnClickListener {
            // Stopping shows the progress bar and saves the recording, because noSave keeps its
            // default of false.
            recording(false, true)
        }

        playerAdapter = PlayerAdapter(object: PlayerClickListener {
            override fun onPlayClick() {
                // Starting playback stops any recording in progress, saving it, and resets the
                // icons.
                recording(false)
            }

            override fun showProgressBar() {
                showRecordProgressBarVisibility(true)
            }

            override fun deleteItem(file: File) {
            }
        })
        binding.voiceRecord.rvVoiceRecords.adapter = playerAdapter

        recorderViewModel.dataSetLiveData.observe(viewLifecycleOwner, {
            // A new list replaces the adapter's data and hides the progress bar shown by a stop or
            // by the player.
            playerAdapter?.setDataSet(it!!)

            showRecordProgressBarVisibility(false)
        })

        recorderViewModel.recordingTime.observe(viewLifecycleOwner, {
            binding.voiceRecord.labelVoiceRecordSeconds.text = it

            // A label of "0:00" marks a fresh recording, so the visualizer's old amplitudes are
            // cleared.
            if (it == "0:00") binding.voiceRecord.visualizer?.clear()
        })

        recorderViewModel.maxAmplitude.observe(viewLifecycleOwner, {
            binding.voiceRecord.visualizer?.addAmplitude(it!!)
        })

        recorderViewModel.saveAudio().observe(viewLifecycleOwner, {
            if (it != null) {
                // The icons are reset to the idle state before the audio is saved as a "journal"
                // file.
                requireActivity().runOnUiThread {
                    setRecordIconsVisibility(false)
                }
                recorderViewModel.saveFile(requireContext(), "journal", it)
                // Resetting to null keeps the same audio from being saved again when the observer
                // is attached again.
                recorderViewModel.saveAudio().value = null
            }
        })

        recorderViewModel.newDiary.observe(viewLifecycleOwner, {
            if (it != null) {
                // A recording created a diary; it is marked for deletion in onDestroy until done()
                // clears the mark.
                removeNewDiary = true

                diaryViewModel.setDiary(it)

                // Clearing the value keeps the same diary from being applied again.
                recorderViewModel.newDiary.postValue(null)
            }
        })
    }

    private fun showRecordProgressBarVisibility(needShow: Boolean) {
        binding.voiceRecord.voiceRecordsProgressBar.visibility = if (needShow) View.VISIBLE else View.GONE
    }

    private fun recording(isRecording: Boolean, showProgressBar: Boolean = false, noSave: Boolean = false) {
        // The icons switch first and are switched back when a Free plan is refused. For example, a
        // Free account with one recording in audioList gets the upgrade dialog and the start
        // button again. Stopping optionally shows the progress bar and passes noSave to the view
        // model.
        setRecordIconsVisibility(isRecording)

        if (isRecording) {
            val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
            if (plan == Account.Plan.Free) {
                if (recorderViewModel.audioList.size >= 1) {
                    val appType = ApplicationUtil.string.advancedOrPremium()
                    openDialog(appType, getString(R.string.add_voice_payment_message, appType))
                    setRecordIconsVisibility(false)
                } else {
                    record()
                }
            } else {
                record()
            }
        } else {
            if (showProgressBar) showRecordProgressBarVisibility(true)
            recorderViewModel.stopRecording(noSave)
        }
    }

    private fun record() {
        // Playback is stopped and the list refreshed before recording starts, so a player and the
        // recorder never run together.
        PlayerHelper.stopPlayer()
        playerAdapter?.refreshAdapter()

        recorderViewModel.startRecording()
    }

    internal fun openDialog(appName: String, message: String) {
        // The same bundle is sent to the subscription impression event and passed on to the
        // upgrade page when OK is pressed; there is no cancel button.
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )

        val json = JSONObject()
        json.put("layout", "Upgrade Account Popup")
        json.put("triggered_by", bundle.getString("triggered_by"))
        json.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", json)

        val builder: AlertDialog.Builder?
        builder = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
        builder
            .setTitle(appName)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(R.id.addDiaryFragment, R.id.addDiaryFragment_to_accountStatusFragment, R.id.addDiaryFragment_to_accountStatusNewFragment, bundle)
            }
        val dialog = builder.create()
        dialog.show()
    }

    private fun setRecordIconsVisibility(isRecording: Boolean) {
        // Exactly one of start and stop is visible; done() and onDestroyView read the stop
        // button's visibility as "recording in progress".
        binding.voiceRecord.actionRecordStart.visibility = if (isRecording) View.GONE else View.VISIBLE
        binding.voiceRecord.actionRecordStop.visibility = if (isRecording) View.VISIBLE else View.GONE
    }

    private fun createTextView(array: List<String>?, linearLayout: ChipGroup) {
        // One params object is shared by every label; setMargins and setPadding take raw pixels,
        // so the spacing does not scale with screen density.
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        params.setMargins(0, 0, 10, 0)

        // A null list adds nothing.
        if (array == null) return

        var i = 0
        while (i < array.size) {
            val text = TextView(context)
            text.layoutParams = params
            text.alpha = 0.8f
            text.background = ContextCompat.getDrawable(requireContext(), R.drawable.button_style_color)
            text.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color))
            // The font is looked up by family name in normal style.
            text.typeface = Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL)
            text.textSize = 13f
            text.setPadding(8, 2, 8, 2)
            text.text = array[i]

            linearLayout.addView(text)

            i++
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item returns true; back pops the screen and clears the shared tag data.
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
                tagsViewModel.removeAllData()
            }
            R.id.save -> {
                done()
            }
        }
        return true
    }

    // Saves the entered diary and leaves the screen
    fun done(): Job = GlobalScope.launch(Dispatchers.Main) {
        // While recording, saving is blocked by a non-cancellable dialog whose OK stops and saves
        // the recording; the user must then press save again.
        if (binding.voiceRecord.actionRecordStop.visibility == View.VISIBLE) {
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(getString(R.string.need_to_stop_recording))
                .setPositiveButton(getString(R.string.ok)) { _, _ -> recording(false, true) }
                .setCancelable(false)
                .create().show()
            return@launch
        }
        // The done event is sent only for new entries, matching the view event in onViewCreated.
        if (diaryObjectId == 0L) AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetJournalDone)
        // The typed title and body are written into the LiveData so saveDiary, given cal's date
        // and time, stores what is on screen.
        diaryViewModel.diarySubject.value = binding.addDiaryTitleIv.text.toString()
        diaryViewModel.diaryBody.value = binding.addDiaryNoteIv.text.toString()
        diaryViewModel.saveDiary(cal.time)

        // Cleared so onDestroy keeps the diary that was just saved.
        removeNewDiary = false
        // The shared tag data is cleared so the next screen using TagsViewModel starts empty.
        tagsViewModel.removeAllData()
        navController?.popBackStack()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // The current permission state is checked rather than grantResults; refusal only shows a
        // toast.
        if (requestCode == AUDIO_STORAGE_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                recording(true)
            } else {
                Toast.makeText(requireContext(), getString(R.string.permissions_not_granted), Toast.LENGTH_SHORT).show()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroyView() {
        // Any selected file and playback are cleared when the view goes away.
        PlayerHelper.selectedFile = null
        PlayerHelper.stopPlayer()

        // Stop Audio recording if it's started
        if (binding.voiceRecord.actionRecordStop.visibility == View.VISIBLE) {
            // A recording still running when the view is destroyed is stopped with noSave set.
            recording(isRecording = false, showProgressBar = false, noSave = true)
        }

        // From here on the binding getter throws, until onCreateView inflates again.
        _binding = null

        super.onDestroyView()
    }

    /**
     * Set by the newDiary observer, restored from saved state in onCreate, and cleared by done().
     */
    internal var removeNewDiary = false
    override fun onDestroy() {
        // A diary created by a recording but never saved through done() is deleted here, unless the
        // screen is only being recreated for a configuration change.
        if (removeNewDiary && activity?.isChangingConfigurations != true) diaryViewModel.deleteDiary()

        super.onDestroy()
    }
}
