package com.dorsafen.goalswizard

import android.content.Context
import com.dorsafen.goalswizard.colors.BaseColors
import com.dorsafen.goalswizard.colors.GWColors
import com.dorsafen.goalswizard.colors.PWColors

/**
 * App-wide context and the variant: SuccessWizard (SW), ProductivityWizard (PW) or GoalsWizard (GW).
 *
 * The build names its variant in the string resource `flavor`; the system property `goalswizard.flavor`, when set,
 * overrides it, so each variant can be started from the same build. Several members are read both as a property and
 * through a get/is function, as their callers do.
 */
object ApplicationUtil {
    const val SUCCESS_WIZARD = "SuccessWizard"
    const val PRODUCTIVITY_WIZARD = "ProductivityWizard"
    const val GOALS_WIZARD = "GoalsWizard"
    const val FLAVOR_PROPERTY = "goalswizard.flavor"

    /** The name of the guided activity set-up, shown in its confirmation. */
    const val ActivityWizard = "Activity Wizard"

    var appContext: Context? = null
        private set

    /** App passes itself at start; MainActivity passes itself so colours resolve against its theme. */
    fun initContext(context: Context) {
        appContext = context
    }

    private fun context(): Context = appContext ?: throw IllegalStateException("ApplicationUtil.initContext was not called")

    @get:JvmName("flavorValue")
    val flavor: String
        get() = System.getProperty(FLAVOR_PROPERTY) ?: appContext?.getString(R.string.flavor) ?: GOALS_WIZARD

    fun getFlavor(): String = flavor

    @get:JvmName("isSuccessWizardValue")
    val isSuccessWizard: Boolean
        get() = flavor == SUCCESS_WIZARD

    fun isSuccessWizard(): Boolean = isSuccessWizard

    @get:JvmName("isProductivityWizardValue")
    val isProductivityWizard: Boolean
        get() = flavor == PRODUCTIVITY_WIZARD

    fun isProductivityWizard(): Boolean = isProductivityWizard

    @get:JvmName("isGoalsWizardValue")
    val isGoalsWizard: Boolean
        get() = !isSuccessWizard && !isProductivityWizard

    fun isGoalsWizard(): Boolean = isGoalsWizard

    /** Picks this variant's resource: [sw] in SW, [pw] in PW, [gw] otherwise. */
    fun getRes(sw: Int, gw: Int, pw: Int): Int = when {
        isSuccessWizard -> sw
        isProductivityWizard -> pw
        else -> gw
    }

    @get:JvmName("stringValue")
    val string: AppStrings
        get() = AppStrings(context())

    fun getString(): AppStrings = string

    /** PW has colours of its own; SW and GW share GW's. */
    @get:JvmName("colorValue")
    val color: BaseColors
        get() = if (isProductivityWizard) PWColors(context()) else GWColors(context())

    fun getColor(): BaseColors = color

    /**
     * The texts that differ by variant: the app's name, the name of its paid plans (the lower one is "Advanced" in
     * SW and "Pro" otherwise), its addresses and its subscription product ids.
     */
    class AppStrings(private val context: Context) {

        fun appName(): String =
            context.getString(getRes(R.string.variant_app_name_sw, R.string.variant_app_name_gw, R.string.variant_app_name_pw))

        fun pro(): String = context.getString(getRes(R.string.variant_plan_advanced, R.string.variant_plan_pro, R.string.variant_plan_pro))

        val pro: String
            get() = pro()

        fun appNamePro(): String = context.getString(R.string.variant_app_name_plan, appName(), pro())

        val appNamePro: String
            get() = appNamePro()

        fun appNamePremium(): String = context.getString(R.string.variant_app_name_plan, appName(), context.getString(R.string.variant_plan_premium))

        val appNamePremium: String
            get() = appNamePremium()

        fun advancedOrPremium(): String = context.getString(R.string.variant_plan_or_premium, pro())

        val advancedOrPremium: String
            get() = advancedOrPremium()

        fun proAccount(): String = context.getString(R.string.variant_plan_account, pro())

        fun proAccountDesc(): String = context.getString(R.string.variant_pro_account_desc, pro())

        fun premiumAccountDesc(): String = context.getString(R.string.variant_premium_account_desc, pro())

        fun habitsAndRoutines(): String =
            context.getString(getRes(R.string.variant_habits_and_rituals, R.string.variant_habits_and_routines, R.string.variant_habits_and_routines))

        fun morningRoutinesButtonName(): String =
            context.getString(getRes(R.string.variant_morning_ritual, R.string.variant_morning_routine, R.string.variant_morning_routine))

        fun eveningRoutinesButtonName(): String =
            context.getString(getRes(R.string.variant_evening_ritual, R.string.variant_evening_routine, R.string.variant_evening_routine))

        fun appUrl(): String = context.getString(R.string.variant_url_app)

        fun urlPrivacyPolicy(): String = context.getString(R.string.variant_url_privacy_policy)

        fun urlTermsOfUse(): String = context.getString(R.string.variant_url_terms_of_use)

        fun appGooglePlayUrl(): String = context.getString(R.string.variant_url_google_play, context.packageName)

        val subscriptionProVersion1M: String
            get() = context.getString(R.string.subscription_pro_version_1_m)

        val subscriptionProVersion1Y: String
            get() = context.getString(R.string.subscription_pro_version_1_y)

        val subscriptionPremiumVersion: String
            get() = context.getString(R.string.subscription_premium_version)

        val subscriptionPremiumVersionNew: String
            get() = context.getString(R.string.subscription_premium_version_new)
    }
}
