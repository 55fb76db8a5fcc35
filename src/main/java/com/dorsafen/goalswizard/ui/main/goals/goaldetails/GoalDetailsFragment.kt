/*
 * Edits one goal's details: name, note, a numeric target and starting value with a unit, category,
 * color, image, target and starting dates, and seven reflection fields. GoalDetailsViewModel's
 * tempGoalLiveData drives the form, and each emission rewrites every view from the goal.
 * saveTempData copies the views back into tempGoal before leaving for the units screen and on
 * Next, so typed input survives the round trip. The next/done menu items check the name, may ask
 * about a missing target date, and call saveGoal. saveGoal hands the values to the view model,
 * then goes to milestones, starts GPT plan generation, or pops back. Two flags record whether
 * dates were picked and decide which picker values are stored.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels

import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.GPT.GPTResponse
import com.dorsafen.goalswizard.GPT.GPTViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalDetailsBinding
import com.dorsafen.goalswizard.dialogs.BottomListDialogFragment
import com.dorsafen.goalswizard.dialogs.LoadingDialogFragment
import com.dorsafen.goalswizard.extensions.toCalendar
import com.dorsafen.goalswizard.extensions.toDate
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter
import com.dorsafen.goalswizard.ui.colors.ColorsViewModel
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.goals.goalcategory.EditGoalCategoryViewModel
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.ui.main.units.UnitsViewModel
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.decimal
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.GoalDetailState

import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * The screen name returned below is passed to the onboarding step list and to the upgrade-popup
 * analytics as the previous screen.
 */
class GoalDetailsFragment : BaseFragment(false) {

    override val screenEventName: String
        get() = "Add_Goal"

