/*
 * Sends events with properties to two back ends. Each enum constant's name becomes the event name,
 * and trackPaywall builds the paywall property set. sendCustomEvent copies the JSON properties
 * into a Bundle for Firebase and passes the JSON itself to Singular. Firebase is skipped until
 * initContext stores its instance, while Singular is called on every event.
 */
package com.dorsafen.goalswizard.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.singular.sdk.Singular
import org.json.JSONObject

/**
 * Screen and action events, named by [AnalyticsEvents], sent to Firebase Analytics (once MainActivity has called
 * [initContext]) and to Singular, with their properties.
 */
class AnalyticsUtils {

    /**
     * Each constant's name is sent verbatim as the event name, so renaming a constant renames the
     * event on both back ends.
     */
    enum class AnalyticsEvents {
        AccomplishmentPoints,
        ActivitiesRecurringOnboardingView,
        ActivitiesRecurringView,
        AddGoalSelectGoal,
        AddGoalSelectTemplate,
        AddGoalView,
        AddRoutineView,
        AddSharedRecordView,
        DailyReflectionsView,
        EveningRoutineView,
        ExportDataView,
        ForgotPasswordSubmitForgot,
        ForgotPasswordView,
        GPTActionPlan,
        GPTActionPlanAccept,
        GPTActionPlanReject,
        GPTGoalSetupNo,
        GPTGoalSetupYes,
        GPTSmartGoal,
        GPTSmartGoalsSelectGoal,
        GPTSmartGoalsView,
        HabitsRoutinesOnboardingView,
        HabitsRoutinesView,
        JournalsView,
        LoginSubmitLogin,
        LoginView,
        MoreView,
        MorningThoughtsView,
        MyGoalsView,
        MyLifeVisionView,
        MyPlanOnboardingView,
        MyProgressView,
        OnboardingAddGoalCategoryView,
        OnboardingAddGoalView,
        OnboardingAddMilestoneView,
        OnboardingFirstGoalView,
        OnboardingGoalCatView,
        OnboardingHabitCatView,
        OnboardingMilestonesView,
        OnboardingMorningRoutineView,
        OnboardingRoutineGWView,
        OnboardingRoutineSWView,
        OnboardingScheduleGWView,
        OnboardingScheduleMorningRoutineView,
        OnboardingScheduleRitualView,
        OnboardingScheduleSWView,
        OnboardingSetGoalView,
        PaywallClickClose,
        PaywallPurchaseSuccessful,
        PaywallSubmitSubscribe,
        PaywallView,
        PlanMyDayView,
        RealityCheckGWView,
        RealityCheckSWView,
        ScheduleHabitDone,
        ScheduleHabitView,
        ScheduleRitualDone,
        ScheduleRitualView,
        ScheduleRoutineDone,
        ScheduleRoutineView,
        SelectGoalCategoryView,
        SelectHabitCategoryView,
        SetActivityDone,
        SetActivityView,
        SetGoalDone,
        SetGoalView,
        SetJournalDone,
        SetJournalView,
        SetListDone,
        SetListView,
        SetMilestoneDone,
        SetMilestoneView,
        SetNoteDone,
        SetNoteView,
        ShareItemDone,
        ShareItemView,
        SharingDashboardView,
        SignUpSubmitSignup,
        SignUpView,
        TheProcessView,
        TimekeeperView,
        TodayOnboardingView,
        TodayView,
        TrackProgressView,
        WalkthroughIntroView,
        WalkthroughPlanView,
        WalkthroughResultsView,
        WalkthroughSetGoalsView,
        WalkthroughWelcomeView
    }

    companion object {
        /**
         * While this is null, sendCustomEvent's Firebase call is skipped through the safe call,
         * and the event goes only to Singular.
         */
        private var firebaseAnalytics: FirebaseAnalytics? = null

        /**
         * Events sent before this runs never reach Firebase; nothing here queues them.
         */
        fun initContext(context: Context) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        }

        /**
         * Sends the event with an empty property object.
         */
        fun sendEvent(event: AnalyticsEvents) {
            sendCustomEvent(event.name, JSONObject())
        }

        /**
         * props is passed on as is; sendCustomEvent only reads its keys and values.
         */
        fun sendEventWithProps(event: AnalyticsEvents, props: JSONObject) {
            sendCustomEvent(event.name, props)
        }

        /** A paywall event with the screen it was opened from, what opened it and, when known, the product. */
        fun trackPaywall(event: AnalyticsEvents, previousScreen: String, triggeredBy: String, productId: String = "") {
            val props = JSONObject()
            props.put("previous_screen", previousScreen)
            props.put("triggered_by", triggeredBy)
            // The default empty productId leaves product_id out instead of sending an empty value.
            if (productId.isNotEmpty()) props.put("product_id", productId)
            sendEventWithProps(event, props)
        }

        /**
         * Any name can be sent through this directly, bypassing the enum.
         */
        fun sendCustomEvent(name: String, props: JSONObject) {
            val bundle = Bundle()
            // Every value is stored as a string: {"count": 3} becomes count = "3", and a nested
            // object becomes its JSON text.
            props.keys().forEach { key -> bundle.putString(key, props.opt(key)?.toString()) }
            firebaseAnalytics?.logEvent(name, bundle)
            // Singular gets the original JSON object, so its values keep their JSON types.
            Singular.eventJSON(name, props)
        }
    }
}
