package com.dorsafen.goalswizard.ui.main.activities

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.CalendarView
import android.widget.CompoundButton
import android.widget.NumberPicker
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Date

// Forwarding functions for the section callbacks, which hand each event on to its init or setup function.
class ActivityDetailsFragment : BaseFragment() {
    companion object

    /**
     * These forwarders use the fragment argument, never this, so a call acts on whichever fragment
     * is passed in. A nullable value, as here, is handed on as is, with no null check.
     */
    fun forwardInitRecurringWeeklyRepetitionSectionLambda35(fragment: ActivityDetailsFragment, sequence: CharSequence?): Unit {
        initRecurringWeeklyRepetitionSectionLambda35(fragment, sequence) }

    fun forwardInitGoogleCalendarSectionLambda210(fragment: ActivityDetailsFragment, view: View) {
        initGoogleCalendarSectionLambda210(fragment, view) }

    /**
     * Arguments are passed in the target's order, binding first, then fragment. The string and the
     * date may each be null and go through unchanged.
     */
    fun forwardInitSpecificTimeOccurrencesSectionLambda132Lambda131(binding: SelectTimePickerContainerBinding,
            fragment: ActivityDetailsFragment, layout: ConstraintLayout, s: String?, date: Date?) {
        initSpecificTimeOccurrencesSectionLambda132Lambda131(binding, fragment, layout, s, date) }

    fun forwardInitEndDateSectionLambda172(fragment: ActivityDetailsFragment, date: Date?): Unit {
        initEndDateSectionLambda172(fragment, date) }

    fun forwardInitRepetitionLambda12(fragment: ActivityDetailsFragment, view: View): Unit {
        initRepetitionLambda12(fragment, view) }

