/*
 * Drives the screen for creating or editing a journal note. It reads the note id and owning object
 * from the fragment arguments and hands them to CreateNoteViewModel. It then mirrors that view
 * model's LiveData (date, time, category, tags, picture, text) into the layout, while user edits
 * flow back through its setters. One Calendar, cal, gathers the date and time from the pickers and
 * observers, and done() passes it to saveNote. Voice recording runs through RecorderViewModel and
 * a PlayerAdapter list, behind the RECORD_AUDIO permission and, on the Free plan, a one-recording
 * limit. A note created by the recorder is deleted in onDestroy unless done() saved it first.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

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
import android.text.Editable
import android.text.TextWatcher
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

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import com.google.android.material.chip.ChipGroup
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentEditNoteBinding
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
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class EditNoteFragment : BaseFragment(false) {
    /**
     * Scoped to the activity, so its state outlives this fragment's view while the tags or
     * categories screen is shown.
     */
    private val createNoteViewModel: CreateNoteViewModel by activityViewModels()
    /**
     * Set in onCreateView; reading binding before that, through the !! getter, throws.
     */
    private var _binding: FragmentEditNoteBinding? = null
    private val tagsViewModel: TagsViewModel by activityViewModels()
    private val noteCategoriesViewModel: NoteCategoriesViewModel by activityViewModels()
    private lateinit var itemListDialogFragment: ItemListDialogFragment
    /**
     * Fragment-scoped, unlike the other view models, and built by the factory from InjectorUtils.
     */
    private val recorderViewModel: RecorderViewModel by viewModels { InjectorUtils.provideRecorderViewModelFactory() }

    private var player: PlayerAdapter? = null

    /**
     * Reused buffer of the object ids of checked tags. It is cleared and refilled on each tag list
     * update before being copied into setNoteTags.
     */
    private val selectedTag = ArrayList<Long>()

    /**
     * Taken from the "noteObjectID" argument and 0 when absent. Zero marks a new note and gates
     * the SetNoteView and SetNoteDone analytics events.
     */
    private var noteObjectId: Long = 0

    /**
     * Assigned in onViewCreated. While it is null, the date picker callback still updates cal but
     * leaves the date labels unchanged.
     */
    var sdf: SimpleDateFormat? = null


    private var objId: Long = 0

    /**
     * True once the recorder has created a note through newNote. onDestroy deletes that note
     * unless done() cleared this flag after a successful save.
     */
    private var removeNewNote: Boolean = false

    private val binding get() = _binding!!

    /**
     * Captured in onCreateOptionsMenu. Until then, the safe calls that toggle the save action's
     * visibility do nothing.
     */
    private var menuItem: MenuItem? = null

    /**
     * Pattern for the date label; SimpleDateFormat prints its non-letter characters literally
     * around the month, day and year.
     */
    private val showDateFormat = "| MMM dd, yyyy"

    /**
     * Single source of the note's date and time. Pickers and observers write their own fields into
     * it, and done() saves cal.time.
     */
    val cal: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        // The dialog's click listener is attached in onViewCreated, where positions 0 and 1 are
        // handled.
        itemListDialogFragment = ItemListDialogFragment.newInstance(3)
        // Missing arguments yield 0 for both ids and an empty object type.
        noteObjectId = arguments?.getLong("noteObjectID") ?: 0
        objId = arguments?.getLong("object_id", 0) ?: 0
        val objectType =arguments?.getString("object_type", "") ?: ""

        // Must run before chooseNote below and before any observer in onViewCreated reads the view
        // model's state.
        createNoteViewModel.initialize(noteObjectId, objId, objectType)

        // postValue hands the chosen note to the tags view model on a later main-thread pass.
        // Navigating to tags later sets it again synchronously.
        tagsViewModel.taskLiveData.postValue(createNoteViewModel.chooseNote())

        // Uses the same "note" type string that saveFile receives when a recording is stored.
        recorderViewModel.initialize(noteObjectId, "note")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The title comes from the view model, so initialize in onCreate must already have run.
        setTitle(createNoteViewModel.activityTitle)
        _binding = FragmentEditNoteBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (noteObjectId == 0L) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetNoteView)
        }

        // Sets only year, month and day, so a time chosen earlier in cal is kept.
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            cal[Calendar.YEAR] = year
            cal[Calendar.MONTH] = monthOfYear
            cal[Calendar.DATE] = dayOfMonth
            sdf?.let { sdfData ->
                binding.addNoteDateTv.text = sdfData.format(cal.time)
                binding.addNoteDayTv.text = cal.time.toStringFormat("EEEE")
            }
        }

        // Null or empty strings are ignored, leaving cal and the labels at their previous values.
        createNoteViewModel.noteDate.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty())
                return@observe

            cal[Calendar.YEAR] = it.toDate().toCalendar()[Calendar.YEAR]
            cal[Calendar.MONTH] = it.toDate().toCalendar()[Calendar.MONTH]
            cal[Calendar.DAY_OF_MONTH] = it.toDate().toCalendar()[Calendar.DAY_OF_MONTH]
            // This second parse expects MM/dd/yyyy and only feeds the two labels; cal was already
            // updated from the same string above.
            val sdf = SimpleDateFormat("MM/dd/yyyy").parse(it)

            binding.addNoteDateTv.text = sdf?.toStringFormat(showDateFormat)
            binding.addNoteDayTv.text = sdf?.toStringFormat("EEEE")
        }

        // Only the hour and minute of cal are replaced, so a date set by the picker or noteDate
        // survives.
        createNoteViewModel.noteTime.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty())
                return@observe

            cal[Calendar.HOUR_OF_DAY] = it.toTime().toCalendar()[Calendar.HOUR_OF_DAY]
            cal[Calendar.MINUTE] = it.toTime().toCalendar()[Calendar.MINUTE]

            // The label always uses a 12-hour pattern, so 14:05 shows as 2:05 PM.
            binding.addNoteTimeTv.text = cal.time.toStringFormat("h:mm a")
        }

        // Runs before any observer above delivers, since LiveData waits for viewLifecycleOwner to
        // start. A stored noteDate or noteTime then overwrites these labels.
        binding.addNoteDateTv.text = cal.time.toStringFormat(showDateFormat)
        binding.addNoteDayTv.text = cal.time.toStringFormat("EEEE")

        sdf = SimpleDateFormat(showDateFormat, Locale.US)
        binding.addNoteDateContainer.setOnClickListener {
            DatePickerDialog(
                requireContext(),
                dateSetListener,
                cal[Calendar.YEAR],
                cal[Calendar.MONTH],
                cal[Calendar.DAY_OF_MONTH]
            ).apply {
                // Uses the user's preferred first weekday for the calendar grid.
                datePicker.firstDayOfWeek = PrefManager.firstDayOfTheWeek
            }.show()
        }
        binding.addNoteTimeTv.text = cal.time.toStringFormat("h:mm a")
        // The picker's 24-hour mode follows the device setting, while the label below keeps the
        // h:mm a pattern.
        binding.addNoteTimeContainer.setOnClickListener {
            TimePickerDialog(
                requireContext(), { _, hourOfDay, minute ->
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                    cal.set(Calendar.MINUTE, minute)
                    binding.addNoteTimeTv.text = cal.time.toStringFormat("h:mm a")
                },
                cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], DateFormat.is24HourFormat(requireContext())
            ).show()
        }

        itemListDialogFragment.setOnItemClickListener {
            // Set before launching either the camera or the gallery intent.
            MainActivity.isFromPictureCaptureScreen = true

            // 0 = camera, 1 = gallery
            when (it) {
                0 -> {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
                1 -> {
                    val intent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    startActivityForResult(intent, REQUEST_IMAGE_FROM_GALLERY)
                }
            }
        }

        binding.addPictureBtn.setOnClickListener {
            // Falls back to the account manager's authorized plan when there is no current account
            // or it has no plan.
            val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
            // Free accounts get the upgrade dialog instead of the camera and gallery chooser.
            if (plan == Account.Plan.Free) {
                val appName: String = ApplicationUtil.getString().appNamePro
                val toText: String = ApplicationUtil.getString().advancedOrPremium
                val message: String =
                    getString(R.string.add_image_payment_message, toText)
                openDialog(appName, message)
            } else {
                itemListDialogFragment.show(
                    requireActivity().supportFragmentManager,
                    "dialog"
                )
            }
        }

        // Asks before deleting; "No" only closes the dialog.
        binding.deleteImgIv.setOnClickListener {
            AlertDialog.Builder(
                ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
            )
                .setTitle("Delete Picture")
                .setNegativeButton("No") { _, _ ->
                }.setPositiveButton("Yes") { _, _ ->
                    createNoteViewModel.deletePicture()
                }.create().show()
        }

        // A null bitmap shows the add button and hides the image container; any bitmap does the
        // reverse.
        createNoteViewModel.noteImageToSave.observe(viewLifecycleOwner) {
            binding.addNoteImgIv.setImageBitmap(it)
            binding.addPictureBtn.visibility = if (it == null) View.VISIBLE else View.GONE
            binding.addNoteImgContainer.visibility = if (it == null) View.GONE else View.VISIBLE
        }

        // Only a non-null file changes the views; null leaves whatever noteImageToSave last set.
        createNoteViewModel.noteImageFile.observe(viewLifecycleOwner) {
            it?.let { imgItem ->
                loadImage(context, imgItem, imgItem.toBitmap(), imageView = binding.addNoteImgIv)
                binding.addPictureBtn.visibility = View.GONE
                binding.addNoteImgContainer.visibility = View.VISIBLE
            }
        }

        // Each element pairs a tag with a checked flag, and only checked pairs contribute their
        // objectId.
        tagsViewModel.dataSetLiveData.observe(viewLifecycleOwner) { list ->
            list?.let { dataSetList ->
                dataSetList.filter { it.second }
                    .apply {
                        if (selectedTag.size > 0) selectedTag.clear()
                        forEach {
                            selectedTag.add(it.first.objectId)
                        }
                    }
                // toLongArray creates a new array, so later edits to selectedTag do not reach the
                // stored tags.
                createNoteViewModel.setNoteTags(selectedTag.toLongArray())
            }
        }

        binding.editNoteCatContainer.setOnClickListener { goToCategoryPage() }

        binding.editNoteTagContainer.setOnClickListener {
            // Set synchronously here, unlike the postValue in onCreate, so the tags screen finds
            // the note as soon as it opens.
            tagsViewModel.taskLiveData.value = createNoteViewModel.chooseNote()
            navController?.navigate(R.id.editNoteFragment_to_tagsFragment)
        }

        // Filled once from the current value. The setText call fires onTextChanged, which writes
        // the same text back through setNoteValue.
        binding.editNoteEt.setText(createNoteViewModel.noteValue.value)

        createNoteViewModel.noteCategory.observe(viewLifecycleOwner) { category ->
            binding.editNoteCatNameTv.text = category
        }
        createNoteViewModel.noteTags.observe(viewLifecycleOwner) {
            // An empty string keeps the existing chips. For example, "work,home" splits into two
            // chips, replacing all previous ones.
            if (it.isNotEmpty()) {

                val tags = it.split(",")
                if (binding.chgTag.childCount > 0) binding.chgTag.removeAllViews()
                createTextView(tags, binding.chgTag)
            }
        }
        createNoteViewModel.icon.observe(viewLifecycleOwner) {
            it?.let { icon ->
                binding.editNoteCatIv.setImageResource(icon.getIconId())
            }
        }

        createNoteViewModel.doneIsVisible.observe(viewLifecycleOwner) {
            // Applies the view model's visibility to the save action, which onTextChanged also
            // toggles as the text changes.
            it?.let { visibility -> menuItem?.actionView?.visibility = visibility }
        }

        binding.editNoteEt.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Text that is empty or only "\n" hides the save action; any other text, such as
                // "a", shows it.
                menuItem?.actionView?.visibility =
                    if (s.isNotEmpty() && s.toString() != "\n" ) View.VISIBLE else View.GONE

                createNoteViewModel.setNoteValue(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })

        // Bullet and numbering handling is switched by focus through KeyboardBulletNumber.
        binding.editNoteEt.setOnFocusChangeListener { _, hasFocus ->
            KeyboardBulletNumber.initBulletNumber(
                binding.editNoteEt,
                hasFocus
            )
        }

        initVoiceRecord()
    }


    /**
     * Wires the recorder controls, the recordings list and all RecorderViewModel observers. It
     * relies on binding, so it runs from onViewCreated.
     */
    private fun initVoiceRecord() {
        // Recording controls are shown only on API 29 (Q) and later.
        binding.voiceRecord.recorderContainer.visibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) View.VISIBLE
            else View.GONE
        binding.voiceRecord.labelVoiceRecordSeconds.text = "0:00"
        binding.voiceRecord.actionRecordStart.setOnClickListener {
            // Without RECORD_AUDIO permission it only requests it; onRequestPermissionsResult
            // starts the recording once granted.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    AUDIO_STORAGE_REQUEST_CODE
                )
            } else {
                recording(true)
            }
        }
        binding.voiceRecord.actionRecordStop.setOnClickListener {
            recording(false, true)
        }
        // Starting playback stops any running recording through recording(false).
        player = PlayerAdapter(object : PlayerClickListener {
            override fun showProgressBar() {
                showRecordProgressBarVisibility(true)
            }

            override fun onPlayClick() {
                recording(false)
            }

            override fun deleteItem(file: File) {
            }
        })
        binding.voiceRecord.rvVoiceRecords.adapter = player
        recorderViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            // The progress bar shown when a recording was stopped is hidden once the refreshed
            // list arrives.
            player?.setDataSet(it!!)
            showRecordProgressBarVisibility(false)
        }

        recorderViewModel.recordingTime.observe(viewLifecycleOwner) {
            binding.voiceRecord.labelVoiceRecordSeconds.text = it
            // A reset timer of "0:00" also clears the waveform.
            if (it == "0:00") binding.voiceRecord.visualizer.clear()
        }

        recorderViewModel.maxAmplitude.observe(viewLifecycleOwner) {
            binding.voiceRecord.visualizer.addAmplitude(it!!)
        }

        // Saves each finished recording as a note file and then resets the value to null. A later
        // delivery, such as after the view is recreated, finds null and does not save it again.
        recorderViewModel.saveAudio().observe(viewLifecycleOwner) {
            it?.let {
                // Shows the start button again.
                requireActivity().runOnUiThread { setRecordIconsVisibility(false) }
                recorderViewModel.saveFile(requireContext(), "note", it)
                recorderViewModel.saveAudio().value = null
            }
        }

        recorderViewModel.newNote.observe(viewLifecycleOwner) {
            // A non-null note means the recorder created a note; it becomes the note being edited,
            // and the value is reset so it is handled once.
            if (it != null) {
                removeNewNote = true
                createNoteViewModel.setNote(it)
                recorderViewModel.newNote.postValue(null)
            }
        }
    }

    private fun showRecordProgressBarVisibility(isVisible: Boolean) {
        binding.voiceRecord.voiceRecordsProgressBar.visibility =
            if (isVisible) View.VISIBLE else View.GONE
    }


    /**
     * isActive starts a recording; otherwise the current one is stopped. showProgressBar shows the
     * list spinner while stopping, and destroyed is passed to stopRecording from onDestroyView.
     */
    private fun recording(isActive: Boolean, showProgressBar: Boolean = false, destroyed : Boolean = false) {
        // Icons switch first; the Free-plan branch switches them back if the recording is refused.
        setRecordIconsVisibility(isActive)
        if (isActive) {
            val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
            if (plan == Account.Plan.Free) {
                // On the Free plan, a second recording is refused: with one item in audioList, the
                // upgrade dialog opens instead of recording.
                if (recorderViewModel.audioList.size >= 1) {
                    val appName: String = ApplicationUtil.getString().advancedOrPremium
                    val message: String =
                        getString(R.string.add_voice_payment_message, appName)
                    openDialog(appName, message)
                    setRecordIconsVisibility(false)
                } else {
                    record()
                }
            } else {
                record()
            }
        } else {
            if (showProgressBar) showRecordProgressBarVisibility(true)
            recorderViewModel.stopRecording(destroyed)
        }
    }

    /**
     * Stops any playback and refreshes the list before recording begins.
     */
    private fun record() {
        PlayerHelper.stopPlayer()
        player?.refreshAdapter()
        recorderViewModel.startRecording()
    }

    /**
     * Logs an upgrade-popup impression with the message and the previous screen. It then shows a
     * dialog whose OK button opens the upgrade account page with the same params.
     */
    private fun openDialog(
        appName: String,
        message: String
    ) {
        val params = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        // The JSON payload repeats the two bundle values and adds a fixed layout name.
        JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            put("triggered_by", params.getString("triggered_by"))
            put("previous_screen", params.getString("previous_screen"))
        }.also {
            Singular.eventJSON("subscription_impression", it)
        }
        AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(appName)
            .setMessage(message)
            .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ ->
                openUpgradeAccountPage(
                    R.id.editNoteFragment,
                    R.id.editNoteFragment_to_accountStatusFragment,
                    R.id.editNoteFragment_to_accountStatusNewFragment,
                    params
                )
            }
            .create()
            .show()
    }


    /**
     * Exactly one of start and stop is visible. done() and onDestroyView read the stop button's
     * visibility as the sign that a recording is in progress.
     */
    private fun setRecordIconsVisibility(isActive: Boolean) {
        binding.voiceRecord.actionRecordStart.visibility = if (!isActive) View.VISIBLE else View.GONE
        binding.voiceRecord.actionRecordStop.visibility = if (!isActive) View.GONE else View.VISIBLE
    }


    /**
     * Maps the category strId to a drawable, for example "thank" to ic_thanks. Any id outside the
     * five known ones gets ic_note_no_category.
     */
    private fun NoteType.getIconId(): Int {
        return when (this.strId) {
            "idea" -> R.drawable.ic_ideas
            "thank" -> R.drawable.ic_thanks
            "question" -> R.drawable.ic_questions
            "concern" -> R.drawable.ic_concerns
            "note" -> R.drawable.ic_note
            else -> R.drawable.ic_note_no_category
        }
    }

    /**
     * Adds one styled TextView per tag string to the ChipGroup. It does not clear the group, so
     * the caller removes old views first.
     */
    private fun createTextView(text: List<String>, linearLayout: ChipGroup) {
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Values are in pixels: a 10 px gap follows each tag.
        layoutParams.setMargins(0, 0, 10, 0)
        for (item in text) {
            val textView = TextView(context)
            // All tags share this one LayoutParams instance.
            textView.layoutParams = layoutParams
            textView.alpha = .8f
            textView.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.button_style_color)
            textView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_color
                )
            )
            textView.typeface = Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL)
            // The single-argument setTextSize uses scaled pixels.
            textView.textSize = 13f
            textView.setPadding(8, 2, 8, 2)
            textView.text = item
            linearLayout.addView(textView)
        }
    }

    /**
     * Only the camera and gallery request codes are handled; other results just reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val extras = data.extras
                if (extras != null) {
                    // Without an output URI, the camera returns its picture as a Bitmap under the
                    // "data" extra.
                    val imageBitmap = extras["data"] as Bitmap
                    createNoteViewModel.savePicture(imageBitmap)
                }
            }
        } else if (requestCode == REQUEST_IMAGE_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery result carries the chosen image's content URI, which is decoded into a
                // bitmap for savePicture.
                val imageUri = data?.data
                val imageBitmap =
                    MediaStore.Images.Media.getBitmap(requireContext().contentResolver, imageUri)

                createNoteViewModel.savePicture(imageBitmap!!)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_save, menu)
        // Kept so the text watcher and doneIsVisible observer can show or hide the save action.
        menuItem = menu.findItem(R.id.save)
    }

    /**
     * Returns true for every item, including ones neither branch handles.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                // pop back stack - remove the currently displayed fragment
                navController?.popBackStack()
                // Tag selections held in the activity-scoped tags view model are dropped when
                // leaving without saving.
                tagsViewModel.removeAllData()
            }
            R.id.save -> {
                done()
            }
        }
        return true
    }

    private fun done() = GlobalScope.launch(Dispatchers.Main) {
        // A running voice recording has to be stopped before the note can be saved. The dialog's
        // button only stops the recording; saving waits for the next tap.
        if (binding.voiceRecord.actionRecordStop.visibility == View.VISIBLE) {
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(getString(R.string.need_to_stop_recording))
                .setPositiveButton(getString(R.string.ok)) { _, _ -> recording(false, true) }
                .setCancelable(false)
                .create().show()
            return@launch
        }
        // The analytics event is sent only for a new note, where noteObjectId is 0.
        if (noteObjectId == 0L) AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetNoteDone)
        try {
            createNoteViewModel.saveNote(cal.time)
        } catch (e: WizardException) {
            // A note without a category stays on the screen; OK goes to the categories.
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setMessage(getString(R.string.please_select_note_category_before_continuing))
                .setPositiveButton(getString(R.string.ok)) { _, _ -> goToCategoryPage() }
                .create().show()
            return@launch
        }
        // Cleared before leaving, so onDestroy keeps a note the recorder created and this save
        // just stored.
        removeNewNote = false
        // Dropping the tag data keeps the next note screen from starting with these selections.
        tagsViewModel.removeAllData()
        navController?.popBackStack()
    }


    private fun goToCategoryPage() {
        // The categories screen receives the current note through the shared view model before
        // navigating.
        noteCategoriesViewModel.noteLiveData.value = createNoteViewModel.chooseNote()
        navController?.navigate(R.id.editNoteFragment_to_noteCategoriesFragment)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Rechecks the permission itself rather than reading grantResults.
        if (requestCode == AUDIO_STORAGE_REQUEST_CODE) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                recording(true)
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.permissions_not_granted),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Stops playback and, if a recording is still running, stops it with destroyed set before the
     * binding goes away.
     */
    override fun onDestroyView() {
        PlayerHelper.setSelectedFile(null)
        PlayerHelper.stopPlayer()
        if (binding.voiceRecord.actionRecordStop.visibility == View.VISIBLE) recording(false,false,true)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Deletes a recorder-created note that was never saved through done().
        if (removeNewNote) createNoteViewModel.deleteNote()
        super.onDestroy()
    }

    companion object {
        /**
         * Request codes must stay distinct so onActivityResult and onRequestPermissionsResult can
         * tell the requests apart.
         */
        private const val AUDIO_STORAGE_REQUEST_CODE = 4001
        private const val REQUEST_IMAGE_CAPTURE = 2
        private const val REQUEST_IMAGE_FROM_GALLERY = 3
    }


}