    /**
     * These three are activity-scoped, so the goal, unit and category state is shared with the
     * category and units screens opened from here and is still present on return. The color and
     * GPT models below are scoped to this fragment and start fresh with it.
     */
    private val goalDetailsViewModel: GoalDetailsViewModel by activityViewModels()
    private val unitsViewModel: UnitsViewModel by activityViewModels()
    private val editCategoryViewModel: EditGoalCategoryViewModel by activityViewModels()
    private val colorsViewModel: ColorsViewModel by viewModels()
    private val gptViewModel: GPTViewModel by viewModels()
    private var _binding: FragmentGoalDetailsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, where _binding is set and cleared; any
     * access outside that window throws.
     */
    private val binding get() = _binding!!
    /**
     * The same tag is passed when generateGoalPlan shows the dialog.
     */
    private val loadingDialogFragment by restoredDialog("LoadingDialogFragment") {
        LoadingDialogFragment.newInstance()
    }
    /**
     * Both launchers are registered in onViewCreated and stay null before that, so the safe-call
     * launches in takePictureFromCamera and choosePictureFromGallery do nothing until then.
     */
    private var requestImageCapture: ActivityResultLauncher<Intent>? = null
    private var requestImageFromGallery: ActivityResultLauncher<Intent>? = null
    /**
     * Set when the loaded goal has an achieve date or when the user changes the target picker, and
     * cleared by the unset button. When false, saveTempData stores no target date and saveGoal
     * passes null.
     */
    private var isTargetDateSelected = false
    /**
     * Only the starting-date picker listener sets this, so a goal loaded with a starting date
     * keeps it unless the user picks another.
     */
    private var isStartingDateSelected = false
    private var bottomListDialogFragment: BottomListDialogFragment? = null
    /**
     * Set in onCreate from the view model, and only when the current goal has a type id;
     * onCreateOptionsMenu inflates whatever value it holds.
     */
    private var menuId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The onboarding event is sent only during onboarding and only when a temporary username
        // is stored.
        onBoardingViewModel.addStep(screenEventName)
        if (onBoardingViewModel.isOnBoardingProcess()) {
            if (!PrefManager.getTempUsername().isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.OnboardingSetGoalView)
            }
        }
        // The item order is significant: index 0 takes a picture and index 1 opens the gallery in
        // the click listener set in onViewCreated. Index 2 (cancel) only dismisses the sheet.
        bottomListDialogFragment = BottomListDialogFragment.newInstance(
            arrayOf<CharSequence>(
                getString(R.string.take_picture),
                getString(R.string.choose_picture),
                getString(R.string.cancel)
            )
        )
        // Passing the type id to the category view model sets up the selection that
        // selectedGoalTypeLiveData later delivers to this screen's observer.
        goalDetailsViewModel.currentGoal?.typeId?.let {
            editCategoryViewModel.setSelectedGoalTypeId(it)
            menuId = goalDetailsViewModel.getMenuResourceId()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The title comes from the view model, so it reflects the current GoalDetailState before
        // the layout is inflated.
        setTitle(goalDetailsViewModel.getTitle())
        _binding = FragmentGoalDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registers this page for coach marks. The two marks added further down belong to it, and
        // onDestroyView removes the page.
        CoachMarkController.addPage(requireActivity(), Page.PageNames.GoalDetailsFragment)

        if (goalDetailsViewModel.state == GoalDetailState.SET_GOAL) {
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetGoalView)
        }
        setupGPTHandlers()

        // The camera returns a thumbnail Bitmap under the "data" extra. It is shown at once, and
        // the view model resizes and stores it as the goal icon. A cancelled result or a
        // non-Bitmap extra is ignored.
        requestImageCapture =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                if (it.resultCode == Activity.RESULT_OK) {
                    it.data?.extras?.get("data")?.let { rawImage ->
                        if (rawImage is Bitmap) {
                            binding.ivIcon.setImageBitmap(rawImage)
                            goalDetailsViewModel.resizeAndSetGoalIcon(rawImage)
                        }
                    }
                }
            }

        // The picked content Uri is decoded into a Bitmap through the content resolver, then
        // follows the same two steps as the camera path: show it and let the view model resize and
        // store it.
        requestImageFromGallery = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data?.data

                val bitmap =
                    MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, data)
                bitmap?.let {
                    binding.ivIcon.setImageBitmap(bitmap)
                    goalDetailsViewModel.resizeAndSetGoalIcon(bitmap)
                }
            }
        }

        editCategoryViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
        }

        // The plan comes from the current account, or from the account manager's authorized plan
        // when there is no current account. Free shows the upgrade dialog; any other plan opens
        // the picture source sheet.
        binding.tvImageLabel.setOnClickListener {
            val plan = Account.currentAccount()?.plan
                    ?: DAL.getInstance().accountManager.authorizedPlan
            if (plan == Account.Plan.Free) {
                val title = ApplicationUtil.getString().appNamePro()
                val advanceOrPremium = ApplicationUtil.getString().advancedOrPremium()
                val message =
                    getString(R.string.add_image_payment_message, advanceOrPremium)
                openDialog(
                    title,
                    message
                )
            } else
                bottomListDialogFragment?.show(
                    requireActivity().supportFragmentManager,
                    ""
                )
        }

        // Dismisses first, then acts on the index; 2 or any other value does nothing more.
        bottomListDialogFragment?.setOnItemClickListener {
            bottomListDialogFragment?.dismiss()
            when (it) {
                0 -> takePicture()
                1 -> choosePicture()
            }
        }

        // Every emission overwrites every field from the goal, so text typed but not copied into
        // tempGoal would be lost. This is why saveTempData runs before the units screen opens.
        goalDetailsViewModel.tempGoalLiveData.observe(viewLifecycleOwner) { goal ->
            setGoalImage(goal)
            binding.etName.setText(goal.name)
            binding.etNote.setText(goal.note)
            // A target above zero is shown through decimal() with the focused background, and the
            // plus icon is hidden. Zero or a negative value leaves the field empty, which is how
            // an unset target is shown.
            if (goal.quantitativeTarget > 0) {
                binding.targetValueContainer.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.edit_text_x_background_focused)
                binding.targetValueEt.setText(goal.quantitativeTarget.decimal())
                if (binding.targetValueEt.text.toString().isNotEmpty())
                    binding.targetValueIv.visibility = View.GONE
            } else
                binding.targetValueEt.setText("")

            binding.tvUnitLabel.text = goal.targetType?.toString() ?: ""
            // Starting value uses the same rule: 0.0 shows as empty, and the unit suffix is empty
            // when the goal has no unit object.
            binding.etStartingValue.text = (if (goal.startingPoint > 0) goal.startingPoint.decimal() else "")
            binding.etStartingValue.unit = (if (goal.unitObject?.name != null) goal.unitObject?.name.toString() else "")

            // A temporary SMART goal may carry a unit only as a name. The name is looked up among
            // known units and the match is set on the goal through the view model.
            if (goal.isTempSmart && goal.unitObject == null) {
                goal.unitString?.let {
                    if (it.isNotEmpty()) {
                        val unite = unitsViewModel.findUnitWithName(it)
                        goalDetailsViewModel.setGoalUnit(unite!!)
                    }
                }
            }
            // Setup Goal Unit
            val isGoalUnitSelected = goal.unitObject != null
            // With a unit, the text label and focused background are shown and the add icon is
            // hidden; without one, the reverse.
            binding.unitAddTextTv.visibility = if (isGoalUnitSelected) View.VISIBLE else View.GONE
            binding.unitAddIv.visibility = if (isGoalUnitSelected) View.GONE else View.VISIBLE
            binding.etUnit.background = ContextCompat.getDrawable(
                requireContext(),
                if (isGoalUnitSelected) R.drawable.edit_text_x_background_focused
                else R.drawable.collapsing_layout_background
            )
            binding.unitAddTextTv.text =
                if (isGoalUnitSelected) goal.unitObject?.name.toString() else ""

            // These helpers run on every tempGoal emission, so each rebuilds its section from the
            // current goal and sets its listeners again.
            initExtendMoreOptions()

            initColorPickerSection()

            initTargetDateSection(goal)

            initStartingDateSection(goal)

            // The reflection fields are restored last. saveTempData writes them back under the
            // same property names.
            binding.etImportance.setText(goal.importance)
            binding.etGain.setText(goal.gain)
            binding.etPrice.setText(goal.price)
            binding.etRisk.setText(goal.risk)
            binding.etObstacle.setText(goal.obstacle)
            binding.etHoldingBack.setText(goal.holdingBack)
            binding.etDoDifferently.setText(goal.doDifferently)
        }

        // The chosen category is written onto currentGoal and its name shown. The image is
        // refreshed because setGoalImage falls back to the category's image when the goal has none
        // of its own.
        editCategoryViewModel.selectedGoalTypeLiveData.observe(viewLifecycleOwner) {
            goalDetailsViewModel.currentGoal?.goalType = (it)
            binding.tvSelectedCategory.text = it?.name
            setGoalImage(goalDetailsViewModel.currentGoal)
        }

        binding.etCategory.setOnClickListener {
            navigateToFragment(
                R.id.goalDetailsFragment,
                R.id.action_goalDetailsFragment_to_editCategoryFragment
            )
        }

        // Copies the form into tempGoal first so it survives the trip. The units view model is
        // primed with the goal's current unit as the selection, and the bundle passes the
        // "fromGoal" marker under selectedUnitName.
        binding.etUnit.setOnClickListener {
            saveTempData()
            unitsViewModel.selectedUnitLiveData.value =
                goalDetailsViewModel.tempGoal.unitObject
            val bundle = bundleOf("selectedUnitName" to "fromGoal")
            navigateToFragment(
                R.id.goalDetailsFragment,
                R.id.action_goalDetailsFragment_to_unitsFragment,
                bundle
            )
        }

        // Gaining focus shows the focused background and hides the plus icon. Losing focus with
        // text keeps the icon hidden. Losing focus while empty restores the collapsed background
        // and the icon, matching how an unset target looks after loading.
        binding.targetValueEt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                binding.targetValueContainer.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.edit_text_x_background_focused)
                if (binding.targetValueEt.text.toString().isEmpty())
                    binding.targetValueIv.visibility = View.GONE
            } else {
                if (binding.targetValueEt.text.toString().isNotEmpty())
                    binding.targetValueIv.visibility = View.GONE
                else {
                    binding.targetValueContainer.background =
                        ContextCompat.getDrawable(requireContext(), R.drawable.collapsing_layout_background)
                    binding.targetValueIv.visibility = View.VISIBLE
                }
            }
        }

        // Coach marks point at the target-value plus icon and the starting-value icon, positioned
        // by the named position keys.
        CoachMarkController.coachMarkViewList(
            CoachMarkModel(
                binding.targetValueIv,
                getString(R.string.enter_numerical_value_fits_item),
                getViewPosition("GDF_FIRST_ITEM_PLUS"),
                Page.PageNames.GoalDetailsFragment
            )
        )

        CoachMarkController.coachMarkViewList(
            CoachMarkModel(
                binding.ivStartingValue,
                getString(R.string.enter_numerical_value_second_item),
                getViewPosition("GDF_SECOND_ITEM_PLUS"),
                Page.PageNames.GoalDetailsFragment
            )
        )

        // Each reflection field toggles the bullet-number keyboard helper as it gains or loses
        // focus; the same handler is set on all seven fields.
        binding.etImportance.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etImportance, hasFocus)
        }

        binding.etGain.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etGain, hasFocus)
        }

        binding.etPrice.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etPrice, hasFocus)
        }

        binding.etRisk.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etRisk, hasFocus)
        }

        binding.etObstacle.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etObstacle, hasFocus)
        }

        binding.etHoldingBack.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etHoldingBack, hasFocus)
        }

        binding.etDoDifferently.setOnFocusChangeListener { _, hasFocus ->
            initBulletNumber(binding.etDoDifferently, hasFocus)
        }
    }


    private fun initExtendMoreOptions() {

        // The expanded state lives in the view model, so it is kept when tempGoal re-emits or the
        // view is recreated. Once expanded, the options button stays hidden.
        if (goalDetailsViewModel.goalDetailsOptionsExtended) {
            binding.extendOptions.visibility = View.GONE
            binding.extendableContainer.visibility = View.VISIBLE
        }
        binding.extendOptions.setOnClickListener {
            goalDetailsViewModel.goalDetailsOptionsExtended = true

            binding.extendOptions.visibility = View.GONE
            binding.extendableContainer.visibility = View.VISIBLE
        }
    }

    private fun initColorPickerSection() {
        // The container gets extendableContainer as its root for the collapse transition, and a
        // header click toggles it.
        binding.colorContainer.root = binding.extendableContainer
        binding.colorContainer.setOnHeaderClickListener {
            binding.colorContainer.collapseWithTransition(true)
        }
        // The goal's saved color is selected first so the header circle and the adapter start on
        // it. A tap writes to colorLiveData, and the observer below moves the adapter's selection.
        colorsViewModel.selectColor(goalDetailsViewModel.tempGoal.color)
        binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())

        val colorPickerAdapter = ColorPickerAdapter(colorsViewModel.originalColors)
        binding.colorPickerContainer.rvColors.adapter = colorPickerAdapter
        colorPickerAdapter.onClickListener = {
            colorsViewModel.colorLiveData.value = it
            binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())
        }

        colorsViewModel.colorLiveData.observe(viewLifecycleOwner) {
            colorPickerAdapter.setSelectedPosition(it)
        }
    }

    private fun takePicture() {
        // Sets the flag on MainActivity before the camera activity launches; choosePicture does
        // the same before the gallery.
        MainActivity.isFromPictureCaptureScreen = true
        takePictureFromCamera()
    }

    private fun takePictureFromCamera() {
        requestImageCapture?.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE))
    }

    private fun choosePicture() {
        MainActivity.isFromPictureCaptureScreen = true
        choosePictureFromGallery()
    }

    private fun choosePictureFromGallery() {
        requestImageFromGallery?.launch(
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
        )
    }

    /**
     * Order of precedence: an in-memory bitmap loads through loadImage; else a file url loads;
     * else a missing goal type (or a null goal) sets the ic_1 background; else the category's
     * large resource is used, with 0 when it returns none.
     */
    private fun setGoalImage(goal: Goal?) {
        if (goal?.image == null) {
            when {
                goal?.imageFile?.url != null -> loadImage(
                    context,
                    goal.imageFile,
                    goal.image,
                    imageView = binding.ivIcon
                )
                goal?.goalType == null -> binding.ivIcon.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_1)
                else -> binding.ivIcon.setImageResource(
                    goal?.goalType?.categoryBigResID()
                        ?: 0
                )
            }
        } else {
            loadImage(context, goal.imageFile, goal.image, imageView = binding.ivIcon)
        }
    }

    private fun initBulletNumber(editText: EditText, hasFocus: Boolean) {
        KeyboardBulletNumber.initBulletNumber(editText, hasFocus)
    }

    /**
     * Copies every editable view into tempGoal. unitId is 0 when no unit is chosen and is stored
     * both as the unit string ("0") and as unitId.
     */
    private fun saveTempData() {
        val unitId = goalDetailsViewModel.tempGoal.unitObject?.objectId ?: 0L

        val drawable = binding.ivIcon.drawable
        // Only a BitmapDrawable is stored as the goal image, such as a camera or gallery picture
        // shown in the view; other drawable types leave tempGoal.image unchanged.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            goalDetailsViewModel.tempGoal.image = (bitmap)
        }
        goalDetailsViewModel.tempGoal.name = (binding.etName.text.toString())
        goalDetailsViewModel.tempGoal.note = (binding.etNote.text.toString())
        goalDetailsViewModel.tempGoal.importance = (binding.etImportance.text.toString())
        goalDetailsViewModel.tempGoal.gain = (binding.etGain.text.toString())
        goalDetailsViewModel.tempGoal.price = (binding.etPrice.text.toString())
        goalDetailsViewModel.tempGoal.risk = (binding.etRisk.text.toString())
        goalDetailsViewModel.tempGoal.obstacle = (binding.etObstacle.text.toString())
        goalDetailsViewModel.tempGoal.holdingBack = (binding.etHoldingBack.text.toString())
        goalDetailsViewModel.tempGoal.doDifferently = (binding.etDoDifferently.text.toString())
        // Non-numeric or empty input parses to 0.0; for example "abc" or "" stores 0.0, which the
        // observer then shows as an empty field.
        goalDetailsViewModel.tempGoal.quantitativeTarget = (
            binding.targetValueEt.text.toString().toDoubleOrNull() ?: 0.0
        )
        goalDetailsViewModel.tempGoal.startingPoint = (
            binding.etStartingValue.text.toString().toDoubleOrNull() ?: 0.0
        )
        goalDetailsViewModel.tempGoal.unit = (unitId.toString())
        goalDetailsViewModel.tempGoal.unitId = (unitId)
        // Stores the color in the form returned by selectedColorToSave, the same call saveGoal
        // uses.
        goalDetailsViewModel.tempGoal.color = (colorsViewModel.selectedColorToSave())

        // The target date is null unless one was picked or loaded. The starting date keeps the
        // loaded date when none was picked, or now when there is none.
        val achieveDate: Date? = when {
            isTargetDateSelected -> toDate(
                binding.dpTargetDate.year,
                binding.dpTargetDate.month,
                binding.dpTargetDate.dayOfMonth
            )
            else -> null
        }
        goalDetailsViewModel.tempGoal.achieveDate = (achieveDate)

        // Starting date
        val startingDate: Date = when {
            // The flag only turns true through the picker listener. Without a pick, tempGoal keeps
            // the loaded starting date, or the current time when there is none.
            isStartingDateSelected -> toDate(
                binding.dpStartingDate.year,
                binding.dpStartingDate.month,
                binding.dpStartingDate.dayOfMonth
            )
            else -> goalDetailsViewModel.tempGoal.startingDate ?: Date()
        }
        goalDetailsViewModel.tempGoal.startingDate = (startingDate)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflates the menu chosen in onCreate from the goal's type, which decides whether next or
        // done appears.
        inflater.inflate(menuId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Leaves without saving anything.
            R.id.back, R.id.cancel -> {
                navController?.popBackStack()
                true
            }
            R.id.next, R.id.done -> {
                // 0 marks "no unit", the same convention saveTempData uses.
                val unitId =
                    if (goalDetailsViewModel.tempGoal.unitObject == null) 0L
                    else goalDetailsViewModel.tempGoal.unitObject?.objectId!!

                // Both dates are read from the pickers whatever the flags say; saveGoal decides
                // whether the target date is kept.
                val achieveDate = toDate(
                    binding.dpTargetDate.year,
                    binding.dpTargetDate.month,
                    binding.dpTargetDate.dayOfMonth
                )
                val startingDate = toDate(
                    binding.dpStartingDate.year,
                    binding.dpStartingDate.month,
                    binding.dpStartingDate.dayOfMonth
                )
                // Numeric values are formatted with decimal(); an empty or non-numeric field is
                // passed on as an empty string.
                val targetValue =
                    if (binding.targetValueEt.text.toString().isNotEmpty()) {
                        binding.targetValueEt.text.toString().toDoubleOrNull()?.decimal() ?: ""
                    } else
                        ""
                val startingValue =
                    if (binding.etStartingValue.text.toString().isNotEmpty()) {
                        binding.etStartingValue.text.toString().toDoubleOrNull()?.decimal() ?: ""
                    } else
                        ""
                // Only an exactly empty name is refused with a toast, and nothing is saved; a name
                // of spaces passes.
                if (binding.etName.text.toString() != "") {
                    // Applies to a new goal (objectId 0) that is not a temporary SMART goal and
                    // has no target date picked. Yes expands the target date section for picking
                    // and saves nothing yet; No saves without a target date.
                    if (!isTargetDateSelected && goalDetailsViewModel.currentGoal?.objectId == 0L && goalDetailsViewModel.currentGoal?.isTempSmart == false) {
                        showDialog(
                            requireContext(),
                            getString(R.string.target_date),
                            getString(R.string.messege_empty_goal_target_date),
                            getString(R.string.yes),
                            getString(R.string.no),
                            positiveCallback = {
                                binding.containerTargetDate.root = binding.rootContainer
                                binding.containerTargetDate.collapseWithTransition(true)
                            },
                            negativeCallback = {
                                saveGoal(targetValue, startingValue, unitId, achieveDate, startingDate, item)
                            })
                    } else {
                        // In the SET_GOAL state the completion event is sent before saving.
                        if (goalDetailsViewModel.state == GoalDetailState.SET_GOAL) {
                            val json = JSONObject()
                            json.put("name", binding.etName.text.toString())
                            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.SetGoalDone)
                        }
                        saveGoal(targetValue, startingValue, unitId, achieveDate, startingDate, item)
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.please_enter_name),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // Every branch, including unknown item ids, reports the item as handled.
                true
            }
            else -> true
        }
    }

    private fun saveGoal(
        targetValue: String,
        startingValue: String,
        unitId: Long,
        achieveDate: Date?,
        startingDate: Date,
        item: MenuItem
    ) {
        // The target date becomes null when no date was picked or when it equals the starting
        // date. For example, after the unset button both pickers hold the same date, so null is
        // stored.
        goalDetailsViewModel.save(
            binding.etName.text.toString(),
            binding.etNote.text.toString(),
            targetValue,
            startingValue,
            unitId,
            if (achieveDate == startingDate || !isTargetDateSelected) null else achieveDate,
            startingDate,
            binding.etImportance.text.toString(),
            binding.etGain.text.toString(),
            binding.etPrice.text.toString(),
            binding.etRisk.text.toString(),
            binding.etObstacle.text.toString(),
            binding.etHoldingBack.text.toString(),
            binding.etDoDifferently.text.toString(),
            editCategoryViewModel.currentGoalTypeId,
            colorsViewModel.selectedColorToSave()
        )

        // Next copies the form into tempGoal and moves on: DUPLICATE_GOAL_FULL goes straight to
        // milestones, other states to continueGoalSetup. Done just pops back.
        if (item.itemId == R.id.next) {
            saveTempData()
            when (goalDetailsViewModel.state) {
                GoalDetailState.DUPLICATE_GOAL_FULL -> navigateToMilestonesPage()
                else -> continueGoalSetup()
            }
        } else
            navController?.popBackStack()
    }

    private fun navigateToMilestonesPage() {
        val bundle = Bundle()
        // The milestones screen receives the goal's id, or 0 when there is no current goal.
        bundle.putLong("parentGoalId", goalDetailsViewModel.currentGoal?.objectId ?: 0L)
        navigateToFragment(
            R.id.goalDetailsFragment,
            R.id.action_goalDetailsFragment_to_milestonesFragment,
            bundle
        )
    }

    private fun continueGoalSetup() {
        // A temporary SMART goal is marked SMART and its plan is generated without asking. For a
        // goal of type "other", the GPT offer appears only when the plan is not Free, plan
        // generations remain, and the flavor is not ProductivityWizard. A null account also passes
        // the plan test. Every other case goes to milestones.
        if (goalDetailsViewModel.currentGoal?.isTempSmart == true) {
            goalDetailsViewModel.currentGoal?.isSMART = (true)
            generateGoalPlan()
        } else {
            val goalTypeStrId = goalDetailsViewModel.currentGoal?.goalType?.strId
            if (goalTypeStrId == "other") {
                val remainingCount = gptViewModel.numberOfRemainingGoalPlans()
                when {
                    Account.currentAccount()?.plan != Account.Plan.Free && remainingCount > 0 && ApplicationUtil.getFlavor() != "ProductivityWizard" ->
                        openGPTDialog(
                            getString(R.string.action_plan),
                            getString(R.string.would_you_like_to_use_chatgpt_to_create_a_detailed_action_plan_for_this_goal),
                            callbackPositive = {
                                generateGoalPlan()
                            },
                            callbackNegative = {
                                navigateToMilestonesPage()
                            }
                        )
                    else -> navigateToMilestonesPage()
                }
            } else
                navigateToMilestonesPage()
        }
    }

    /**
     * Generate Action plan and related objects
     */
    private fun generateGoalPlan() {
        // currentGoal must be non-null here. The analytics event and the loading dialog come
        // before the request, so the dialog is on screen while the plan is generated; the data
        // handler in setupGPTHandlers dismisses it.
        val properties = JSONObject()
        properties.put("name", goalDetailsViewModel.currentGoal!!.name)
        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.GPTActionPlan, properties)

        loadingDialogFragment.setTitle(getString(R.string.creating_an_action_plan))
        loadingDialogFragment.setSubTitle(getString(R.string.please_wait_this_would_take_a_minute))
        loadingDialogFragment.show(requireActivity().supportFragmentManager, "LoadingDialogFragment")
        gptViewModel.generateGoalPlanForGoal(goalDetailsViewModel.currentGoal!!)
    }

    /**
     * GPT handle status and response
     */
    private fun setupGPTHandlers() {
        // For the ProductivityWizard flavor, neither callback is registered.
        if (ApplicationUtil.getFlavor() == "ProductivityWizard") return
        // Failure, Empty and Error each show their own toast; any other state is ignored here.
        gptViewModel.setOnGPTState { gptResponse ->
            when (gptResponse) {
                GPTResponse.Failure ->
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.error_message_network_unavailable),
                        Toast.LENGTH_LONG
                    ).show()
                GPTResponse.Empty ->
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.your_goal_is_not_descriptive_enough),
                        Toast.LENGTH_LONG
                    ).show()
                GPTResponse.Error ->
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.something_went_wrong),
                        Toast.LENGTH_LONG
                    ).show()
                else -> {}
            }
        }
        // A non-empty result is saved through the view model, the loading dialog is closed, and
        // the plan screen opens with the goal id and hasGPTPlan set. A null or empty result only
        // closes the dialog.
        gptViewModel.setOnGPTDataActionPlanGPTResponse { smartObjects ->
            if (smartObjects != null && smartObjects.isNotEmpty()) {
                goalDetailsViewModel.saveSmartGoalRelatedObjects(smartObjects)
                // dismissAllowingStateLoss keeps the dismissal from throwing if the fragment state
                // has already been saved when the response arrives.
                loadingDialogFragment.dismissAllowingStateLoss()

                val bundle = Bundle()
                bundle.putLong("goalObjectID", goalDetailsViewModel.currentGoal!!.objectId)
                bundle.putBoolean("hasGPTPlan", true)
                navigateToFragment(
                    R.id.goalDetailsFragment,
                    R.id.action_goalDetailsFragment_to_goalPlanFragment,
                    bundle
                )
            } else {
                loadingDialogFragment.dismissAllowingStateLoss()
            }

        }
    }

    private fun initTargetDateSection(goal: Goal) {
        binding.containerTargetDate.root = binding.rootContainer
        binding.containerTargetDate.setOnHeaderClickListener {
            binding.containerTargetDate.collapseWithTransition(true)
        }

        // A loaded achieve date counts as selected, so saving keeps it even if the picker is never
        // touched.
        val calendar = goal.achieveDate.toCalendar()
        if (goal.achieveDate != null) isTargetDateSelected = true

        // The listener runs on user changes, marking the date selected and showing it in the
        // header.
        binding.dpTargetDate.init(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        ) { _, year, monthOfYear, dayOfMonth ->
            isTargetDateSelected = true
            binding.containerTargetDate.setHeaderLabel2Text(
                goalDetailsViewModel.getDateFormat(
                    year,
                    monthOfYear,
                    dayOfMonth
                )
            )
        }

        // Unsetting moves the target picker to the starting picker's date and clears the header.
        // Both the cleared flag and the equal dates make saveGoal store no target date.
        binding.btnUnsetTargetDate.setOnClickListener {
            isTargetDateSelected = false
            binding.dpTargetDate.updateDate(
                binding.dpStartingDate.year,
                binding.dpStartingDate.month,
                binding.dpStartingDate.dayOfMonth
            )
            binding.containerTargetDate.setHeaderLabel2Text(null)
        }

        // The header shows the formatted date only when the goal has one.
        binding.containerTargetDate.setHeaderLabel2Text(
            if (goal.achieveDate != null)
                goalDetailsViewModel.getDateFormat(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
            else null
        )
    }

    private fun initStartingDateSection(goal: Goal) {
        binding.containerStartingDate.root = binding.rootContainer
        binding.containerStartingDate.setOnHeaderClickListener {
            binding.containerStartingDate.collapseWithTransition(true)
        }

        // Unlike the target section, a loaded starting date does not set the flag; saveTempData
        // falls back to tempGoal's starting date instead.
        val calendar = goal.startingDate.toCalendar()
        binding.dpStartingDate.init(
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH]
        ) { _, year, monthOfYear, dayOfMonth ->
            isStartingDateSelected = true
            binding.containerStartingDate.setHeaderLabel2Text(
                goalDetailsViewModel.getDateFormat(
                    year,
                    monthOfYear,
                    dayOfMonth
                )
            )
        }
        binding.containerStartingDate.setHeaderLabel2Text(
            if (goal.startingDate != null)
                goalDetailsViewModel.getDateFormat(
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
            else null
        )
    }

    private fun openGPTDialog(
        title: String,
        message: String,
        callbackPositive: () -> Unit,
        callbackNegative: () -> Unit
    ) {
        // The custom alert style is applied through a ContextThemeWrapper; Yes generates the plan
        // and No goes to milestones.
        val builder = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
        builder.setTitle(title)
        builder.setMessage(message)
            .setPositiveButton(getString(R.string.yes_ask_chatgpt)) { _, _ ->
                callbackPositive.invoke()
            }
            .setNegativeButton(getString(R.string.no_i_ll_create_it_myself)) { _, _ ->
                callbackNegative.invoke()
            }

        builder.create().show()
    }

    private fun openDialog(appName: String, message: String) {
        // The same trigger message and screen name go both into the analytics event and, as a
        // bundle, to the upgrade page opened from OK.
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName,
        )

        val json = JSONObject()
        json.put("layout", "Upgrade Account Popup")
        json.put("triggered_by", bundle.getString("triggered_by"))
        json.put("previous_screen", bundle.getString("previous_screen"))
        // The event name and its three properties are sent through the Singular SDK before the
        // dialog appears.
        Singular.eventJSON("subscription_impression", json)

        val builder = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
        builder.setTitle(appName)
        builder.setMessage(message)
            .setPositiveButton(this.getText(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.goalDetailsFragment,
                    R.id.action_goalDetailsFragment_to_accountStatusFragment,
                    R.id.action_goalDetailsFragment_to_accountStatusNewFragment,
                    bundle
                )

            }
        builder.create().show()
    }

    override fun onDestroyView() {
        // The coach-mark page is removed and the binding cleared before the superclass tears down
        // the view, so no later code touches stale views.
        CoachMarkController.removePage(Page.PageNames.GoalDetailsFragment)
        _binding = null
        super.onDestroyView()
    }
}