    /**
     * The last three arguments follow NumberPicker.OnValueChangeListener. By the time this runs,
     * picker already holds newVal. Both values lie between the picker's minValue and maxValue, and
     * with wrapping on, a step past maxValue goes back to minValue.
     */
    fun forwardInitReminderSectionLambda207(fragment: ActivityDetailsFragment, picker: NumberPicker,
            oldVal: Int, newVal: Int) {
        initReminderSectionLambda207(fragment, picker, oldVal, newVal) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda72(fragment: ActivityDetailsFragment,
            integer: Int?): Unit {
        initRecurringSpecificDaysRepetitionSectionLambda72(fragment, integer) }

    /**
     * The last three arguments follow CalendarView.OnDateChangeListener, where month runs from 0
     * to 11. A pick of 15 March arrives as year 2024, month 2, dayOfMonth 15. Add 1 before showing
     * or storing it as a calendar month.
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

    /**
     * The list may be null and its element type is unchecked (List<*>). The target receives it as
     * is.
     */
    fun forwardInitTagSectionLambda179(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initTagSectionLambda179(fragment, list) }

    fun forwardInitDayPartSectionLambda121(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initDayPartSectionLambda121(fragment, list) }

    fun forwardInitRecurringDailyRepetitionSectionLambda24(fragment: ActivityDetailsFragment, list: List<*>?): Unit {
        initRecurringDailyRepetitionSectionLambda24(fragment, list) }

    fun forwardSetupAdvancedTimeSectionLambda126(fragment: ActivityDetailsFragment, view: View) {
        setupAdvancedTimeSectionLambda126(fragment, view) }

    /**
     * The task may be null and is passed on unchanged. Null handling is left to the target.
     */
    fun forwardOnCreateLambda1(fragment: ActivityDetailsFragment, task: Task?): Unit {
        onCreateLambda1(fragment, task) }

    fun forwardInitReminderSectionLambda196(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initReminderSectionLambda196(fragment, b) }

    fun forwardInitGoogleCalendarSectionLambda211(fragment: ActivityDetailsFragment, b: Boolean?): Unit {
        initGoogleCalendarSectionLambda211(fragment, b) }

    /**
     * The map may be null and its key and value types are unchecked (Map<*, *>). Both go to the
     * target as they are.
     */
    fun forwardInitModelCountObserversLambda4(fragment: ActivityDetailsFragment, map: Map<*, *>?): Unit {
        initModelCountObserversLambda4(fragment, map) }

    /**
     * The last two arguments follow DialogInterface.OnClickListener. For a button, which is
     * BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3). For a list item it is the
     * item's index from 0. The bundle may be null and is passed on unchanged.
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
     * Maps an Int to display text, the same shape as NumberPicker.Formatter.format. The result is
     * returned unchanged.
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

    /**
     * The goal may be null and is passed on unchanged.
     */
    fun forwardInitLinkedGoalSectionLambda185(fragment: ActivityDetailsFragment, goal: Goal?): Unit {
        initLinkedGoalSectionLambda185(fragment, goal) }

    fun forwardInitDurationSectionLambda157(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initDurationSectionLambda157(fragment, integer) }

    /**
     * The last two arguments follow CompoundButton.OnCheckedChangeListener. z is the new checked
     * state, already applied to button when the call arrives.
     */
    fun forwardInitDurationSectionLambda160(fragment: ActivityDetailsFragment, button: CompoundButton,
            z: Boolean) {
        initDurationSectionLambda160(fragment, button, z) }

    fun forwardInitTimeSectionLambda115(fragment: ActivityDetailsFragment, s: String?, date: Date?) {
        initTimeSectionLambda115(fragment, s, date) }

    /**
     * Here layout comes before fragment. The order copies the target's parameter list, not the
     * usual fragment-first order of this class.
     */
    fun forwardInitSpecificTimeOccurrencesSectionLambda132Lambda129(layout: ConstraintLayout,
            fragment: ActivityDetailsFragment, view: View) {
        initSpecificTimeOccurrencesSectionLambda132Lambda129(layout, fragment, view) }

    /**
     * The flag comes first, ahead of fragment, copying the target's parameter order.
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
     * Int-to-String mapping with the NumberPicker.Formatter shape. Unlike the variant that takes a
     * fragment, it gets no fragment, so it can use only i.
     */
    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda64(i: Int): String {
        return initRecurringSpecificDaysRepetitionSectionLambda64(i) }

    fun forwardInitStartDateSectionLambda161(fragment: ActivityDetailsFragment, view: View): Unit {
        initStartDateSectionLambda161(fragment, view) }

    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda71(fragment: ActivityDetailsFragment,
            picker: NumberPicker, oldVal: Int, newVal: Int) {
        initRecurringSpecificDaysRepetitionSectionLambda71(fragment, picker, oldVal, newVal) }

    /**
     * Same CalendarView date shape as the end-date forwarder: month is zero-based, so 0 is January
     * and 11 is December.
     */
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
     * Int-to-String mapping that also receives the fragment, so the text it returns can depend on
     * fragment state and not just on i.
     */
    fun forwardInitRecurringSpecificDaysRepetitionSectionLambda59(fragment: ActivityDetailsFragment,
            i: Int): String { return initRecurringSpecificDaysRepetitionSectionLambda59(fragment, i) }

    fun forwardInitFrequencySectionLambda111(fragment: ActivityDetailsFragment, integer: Int?): Unit {
        initFrequencySectionLambda111(fragment, integer) }

    fun forwardInitColorPickerSectionLambda190(fragment: ActivityDetailsFragment, view: View):
            Unit { initColorPickerSectionLambda190(fragment, view) }

    /**
     * Same CalendarView date shape: month is zero-based.
     */
    fun forwardInitToDoSectionLambda17(fragment: ActivityDetailsFragment, view: CalendarView,
            year: Int, month: Int, dayOfMonth: Int) {
        initToDoSectionLambda17(fragment, view, year, month, dayOfMonth) }

    fun forwardInitRecurringYearlyRepetitionSectionLambda100(fragment: ActivityDetailsFragment,
            integer: Int?): Unit { initRecurringYearlyRepetitionSectionLambda100(fragment, integer) }

    /**
     * Declared to return Nothing, so a call can stand where any type is expected and the compiler
     * treats the code after it as unreachable. The throwable is thrown exactly as given, not
     * wrapped, so its type and stack trace reach the caller unchanged.
     */
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        throw throwable }

}
