/*
 * Shows the app settings screen: toggle switches are kept in step with AppSettingsViewModel
 * LiveData, the PIN switch is read from PrefManager, and a language picker saves a locale and
 * restarts the app. onCreate initializes the view model. onViewCreated then wires each section,
 * and the order matters for the PIN switch. Most observers copy a non-null value into a switch and
 * then post null, so each value is applied once. Clicks write the switch state back through the
 * view model. The language dialog converts between positions in language_array and language codes
 * in both directions.
 */
package com.dorsafen.goalswizard.ui.main.more.appsettings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAppSettingsBinding
import com.dorsafen.goalswizard.language.LocaleManager
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.pin.SetPinType
import java.util.Date

class AppSettingsFragment : BaseFragment(true) {
    private var _binding: FragmentAppSettingsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws a
     * NullPointerException.
     */
    private val binding: FragmentAppSettingsBinding get() = _binding!!

    private val appSettingsViewModel by viewModels<AppSettingsViewModel>()

    var date: Date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true)

        // Runs once per fragment instance, before any observer in onViewCreated attaches, and not
        // again when only the view is recreated.
        appSettingsViewModel.initialize()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        setTitle(R.string.app_settings)
        _binding = FragmentAppSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference once the view is gone; later use of binding throws instead of
        // touching a stale view.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initEnablePin sets the PIN switch before updateChangePinSection reads it, so it must run
        // before anything that depends on that switch.
        initEnablePin()
        initNotification()
        initCompletionSound()
        initMotivationBanners()
        initDailyTips()
        initFirstDayOfTheWeek()
        initTooltips()
        initTodayTips()

        binding.languageContainer.setOnClickListener {
            openLangPickerDialog()
        }

        binding.language.text = languageString()
    }

    /**
     * Converts the stored code to a display name by position in language_array: es=1, pt=2, de=3,
     * fr=4. Any other value, including "en" or null, falls back to 0. For example, "de" gives the
     * array's fourth entry.
     */
    private fun languageString(): String {
        var selectedIndex = 0

        val sharedPrefLanguage = PrefManager.language
        when (sharedPrefLanguage) {
            "es" -> selectedIndex = 1
            "pt" -> selectedIndex = 2
            "de" -> selectedIndex = 3
            "fr" -> selectedIndex = 4
        }

        return resources.getStringArray(R.array.language_array)[selectedIndex]
    }

    private fun openLangPickerDialog() {
        // This local is captured by both the adapter's click listener and the OK handler; taps
        // change it, and only OK reads it.
        var selectedIndex = 0

        val sharedPrefLanguage = PrefManager.language
        when (sharedPrefLanguage) {
            "en" -> selectedIndex = 0
            "es" -> selectedIndex = 1
            "pt" -> selectedIndex = 2
            "de" -> selectedIndex = 3
            "fr" -> selectedIndex = 4
        }

        // Inside this method the name binding refers to this dialog builder, shadowing the
        // fragment's view binding.
        val binding = AlertDialog.Builder(requireContext(), R.style.AlertDialogLanguage)

        val items = resources.getStringArray(R.array.language_array)

        val convertView: View =
            LayoutInflater.from(requireContext()).inflate(R.layout.alert_dialog_list, null)

        val settingsDialogListView =
            convertView.findViewById<ListView>(R.id.settings_dialog_list_view)
        // If the list view is missing, the dialog has no rows, selectedIndex keeps the stored
        // language, and OK just dismisses.
        if (settingsDialogListView != null) {
            settingsDialogListView.adapter =
                LanguageDialogAdapter(
                    requireContext(),
                    items,
                    selectedIndex,
                    object : LanguageItemClickListener {
                        // A tap only records the position; nothing is saved until OK is pressed.
                        override fun onItemClick(position: Int) {
                            selectedIndex = position
                        }
                    }
                )
        }

        binding.setView(convertView)

        binding.setTitle(R.string.language)

        binding.setPositiveButton(android.R.string.ok) { dialog, which ->
            val language: String = when (selectedIndex) {
                1 -> {
                    "es"
                }
                2 -> {
                    "pt"
                }
                3 -> {
                    "de"
                }
                4 -> {
                    "fr"
                }
                else -> "en"
            }
            // Changing the language requires restarting the app
            if (language != PrefManager.language) {
                // A second confirmation is needed because applying the language ends the process.
                // OK saves the locale and restarts; Cancel closes both dialogs.
                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                    .setTitle(getString(R.string.refresh_app))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        LocaleManager.setAppLanguage(
                            requireContext(),
                            language
                        )
                        // The language is saved before the restart, so the new process starts with
                        // it.
                        triggerRestart(requireActivity())
                    }

                    .setNegativeButton(
                        android.R.string.cancel
                    ) { refreshDialog, _ ->
                        refreshDialog.dismiss()
                        dialog.dismiss()
                    }
                    .show()
            } else {
                // Choosing the current language changes nothing and does not restart.
                dialog.dismiss()
            }
        }

        binding.setNegativeButton(android.R.string.cancel, null)

        val dialog = binding.create()
        // The dialog buttons exist only after show(); getButton called earlier would return null.
        dialog.show() // ここはshow()を呼び出すのが先
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Only the negative button's text is kept in mixed case.
        negativeButton.isAllCaps = false
    }

    /**
     * Starts MainActivity in a new task, finishes this activity, and then ends the whole process,
     * so no state built under the old locale stays in memory.
     */
    private fun triggerRestart(context: Activity) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        context.finish()
        Runtime.getRuntime().exit(0)
    }

    private fun initNotification() {
        binding.notificationContainer.setOnClickListener {
            this.navigateToFragment(
                R.id.app_settings_fragment,
                R.id.appSettingsFragment_to_notificationSettingsFragment
            )
        }
    }

    private fun initCompletionSound() {
        // A non-null value is copied into the switch, then cleared with null. The null arrives
        // asynchronously and the check skips it, so a redelivered value cannot overwrite the
        // switch later.
        appSettingsViewModel.completionSound.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.appSettingsCompletionSoundSwitch.isChecked = it
                appSettingsViewModel.completionSound.postValue(null)
            }
        }

        // A click listener is used rather than a checked-change listener, so the observer setting
        // isChecked does not write the value back.
        binding.appSettingsCompletionSoundSwitch.setOnClickListener {
            appSettingsViewModel.setCompletionSound(binding.appSettingsCompletionSoundSwitch.isChecked)
        }
    }

    private fun initMotivationBanners() {
        appSettingsViewModel.motivationBanners.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.appSettingsMotivationBannerSwitch.isChecked = it
                appSettingsViewModel.motivationBanners.postValue(null)
            }
        }

        binding.appSettingsMotivationBannerSwitch.setOnClickListener {
            appSettingsViewModel.setMotivationBanners(binding.appSettingsMotivationBannerSwitch.isChecked)
            // Besides going through the view model, the same flag is written straight to
            // PrefManager.
            PrefManager.saveMotivation = binding.appSettingsMotivationBannerSwitch.isChecked
        }
    }

    private fun initDailyTips() {
        appSettingsViewModel.dailyTips.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.appSettingsDailyTipsSwitch.isChecked = it
                appSettingsViewModel.dailyTips.postValue(null)
            }
        }

        binding.appSettingsDailyTipsSwitch.setOnClickListener {
            val isChecked = binding.appSettingsDailyTipsSwitch.isChecked
            if (isChecked) {
                // Turning the switch on goes through setDailyTips; a false result opens the
                // upgrade screen with a bundle naming the trigger and the previous screen. Turning
                // it off saves directly with no check.
                if (!appSettingsViewModel.setDailyTips(isChecked)) {
                    openUpgradeAccountPage(
                        R.id.app_settings_fragment,
                        R.id.appSettingsFragment_to_accountStatusFragment,
                        R.id.appSettingsFragment_to_accountStatusNewFragment,
                        bundleOf("triggered_by" to "Access To Daily Tips",
                            "previous_screen" to screenEventName
                        ),
                    )
                }
            } else {
                appSettingsViewModel.saveDailyTipsChange(isChecked)
            }
        }
    }

    private fun initFirstDayOfTheWeek() {
        binding.firstDayOfTheWeekContainer.setOnClickListener {
            this.navigateToFragment(
                R.id.app_settings_fragment,
                R.id.appSettingsFragment_to_firstDayWeekFragment
            )
        }
    }

    private fun initTooltips() {
        appSettingsViewModel.tooltips.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.appSettingsTooltipsSwitch.isChecked = it
                appSettingsViewModel.tooltips.postValue(null)
            }
        }

        binding.appSettingsTooltipsSwitch.setOnClickListener {
            appSettingsViewModel.setTooltips(binding.appSettingsTooltipsSwitch.isChecked)
        }
    }

    private fun initTodayTips() {
        // The row is visible only for the "SuccessWizard" flavor; the observer and listener below
        // are attached either way.
        binding.todayTipsSwitchContainer.visibility =
            if (ApplicationUtil.getFlavor() == "SuccessWizard") View.VISIBLE else View.GONE

        // Unlike the other switches, the value is not reset to null, so every emission, including
        // a redelivery, sets the switch again.
        appSettingsViewModel.todayTips.observe(viewLifecycleOwner) {
            if (it != null) {
                binding.appSettingsTodayTipsSwitch.isChecked = it
            }
        }

        binding.appSettingsTodayTipsSwitch.setOnClickListener {
            appSettingsViewModel.setTodayTips(binding.appSettingsTodayTipsSwitch.isChecked)
        }
    }

    private fun initEnablePin() {
        val pinCode = PrefManager.pinCode
        // The switch is on when a PIN is stored; a null or empty PIN means off.
        binding.appSettingsSwitch.isChecked = !pinCode.isNullOrEmpty()

        binding.appSettingsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (binding.appSettingsSwitch.isPressed) {
                if (binding.appSettingsSwitch.isChecked) {
                    val bundle = bundleOf("screen_type" to SetPinType.New)
                    this.navigateToFragment(
                        R.id.app_settings_fragment,
                        R.id.appSettingsFragment_to_setPinFragment,
                        bundle
                    )
                } else {
                    val bundle = bundleOf("screen_type" to SetPinType.Disable)
                    this.navigateToFragment(
                        R.id.app_settings_fragment,
                        R.id.appSettingsFragment_to_setPinFragment,
                        bundle
                    )
                }
            } else {
                // Changes made in code are reset to the PIN state read when initEnablePin ran, not
                // to a freshly read value.
                binding.appSettingsSwitch.isChecked = !pinCode.isNullOrEmpty()
            }
        }

        // Called only here, so the Change PIN row shows the switch state from when the view was
        // created.
        updateChangePinSection()
    }

    private fun updateChangePinSection() {
        // When enabled, the row uses the normal text color and opens the PIN screen as Old; when
        // disabled, it turns gray and its click listener is removed.
        if (binding.appSettingsSwitch.isChecked) {
            binding.appSettingsChangePin.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_color
                )
            )
            binding.appSettingsChangePinParent.setOnClickListener {
                val bundle = bundleOf("screen_type" to SetPinType.Old)
                this.navigateToFragment(
                    R.id.app_settings_fragment,
                    R.id.appSettingsFragment_to_setPinFragment,
                    bundle
                )
            }
        } else {
            binding.appSettingsChangePinParent.setOnClickListener(null)
            binding.appSettingsChangePin.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    android.R.color.darker_gray
                )
            )
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.back) {
            // If navController is null, nothing happens.
            navController?.popBackStack()
        }
        // Returns true for every item, so this fragment consumes all menu selections, not only
        // back.
        return true
    }
}
