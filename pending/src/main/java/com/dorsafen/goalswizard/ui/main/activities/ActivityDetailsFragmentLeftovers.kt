// Members of ActivityDetailsFragment from its pieces .2-.13 that do not fit this source version: the forwarders call
// init*/setup*Lambda functions no class has, and the listener twins below use names no class has (ActivityDetails,
// containerDetails, ActivityDetailsFragmentDirections, DateUtils, EndWizardFragment). Nothing in the fragment uses them;
// the fragment's own onRecurringTypeClick function, onToDoTypeClick and onDayPartClick listeners do this work.
// They wait here as text, outside the build (lines taken out of ActivityDetailsFragment.kt as they were).

    private val onRecurringTypeClick = OnClickListener { v: View? ->
        var details: ActivityDetails? = null
        // The when picks the recurring mode from the clicked view's id, and v!! throws if the
        // listener is called with a null view. Each matched branch does two things: it switches
        // recurringSelectorViewModel to a mode and chooses the ActivityDetails entry to show. Any
        // id not listed leaves details null, so nothing else happens.
        when (v!!.id) {
            // The daily, weekly, monthly, periodic and yearly buttons map one to one: each calls
            // its own setter and picks its own details entry.
            R.id.rb_daily -> {
                recurringSelectorViewModel.setDaily()
                details = ActivityDetails.RecurringDailyFragment
            }
            R.id.rb_weekly -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringWeeklyFragment
            }
            R.id.rb_monthly -> {
                recurringSelectorViewModel.setMonthly()
                details = ActivityDetails.RecurringMonthlyFragment
            }
            R.id.rb_periodic -> {
                recurringSelectorViewModel.setPeriodic()
                details = ActivityDetails.RecurringPeriodicFragment
            }
            R.id.rb_specific_days -> {
                // If neither of the two specific-days sub-options is checked, the every-week
                // option is checked so that one sub-option is always selected. Example: both
                // unchecked, so rbSpecificEveryWeek becomes checked. If either is already checked,
                // the current choice stays.
                if (!binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryMonth.isChecked && !binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked) {
                    binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked =
                        true
                }
                // Specific days has no mode of its own in the selector; it uses the weekly mode.
                // Its two sub-options below do the same.
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            // Switching between the two sub-options keeps the weekly mode and the specific-days
            // details entry, so the container shown does not change.
            R.id.rb_specific_every_week -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            R.id.rb_specific_specific_week -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            R.id.rb_yearly -> {
                recurringSelectorViewModel.setYearly()
                details = ActivityDetails.RecurringYearlyFragment
            }
        }
        // This runs only when a branch matched. containerDetails!! throws if the LiveData holds no
        // value yet. The current periodicStartDate and everyWeekDays are passed back unchanged, so
        // only the details entry changes.
        if (details != null) {
            val containerDetails = activityDetailsViewModel.containerDetails.value
            activityDetailsViewModel.updateInfoContainers(
                details,
                containerDetails!!.periodicStartDate,
                containerDetails.everyWeekDays
            )
        }
    }

    // Forwarding functions for the section callbacks, which hand each event on to its init or setup function.
    fun forwardInitRecurringWeeklyRepetitionSectionLambda35(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        // Like every forward* function below, this passes its arguments unchanged and in the same
        // order to the function of the same name without the prefix. The ones declared Unit return
        // nothing of their own.
        initRecurringWeeklyRepetitionSectionLambda35(fragment, sequence) }

    fun forwardInitGoogleCalendarSectionLambda210(fragment: ActivityDetailsFragment, view: View) {
        initGoogleCalendarSectionLambda210(fragment, view) }

    /**
     * Argument order follows the callee, not the common pattern: the binding comes before the
     * fragment here. Swapping them will not compile because the types differ.
     */
    fun forwardInitSpecificTimeOccurrencesSectionLambda132Lambda131(binding: SelectTimePickerContainerBinding,
            fragment: ActivityDetailsFragment, layout: ConstraintLayout, s: String?, date: Date?) {
        initSpecificTimeOccurrencesSectionLambda132Lambda131(binding, fragment, layout, s, date) }

    fun forwardInitEndDateSectionLambda172(fragment: ActivityDetailsFragment, date: Date?): Unit {
        initEndDateSectionLambda172(fragment, date) }

    fun forwardInitRepetitionLambda12(fragment: ActivityDetailsFragment, view: View): Unit {
        initRepetitionLambda12(fragment, view) }

    /**
     * picker, oldVal and newVal match the shape of NumberPicker's value-change callback and are
     * passed on as received, with no range check.
     */
    fun forwardInitReminderSectionLambda207(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initReminderSectionLambda207(fragment, picker, oldVal, newVal) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda72(fragment: ActivityDetailsFragment,
            integer: Int?): Unit {
        initRecurringSpecificDaysRepetitionSectionLambda72(fragment, integer) }

    /**
     * year, month and dayOfMonth match CalendarView's date-change callback, where month counts
     * from 0 for January. The value is passed on without adjustment, so March arrives as 2.
     */
    fun forwardInitEndDateSectionLambda170(fragment: ActivityDetailsFragment, view: CalendarView,
            year: Int, month: Int, dayOfMonth: Int) {
        initEndDateSectionLambda170(fragment, view, year, month, dayOfMonth) }

    fun forwardInitOccurrenceRepetitionDurationLambda138(fragment: ActivityDetailsFragment, view: View) {
        initOccurrenceRepetitionDurationLambda138(fragment, view) }

    fun forwardInitRepetitionIntervalSectionLambda106(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initRepetitionIntervalSectionLambda106(fragment, integer) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda61(fragment: ActivityDetailsFragment,
            picker: NumberPicker, oldVal: Int, newVal: Int) {
        initRecurringSpecificDaysRepetitionSectionLambda61(fragment, picker, oldVal, newVal) }

    fun forwardInitReminderSectionLambda202(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initReminderSectionLambda202(fragment, picker, oldVal, newVal) }

    fun forwardInitRepetitionIntervalSectionLambda104(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initRepetitionIntervalSectionLambda104(fragment, picker, oldVal, newVal) }

    fun forwardInitTagSectionLambda179(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initTagSectionLambda179(fragment, list) }

    fun forwardInitDayPartSectionLambda121(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initDayPartSectionLambda121(fragment, list) }

    fun forwardInitRecurringDailyRepetitionSectionLambda24(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initRecurringDailyRepetitionSectionLambda24(fragment, list) }

    fun forwardSetupAdvancedTimeSectionLambda126(fragment: ActivityDetailsFragment, view: View) {
        setupAdvancedTimeSectionLambda126(fragment, view) }

    fun forwardOnCreateLambda1(fragment: ActivityDetailsFragment, task: Task?): Unit {
        onCreateLambda1(fragment, task) }

    fun forwardInitReminderSectionLambda196(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initReminderSectionLambda196(fragment, b) }

    fun forwardInitGoogleCalendarSectionLambda211(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initGoogleCalendarSectionLambda211(fragment, b) }

    fun forwardInitModelCountObserversLambda4(fragment: ActivityDetailsFragment, map: Map<*, *>?): Unit {
        initModelCountObserversLambda4(fragment, map) }

    /**
     * bundle is an extra leading argument. dialog and which follow the DialogInterface
     * click-callback shape, where which is the index or constant of the pressed button.
     */
    fun forwardOpenDialogLambda221(fragment: ActivityDetailsFragment, bundle: Bundle?,
            dialog: DialogInterface, which: Int) {
        openDialogLambda221(fragment, bundle, dialog, which) }

    fun forwardInitRecurringDailyRepetitionSectionLambda27(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initRecurringDailyRepetitionSectionLambda27(fragment, integer) }

    fun forwardInitStartDateSectionLambda167(fragment: ActivityDetailsFragment, date: Date?): Unit {
        initStartDateSectionLambda167(fragment, date) }

    fun forwardSetupAdvancedTimeSectionLambda125(fragment: ActivityDetailsFragment, view: View) {
        setupAdvancedTimeSectionLambda125(fragment, view) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda62(fragment: ActivityDetailsFragment,
            integer: Int?): Unit {
        initRecurringSpecificDaysRepetitionSectionLambda62(fragment, integer) }

    fun forwardInitToDoSectionLambda14(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initToDoSectionLambda14(fragment, sequence) }

    fun forwardInitTagSectionLambda174(fragment: ActivityDetailsFragment, view: View) {
        initTagSectionLambda174(fragment, view) }

    fun forwardInitDurationSectionLambda159(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initDurationSectionLambda159(fragment, b) }

    fun forwardInitTargetLambda7(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initTargetLambda7(fragment, b) }

    fun forwardInitStartDateSectionLambda168(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initStartDateSectionLambda168(fragment, sequence) }

    fun forwardInitHighPrioritySectionLambda187(fragment: ActivityDetailsFragment, view: View): Unit {
        initHighPrioritySectionLambda187(fragment, view) }

    fun forwardOnRecurringTypeClickLambda21(fragment: ActivityDetailsFragment, view: View) {
        onRecurringTypeClickLambda21(fragment, view) }

    fun forwardInitTargetLambda10(fragment: ActivityDetailsFragment, view: View) {
        initTargetLambda10(fragment, view) }

    fun forwardOnDayPartClickLambda124(fragment: ActivityDetailsFragment, view: View) {
        onDayPartClickLambda124(fragment, view) }

    fun forwardInitRecurringWeeklyRepetitionSectionLambda37(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initRecurringWeeklyRepetitionSectionLambda37(fragment, picker, oldVal, newVal) }

    fun forwardInitReminderSectionLambda204(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initReminderSectionLambda204(fragment, integer) }

    fun forwardInitDurationSectionLambda152(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initDurationSectionLambda152(fragment, picker, oldVal, newVal) }

    fun forwardInitRecurringPeriodicRepetitionSectionLambda76(fragment: ActivityDetailsFragment,
            sequence: CharSequence?): Unit {
        initRecurringPeriodicRepetitionSectionLambda76(fragment, sequence) }

    fun forwardInitTimeSectionLambda117(fragment: ActivityDetailsFragment, date: Date?): Unit {
        initTimeSectionLambda117(fragment, date) }

    fun forwardInitRecurringDailyRepetitionSectionLambda26(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initRecurringDailyRepetitionSectionLambda26(fragment, picker, oldVal, newVal) }

    fun forwardInitRecurringYearlyRepetitionSectionLambda99(fragment: ActivityDetailsFragment,
            picker: NumberPicker, oldVal: Int, newVal: Int) {
        initRecurringYearlyRepetitionSectionLambda99(fragment, picker, oldVal, newVal) }

    fun forwardInitFrequencySectionLambda108(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initFrequencySectionLambda108(fragment, sequence) }

    fun forwardInitEndDateSectionLambda173(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initEndDateSectionLambda173(fragment, sequence) }

    fun forwardInitRecurringDailyRepetitionSectionLambda31(fragment: ActivityDetailsFragment,
            sequence: CharSequence?): Unit {
        initRecurringDailyRepetitionSectionLambda31(fragment, sequence) }

    /**
     * Unlike the Unit forwarders, this one returns the callee's String for the given Int, so a
     * caller can use it to label values.
     */
    fun forwardInitRecurringYearlyRepetitionSectionLambda97(i: Int): String {
        return initRecurringYearlyRepetitionSectionLambda97(i) }

    fun forwardInitTargetLambda9(fragment: ActivityDetailsFragment, view: View) {
        initTargetLambda9(fragment, view) }

    fun forwardInitOccurrenceRepetitionDurationLambda141(fragment: ActivityDetailsFragment, s: String?): Unit {
        initOccurrenceRepetitionDurationLambda141(fragment, s) }

    fun forwardInitFrequencySectionLambda112(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initFrequencySectionLambda112(fragment, sequence) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda56(fragment: ActivityDetailsFragment, view: View) {
        initRecurringSpecificDaysRepetitionSectionLambda56(fragment, view) }

    fun forwardInitOccurrenceRepetitionDurationLambda145(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initOccurrenceRepetitionDurationLambda145(fragment, integer) }

    fun forwardInitOccurrenceRepetitionDurationLambda143(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initOccurrenceRepetitionDurationLambda143(fragment, picker, oldVal, newVal) }

    fun forwardInitRecurringMonthlyRepetitionSectionLambda42(fragment: ActivityDetailsFragment, view: View) {
        initRecurringMonthlyRepetitionSectionLambda42(fragment, view) }

    fun forwardInitRecurringMonthlyRepetitionSectionLambda51(fragment: ActivityDetailsFragment,
            sequence: CharSequence?): Unit {
        initRecurringMonthlyRepetitionSectionLambda51(fragment, sequence) }

    fun forwardInitDurationSectionLambda155(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initDurationSectionLambda155(fragment, picker, oldVal, newVal) }

    fun forwardInitLinkedGoalSectionLambda185(fragment: ActivityDetailsFragment, goal: Goal?): Unit {
        initLinkedGoalSectionLambda185(fragment, goal) }

    fun forwardInitDurationSectionLambda157(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initDurationSectionLambda157(fragment, integer) }

    /**
     * button and z match the shape of CompoundButton's checked-change callback, and z is passed on
     * as received.
     */
    fun forwardInitDurationSectionLambda160(fragment: ActivityDetailsFragment, button: CompoundButton,
            z: Boolean) {
        initDurationSectionLambda160(fragment, button, z) }

    fun forwardInitTimeSectionLambda115(fragment: ActivityDetailsFragment, s: String?, date: Date?) {
        initTimeSectionLambda115(fragment, s, date) }

    /**
     * Here the layout comes first and the fragment second, matching the callee's parameter order.
     */
    fun forwardInitSpecificTimeOccurrencesSectionLambda132Lambda129(layout: ConstraintLayout,
            fragment: ActivityDetailsFragment, view: View) {
        initSpecificTimeOccurrencesSectionLambda132Lambda129(layout, fragment, view) }

    /**
     * The Boolean z comes before the fragment and the view, following the callee's order.
     */
    fun forwardInitSubTasksLambda6(z: Boolean, fragment: ActivityDetailsFragment, view: View) {
        initSubTasksLambda6(z, fragment, view) }

    fun forwardInitRecurringYearlyRepetitionSectionLambda95(fragment: ActivityDetailsFragment,
            integer: Int?): Unit { initRecurringYearlyRepetitionSectionLambda95(fragment, integer) }

    fun forwardInitEndDateSectionLambda169(fragment: ActivityDetailsFragment, view: View): Unit {
        initEndDateSectionLambda169(fragment, view) }

    fun forwardInitTimeSectionLambda113(fragment: ActivityDetailsFragment, view: View): Unit {
        initTimeSectionLambda113(fragment, view) }

    /**
     * This returns the callee's String for i, with no fragment argument.
     */
    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda64(i: Int): String {
        return initRecurringSpecificDaysRepetitionSectionLambda64(i) }

    fun forwardInitStartDateSectionLambda161(fragment: ActivityDetailsFragment, view: View): Unit {
        initStartDateSectionLambda161(fragment, view) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda71(fragment: ActivityDetailsFragment,
            picker: NumberPicker, oldVal: Int, newVal: Int) {
        initRecurringSpecificDaysRepetitionSectionLambda71(fragment, picker, oldVal, newVal) }

    fun forwardInitStartDateSectionLambda165(fragment: ActivityDetailsFragment, view: CalendarView,
            year: Int, month: Int, dayOfMonth: Int) {
        initStartDateSectionLambda165(fragment, view, year, month, dayOfMonth) }

    fun forwardInitDurationSectionLambda150(fragment: ActivityDetailsFragment, s: String?): Unit {
        initDurationSectionLambda150(fragment, s) }

    fun forwardInitRecurringDailyRepetitionSectionLambda29(fragment: ActivityDetailsFragment, view: View) {
        initRecurringDailyRepetitionSectionLambda29(fragment, view) }

    fun forwardInitRecurringYearlyRepetitionSectionLambda79(fragment: ActivityDetailsFragment,
            list: List<*>?): Unit { initRecurringYearlyRepetitionSectionLambda79(fragment, list) }

    /**
     * Like the other String forwarders, this returns the callee's result, but it also takes the
     * fragment ahead of the index.
     */
    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda59(fragment: ActivityDetailsFragment,
            i: Int): String { return initRecurringSpecificDaysRepetitionSectionLambda59(fragment, i) }

    fun forwardInitFrequencySectionLambda111(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initFrequencySectionLambda111(fragment, integer) }

    fun forwardInitColorPickerSectionLambda190(fragment: ActivityDetailsFragment, view: View):
            Unit { initColorPickerSectionLambda190(fragment, view) }

    /**
     * month is zero-based as CalendarView delivers it and is forwarded unchanged, like the other
     * date forwarders.
     */
    fun forwardInitToDoSectionLambda17(fragment: ActivityDetailsFragment, view: CalendarView,
            year: Int, month: Int, dayOfMonth: Int) {
        initToDoSectionLambda17(fragment, view, year, month, dayOfMonth) }

    fun forwardInitRecurringYearlyRepetitionSectionLambda100(fragment: ActivityDetailsFragment,
            integer: Int?): Unit { initRecurringYearlyRepetitionSectionLambda100(fragment, integer) }

    /**
     * The function throws the given throwable as it is. Its return type Nothing lets a call stand
     * wherever any type is expected, and the compiler treats code after the call as unreachable.
     */
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        throw throwable }
	
	/**
	 * On a recurring activity, a click toggles the clicked day part and rebuilds the whole
	 * selection from the selected flags of the three views. Example: morning and evening are
	 * selected and afternoon is clicked, so all three end up selected and visible, and all three
	 * constants are posted.
	 */
	private inner class DayPartClickListener : View.OnClickListener {
		override fun onClick(dayPartView: View) {
			if (activityDetailsViewModel.isRecurring) {
				// The set is built fresh on each click, so the posted list reflects only the
				// current selected flags. Because it is a HashSet, the list order is not fixed.
				val dayPartSetData = hashSetOf<String>()
				binding.apply {
					// The checked state of all three is cleared on every click. Selection is
					// tracked through isSelected instead, and defineTimeForDayTextView is hidden.
					weekdaysMorningCk.isChecked = false
					weekdaysAfternoonCk.isChecked = false
					weekdaysEveningCk.isChecked = false
					defineTimeForDayTextView.isVisible = false
				}
				// The toggle must happen before the flags are read below so that the clicked
				// view's new state is counted.
				dayPartView.isSelected = !dayPartView.isSelected
				binding.apply {
					// Each view that is selected is added to the set and shown. Each one that is
					// not selected is left out and set to GONE.
					if (weekdaysMorningCk.isSelected) {
						dayPartSetData.add(DayTime.MORNING)
						weekdaysMorningCk.visibility = View.VISIBLE
					} else if (!weekdaysMorningCk.isSelected) {
						dayPartSetData.remove(DayTime.MORNING)
						weekdaysMorningCk.visibility = View.GONE
					}
					if (weekdaysAfternoonCk.isSelected) {
						dayPartSetData.add(DayTime.AFTERNOON)
						weekdaysAfternoonCk.visibility = View.VISIBLE
					} else if (!weekdaysAfternoonCk.isSelected) {
						dayPartSetData.remove(DayTime.AFTERNOON)
						weekdaysAfternoonCk.visibility = View.GONE
					}
					if (weekdaysEveningCk.isSelected) {
						dayPartSetData.add(DayTime.EVENING)
						weekdaysEveningCk.visibility = View.VISIBLE
					} else if (!weekdaysEveningCk.isSelected) {
						dayPartSetData.remove(DayTime.EVENING)
						weekdaysEveningCk.visibility = View.GONE
					}
				}
				// postValue hands the list to the main thread later. If several posts happen
				// before delivery, observers receive only the last one.
				activityDetailsViewModel.dayPartsLiveData.postValue(dayPartSetData.toList())
				hideKeyboard()
			} else {
				// For a non-recurring activity, no selection or view changes. The view model is
				// only asked to show a confirmation built from this string resource.
				activityDetailsViewModel.confirmation(getString(R.string.confirmation_set_activity, ApplicationUtil.ActivityWizard))
			}
		}
	}
	
	private inner class ToDoTypeClickListener : View.OnClickListener {
		override fun onClick(view: View) {
			// date starts as an empty string, and the calendar branch below passes that empty
			// string as the action's date.
			var date: String? = ""
			// A calendar-event view opens assign-to-calendar if the user is authorized and
			// connect-calendar otherwise. The return skips every date update below.
			if (activityDetailsViewModel.isCalendarEvent(view.id)) {
				if (PrefManager.isGoogleAuthorized) {
					val action = ActivityDetailsFragmentDirections.actionRoutineDetailsToAssignToCalendar()
					action.date = date
					safeNavigate(action)
				} else {
					safeNavigate(ActivityDetailsFragmentDirections.actionRoutineDetailsToConnectCalendar())
				}
				return
			}
			// For non-recurring activities only, dateLiveData is set directly through value, so
			// the click must arrive on the main thread. An id not listed leaves date empty and
			// writes that empty string.
			if (!activityDetailsViewModel.isRecurring) {
				when (view.id) {
					R.id.no_time_layout -> {
						date = ""
					}
					R.id.today_layout -> {
						date = getDate(System.currentTimeMillis())
					}
					R.id.tomorrow_activity_layout -> {
						// Tomorrow is the current moment plus one day on the default Calendar,
						// then formatted by getDate.
						date = getDate(DateUtils.addDays(Calendar.getInstance(), 1).timeInMillis)
					}
					R.id.end_wizard_layout -> {
						// If the arguments lack DATE_ARGS, the whole click returns here, before
						// either LiveData is touched.
						date = arguments?.getString(EndWizardFragment.DATE_ARGS) ?: return
					}
				}
				activityDetailsViewModel.dateLiveData.value = date
			}
			when (view.id) {
				R.id.no_time_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue("")
				}
				R.id.today_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue(getDate(System.currentTimeMillis()))
				}
				R.id.tomorrow_activity_layout -> {
					toDoSelectorViewModel.dateLiveData.postValue(getDate(DateUtils.addDays(Calendar.getInstance(), 1).timeInMillis))
				}
				R.id.end_wizard_layout -> {
				}
			}
		}
	}
	
	/**
	 * The listener handles the calendar-event views and the date choices of a recurring activity.
	 * For four ids it then clears the type cache.
	 */
	private inner class RecurringTypeClickListener : View.OnClickListener {
		override fun onClick(view: View) {
			if (activityDetailsViewModel.isCalendarEvent(view.id)) {
				if (PrefManager.isGoogleAuthorized) {
					val action = ActivityDetailsFragmentDirections.actionRoutineDetailsToAssignToCalendar()
					// Here the action carries the date currently held in dateLiveData, or an empty
					// string if it has none.
					action.date = activityDetailsViewModel.dateLiveData.value ?: ""
					safeNavigate(action)
				} else {
					safeNavigate(ActivityDetailsFragmentDirections.actionRoutineDetailsToConnectCalendar())
				}
				return
			}
			// The when acts as a flag: its branches change dates and yield true for the four ids
			// after which setTypeCash(null) must run. Any other id changes nothing.
			if (when (view.id) {
					R.id.today_routine_layout -> {
						// The previous date is cached through getDate before it is overwritten
						// with today. If dateLiveData was null, null is cached.
						activityDetailsViewModel.setDateCashedOnEdit(activityDetailsViewModel.dateLiveData.value?.let { getDate(it) })
						activityDetailsViewModel.dateLiveData.value = getDate(System.currentTimeMillis())
						true
					}
					R.id.next_routine_layout -> {
						// Next is exactly seven days from now. Unlike today, the previous date is
						// not cached before it is replaced. Example: a click at noon on a Monday
						// sets noon on the following Monday, formatted by getDate.
						activityDetailsViewModel.dateLiveData.value = getDate(DateUtils.addDays(Calendar.getInstance(), 7).timeInMillis)
						true
					}
					R.id.select_Date_routine_layout -> {
						// This caches the current date but leaves dateLiveData unchanged.
						activityDetailsViewModel.setDateCashedOnEdit(activityDetailsViewModel.dateLiveData.value?.let {
							getDate(
								it
							)
						}); true
					}
					else -> {
						// morning_layout changes no date; it only clears the type cache.
						view.id == R.id.morning_layout
					}
				}) {
				// This runs for today, next, select-date and morning, and clears the cached type
				// after any date change made above.
				activityDetailsViewModel.setTypeCash(null)
			}
		}
	}
