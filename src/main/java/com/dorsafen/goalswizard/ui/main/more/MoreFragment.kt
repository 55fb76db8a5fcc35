/*
 * Builds and drives the More screen: a three-section list of account, app and support entries,
 * with menu actions and a sync-state refresh. onViewCreated reads the current plan, fills
 * MoreAdapter from getList() and registers a sync listener that onDestroyView removes again. Each
 * tap comes back through setOnMenuItemClickListener, which matches the item's display text against
 * the same string resources the list builders used. Taps then navigate, open a web page or
 * browser, start a sync, open Freshchat, or show an upgrade prompt when the plan blocks the
 * feature. The plan and appPrefix fields are set only in onViewCreated, so tap handling depends on
 * that step having run first.
 */
package com.dorsafen.goalswizard.ui.main.more

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView

import com.freshchat.consumer.sdk.FaqOptions
import com.freshchat.consumer.sdk.Freshchat
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.UsernameDialogFragment
import com.dorsafen.goalswizard.manager.FreshchatManager
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.SyncController
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.checkInternetConnection
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.More
import com.dorsafen.goalswizard.wizard.database.models.MoreItem
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.CalendarsSyncState
import com.dorsafen.goalswizard.sendEmail

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Receives list taps as the adapter's OnItemClickListener and username results from
 * UsernameDialogFragment through its Callback.
 */
class MoreFragment : BaseFragment(true), OnItemClickListener, UsernameDialogFragment.Callback {

	/**
	 * Account loaded in onViewCreated; it stays null when no current account exists, and is read
	 * again only for the feedback email text.
	 */
	private var account: Account? = null
	lateinit var moreAdapter: MoreAdapter

	/**
	 * Scoped to the activity, so the state set here before navigating is still there when the
	 * calendar screen reads it.
	 */
	private val calendarViewModel: CalendarViewModel by activityViewModels()
	/**
	 * Set in onViewCreated to "SW", "PW" or "GW" by flavor; it is the tag that filters the
	 * user-guide FAQs.
	 */
	private var appPrefix: String? = null

	/**
	 * Chosen in onCreate by flavor and inflated later in onCreateOptionsMenu, so onCreate must run
	 * first.
	 */
	private var menuId = 0
	/**
	 * Holds the exact lambda given to the sync controller, so onDestroyView can compare by
	 * identity before clearing it.
	 */
	private var syncStateListener: ((SyncController.State, Boolean) -> Unit)? = null

	override val screenEventName = "More"

	/**
	 * Every item here must keep a title equal to a branch of setOnMenuItemClickListener, because
	 * taps are matched by text. Only re-sync has no trailing icon (0), since tapping it starts a
	 * sync instead of opening a screen.
	 */
	private fun getAccountItemList(): List<MoreItem> {
		// The !! throws if the application context has not been set yet.
		val context = ApplicationUtil.appContext!!

		return listOf(
			MoreItem(
				R.drawable.ic_account_state,
				context.getString(R.string.account_status),
				R.drawable.ic_crown,
				context.getString(R.string.premium),
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_settings,
				context.getString(R.string.account_settings),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_gift_friend,
				context.getString(R.string.free_premium_subscription),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_export_data,
				context.getString(R.string.export_data),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_re_sync_data,
				context.getString(R.string.re_sync_data),
				0,
				"",
				R.color.text_color
			),
		)
	}

	private fun getAppItemList(): List<MoreItem> {
		val context = ApplicationUtil.appContext!!
		// The flavor string picks the list. Productivity drops reality check; the default branch
		// adds a blue entry with a down arrow after the about entry.
		return when (ApplicationUtil.flavor) {
			"SuccessWizard" -> {
				// The about title joins "about", a space and the flavor's app name, and the
				// matching branch in the tap handler must build it the same way.
				listOf(
					MoreItem(
						R.drawable.ic_app_settings,
						context.getString(R.string.app_settings),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_calendar_sync,
						context.getString(R.string.calendar_sync),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_sharing_dashboard,
						getString(R.string.sharing_dashboard),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_appearance,
						getString(R.string.theme),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_daily_tips,
						context.getString(R.string.daily_tips),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_reality_check,
						context.getString(R.string.reality_check),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_about,
						context.getString(R.string.about) + " " + context.getString(R.string.success_app_name),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
				)
			}

			"ProductivityWizard" -> {
				listOf(
					MoreItem(
						R.drawable.ic_app_settings,
						context.getString(R.string.app_settings),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_calendar_sync,
						context.getString(R.string.calendar_sync),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_sharing_dashboard,
						getString(R.string.sharing_dashboard),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_appearance,
						context.getString(R.string.theme),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_daily_tips,
						context.getString(R.string.daily_tips),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_about,
						context.getString(R.string.about) + " " + context.getString(R.string.productivity_app_name),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
				)
			}

			else -> {
				// The default flavor is the only one with the advanced-topics header row, while
				// getList passes the getAdvances entries to the App section for every flavor.
				listOf(
					MoreItem(
						R.drawable.ic_app_settings,
						context.getString(R.string.app_settings),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_calendar_sync,
						context.getString(R.string.calendar_sync),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_sharing_dashboard,
						getString(R.string.sharing_dashboard),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_appearance,
						context.getString(R.string.theme),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_daily_tips,
						context.getString(R.string.daily_tips),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_reality_check,
						context.getString(R.string.reality_check),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_about,
						context.getString(R.string.about) + " " + context.getString(R.string.goals_app_name),
						R.drawable.ic_direction,
						"",
						R.color.text_color
					),
					MoreItem(
						R.drawable.ic_icon_more_advanced_success_topics,
						context.getString(R.string.advanced_success_topics_inline),
						R.drawable.ic_direction_down,
						"",
						R.color.text_blue
					),
				)
			}
		}
	}

	/**
	 * Advanced entries have no leading icon (0) and blue text. For a Free plan every one of them
	 * opens the "Message" upgrade prompt.
	 */
	private fun getAdvances(): List<MoreItem> {
		val context = ApplicationUtil.appContext!!
		return listOf(
			MoreItem(
				0,
				context.getString(R.string.core_values),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.habits),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.skills_amp_strengths),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.passion),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.dreams),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.life_vision),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			),
			MoreItem(
				0,
				context.getString(R.string.support_team),
				R.drawable.ic_direction,
				"",
				R.color.text_blue
			)
		)
	}


	/**
	 * The coaching and blog titles use the fragment's getString, so this needs the fragment
	 * attached to a context.
	 */
	private fun getSupportItemList(): List<MoreItem> {
		val context = ApplicationUtil.appContext!!
		return listOf(
			MoreItem(
				R.drawable.ic_personal_coaching_coupon,
				getString(R.string.personal_coaching),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_send_question,
				context.getString(R.string.send_a_question_or_comment),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_user_guides,
				context.getString(R.string.user_guides),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_online_support,
				context.getString(R.string.online_support),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			),
			MoreItem(
				R.drawable.ic_blog,
				getString(R.string.success_wizard_blog),
				R.drawable.ic_direction,
				"",
				R.color.text_color
			)
		)
	}

	/**
	 * Sections are account, app and support, in that order. Only the app section gets a non-empty
	 * third list (the advanced entries).
	 */
	private fun getList(): List<More> {
		val context = ApplicationUtil.appContext!!
		return listOf(
			More(
				context.getString(R.string.account_name),
				getAccountItemList(),
				emptyList()
			),
			More(
				context.getString(R.string.app),
				getAppItemList(),
				getAdvances()
			),
			More(
				context.getString(R.string.support),
				getSupportItemList(),
				emptyList()
			),
		)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
		// be invoked.
		setHasOptionsMenu(true)
		menuId = if (ApplicationUtil.isSuccessWizard) R.menu.more_sw else R.menu.more_gw_pw
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// The title comes from the flavor check: one text for SuccessWizard and "More" for the
		// other two.
		setTitle(if (ApplicationUtil.isSuccessWizard) R.string.settings_and_support_fragment_title else R.string.more)
		return inflater.inflate(R.layout.fragment_more, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MoreView)

		// In these two flavors the root view takes focus so it gets key events, and Back returns
		// to the Today destination without removing it (inclusive false). Returning true consumes
		// the key.
		if (ApplicationUtil.isGoalsWizard || ApplicationUtil.isProductivityWizard) {
			view?.apply {
				isFocusableInTouchMode = true
				requestFocus()
				setOnKeyListener { _, keyCode, _ ->
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						navController?.popBackStack(R.id.navigation_today, false)
						true
					} else false
				}
			}
		}

		val rvItems: RecyclerView = view.findViewById(R.id.fragment_more_rv)
		// Read on each view creation, so a change of account shows up when the screen is rebuilt.
		account = Account.currentAccount()

		// Falls back to the account manager's authorized plan when there is no current account.
		// This must come before any tap, because the tap gating reads plan, which is Free by
		// default.
		plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
		moreAdapter = MoreAdapter()
		// Passes this fragment as the click listener, so taps route to setOnMenuItemClickListener.
		moreAdapter.setMoreData(getList(), this)
		appPrefix =
			if (ApplicationUtil.isSuccessWizard) "SW" else if (ApplicationUtil.isProductivityWizard) "PW" else "GW"
		rvItems.adapter = moreAdapter
		// Any sync state change redraws the whole list, posted to the main thread because the
		// callback may not arrive there.
		val listener: (SyncController.State, Boolean) -> Unit = { _, _ ->
			GlobalScope.launch(Dispatchers.Main) {
				moreAdapter.notifyDataSetChanged()
			}
		}
		syncStateListener = listener
		// Registered after the adapter is set, so the first callback can always call
		// notifyDataSetChanged on an initialized moreAdapter.
		Wizard.instance.syncController
			.setOnSyncStateListener(listener)
	}

	override fun onDestroyView() {
		// Only this view's listener is removed; a listener another screen has set since stays.
		val syncController = Wizard.instance.syncController
		if (syncController.onSyncStateListener === syncStateListener) syncController.onSyncStateListener = null
		// Dropping the reference lets a later view register a fresh lambda that the next
		// onDestroyView compares against.
		syncStateListener = null
		super.onDestroyView()
	}

	/**
	 * Defaults to Free and is overwritten in onViewCreated. Features gated on Free are blocked
	 * until then.
	 */
	private var plan: Account.Plan = Account.Plan.Free

	override fun setOnMenuItemClickListener(moreItem: MoreItem) {
		// Dispatch is by the item's visible text, so two entries that render the same string would
		// both take the first matching branch.
		when (moreItem.name) {
			getString(R.string.account_status) -> {
				// Premium users get a congratulation dialog; any other plan goes to the upgrade
				// flow, and only after the connection check passes.
				if (plan == Account.Plan.Premium) {
					showDialog(
						requireContext(),
						getString(
							R.string.subscription_congratulations_message, ApplicationUtil.string.appNamePremium()
						)
					)
				} else {
					try {
						// When this throws WizardException, no navigation happens and the
						// network-unavailable dialog is shown instead.
						requireContext().checkInternetConnection()
						val params: Bundle = bundleOf(
							"triggered_by" to "More Tap Account Settings touched",
							"previous_screen" to screenEventName
						)
						// Two action ids are passed and openUpgradeAccountPage chooses between
						// them. The bundle carries the trigger and previous screen for analytics.
						openUpgradeAccountPage(
							R.id.navigation_more,
							R.id.moreFragment_to_accountStatusFragment,
							R.id.moreFragment_to_accountStatusNewFragment,
							params
						)
					} catch (ex: WizardException) {
						showDialog(
							requireContext(),
							getString(R.string.error_message_network_unavailable)
						)
					}
				}
			}
			getString(R.string.free_premium_subscription) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_friendGiftFragment
				)

			}
			getString(R.string.account_settings) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_accountSettingsFragment
				)
			}
			getString(R.string.export_data) -> {
				// Export is blocked only for the Free plan. Any other plan value navigates.
				if (plan == Account.Plan.Free) {
					openDialog("Export")
				} else {
					navigateToFragment(
						R.id.navigation_more,
						R.id.moreFragment_to_exportDataFragment
					)
				}
			}
			getString(R.string.re_sync_data) -> {
				// Works in place with no navigation; progress comes back through the sync listener
				// set in onViewCreated, which redraws the list.
				Wizard.instance.forceSync()
			}
			getString(R.string.app_settings) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_appSettingsFragment
				)
			}
			getString(R.string.calendar_sync) -> {
				// State is set before navigating, so the calendars screen opens in import/export
				// mode.
				calendarViewModel.setState(CalendarsSyncState.ImportExport)
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_calendarsFragment
				)
			}
			getString(R.string.sharing_dashboard) -> {
				// Unlike export and daily tips, sharing is allowed only for Premium; every other
				// plan, not just Free, gets the "Share" prompt.
				if (plan != Account.Plan.Premium) {
					openDialog("Share")
				} else {
					navigateToFragment(
						R.id.navigation_more,
						R.id.moreFragment_to_dashboardTipsFragment
					)
				}
			}
			getString(R.string.theme) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_themeFragment
				)
			}
			getString(R.string.daily_tips) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Daily")
				} else {
					navigateToFragment(
						R.id.navigation_more,
						R.id.moreFragment_to_dailyTipsFragment
					)
				}
			}
			getString(R.string.reality_check) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_realityCheckFragment
				)
			}
			// These three labels match the three about titles from getAppItemList, so one branch
			// serves every flavor.
			getString(R.string.about) + " " + getString(R.string.success_app_name),
			getString(R.string.about) + " " + getString(R.string.productivity_app_name),
			getString(R.string.about) + " " + getString(R.string.goals_app_name) -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_aboutFragment
				)
			}
			// The intro web page is shown alongside the section only on the first two visits
			getString(R.string.core_values) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					// The count is stored in PrefManager and so outlives the screen. Values 0 and
					// 1 open both the screen and the intro page and bump the count. From 2 on,
					// only the screen opens.
					if (PrefManager.openCoreWebPageCount < 2) {
						PrefManager.openCoreWebPageCount += 1
						// The section is navigated to first, then WebActivity starts on top of it,
						// so closing the intro lands on the section.
						openPrioritiesFragment()
						openWebPage(
							resources.getString(R.string.learn_more_title_identify_your_values),
							resources.getString(R.string.learn_more_url_identify_your_values),
							resources.getString(R.string.learn_more_video_url_identify_your_values),
							R.drawable.intro_identify_your_values
						)
					} else {
						openPrioritiesFragment()
					}
				}
			}
			// Same pattern as core values, with its own counter, so each section's intro is shown
			// twice, no more and no fewer.
			getString(R.string.habits) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					if (PrefManager.openHabitsWebPageCount < 2) {
						PrefManager.openHabitsWebPageCount += 1
						openHabitsFragment()
						openWebPage(
							resources.getString(R.string.learn_more_title_notice_your_habits),
							resources.getString(R.string.learn_more_url_notice_your_habits),
							resources.getString(R.string.learn_more_video_url_notice_your_habits),
							R.drawable.intro_notice_your_habits
						)
					} else {
						openHabitsFragment()
					}
				}
			}
			// Skills and passion have no intro page; a non-Free plan goes straight to the screen.
			getString(R.string.skills_amp_strengths) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					navigateToFragment(
						R.id.navigation_more,
						R.id.moreFragment_to_skillsFragment
					)
				}

			}
			getString(R.string.passion) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					navigateToFragment(
						R.id.navigation_more,
						R.id.moreFragment_to_passionFragment
					)
				}
			}
			// Dreams, life vision and support team each repeat the two-visit intro rule with a
			// separate PrefManager counter.
			getString(R.string.dreams) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					if (PrefManager.openDreamsWebPageCount < 2) {
						PrefManager.openDreamsWebPageCount += 1
						openDreamsFragment()
						openWebPage(
							resources.getString(R.string.learn_more_title_realize_your_dreams),
							resources.getString(R.string.learn_more_url_realize_your_dreams),
							resources.getString(R.string.learn_more_video_url_realize_your_dreams),
							R.drawable.intro_realize_your_dreams
						)
					} else {
						openDreamsFragment()
					}
				}
			}
			getString(R.string.life_vision) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					if (PrefManager.openLifeWebPageCount < 2) {
						PrefManager.openLifeWebPageCount += 1
						openLifeVisionFragment()
						openWebPage(
							resources.getString(R.string.learn_more_title_visualize_your_future),
							resources.getString(R.string.learn_more_url_visualize_your_future),
							resources.getString(R.string.learn_more_video_url_visualize_your_future),
							R.drawable.intro_visualize_your_future
						)
					} else {
						openLifeVisionFragment()
					}
				}
			}
			getString(R.string.support_team) -> {
				if (plan == Account.Plan.Free) {
					openDialog("Message")
				} else {
					if (PrefManager.openSupportWebPageCount < 2) {
						PrefManager.openSupportWebPageCount += 1
						openSupportTeamFragment()
						openWebPage(
							resources.getString(R.string.learn_more_title_accountability_buddy),
							resources.getString(R.string.learn_more_url_accountability_buddy),
							resources.getString(R.string.learn_more_video_url_accountability_buddy),
							R.drawable.intro_accountability_buddy
						)
					} else {
						openSupportTeamFragment()
					}
				}
			}

			getString(R.string.send_a_question_or_comment) -> {
				// The body starts with two blank lines, then lists version code, email (empty when
				// there is no account), plan name, platform and OS release, one per line.
				val appFullVersionName = "\n\n App Version: " +
						Wizard.instance.versionCode + " \n" +
						"Account Email: " + (account?.email ?: "") + " \n" +
						"Status: ${plan.name} \n" +
						"Device Type: " + "Android" + " \n" +
						"OS Version: " + Build.VERSION.RELEASE
				// The subject is the app name followed by " Feedback".
				sendEmail(requireContext(), "contact@mail.example", ApplicationUtil.string.appName() + " Feedback", appFullVersionName)
			}


			getString(R.string.user_guides) -> {
				// The manager gets the current context and registers before the FAQ screen opens.
				FreshchatManager.instance.apply {
					context = requireContext()
					register()
				}

				// Filters FAQs by the flavor tag in the "User Guides" category. For
				// ProductivityWizard the tag list is ["PW"]. It would be [null] if onViewCreated
				// had not run.
				FaqOptions()
					.filterByTags(listOf(appPrefix), "User Guides", FaqOptions.FilterType.CATEGORY)
					.run {
						Freshchat.showFAQs(requireContext(), this)
					}

			}

			getString(R.string.online_support) -> {
				try {

					FreshchatManager.instance.apply {
						context = requireContext()
						// With a stored username conversations open at once. Otherwise the
						// username dialog opens and its callback decides what follows.
						if (hasUsername()) {
							showFreshchatConversations()
						} else {
							val bottom = UsernameDialogFragment()
							bottom.callback = this@MoreFragment
							val ft = requireActivity().supportFragmentManager
							bottom.show(ft, "UsernameDialogFragment")
						}
					}
				} catch (ex: Exception) {

					// Any failure in the try block falls back to asking for a username, so the
					// user still reaches the dialog path.
					ex.printStackTrace()
					val bottom = UsernameDialogFragment()
					bottom.callback = this@MoreFragment
					val ft = requireActivity().supportFragmentManager
					bottom.show(ft, "UsernameDialogFragment")
				}
			}

			getString(R.string.personal_coaching) -> {
				val url = "https://coaching.example/personal-coaching-session-1/?coupon=CO70"
				// activity?. makes this a no-op when the fragment is detached. No check is made
				// that any app can handle the VIEW intent.
				activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
			}

			getString(R.string.success_wizard_blog) -> {
				val url = "https://blog.example"
				activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
			}
		}
	}

	private fun openPrioritiesFragment() {
		navigateToFragment(
			R.id.navigation_more,
			R.id.moreFragment_to_prioritiesFragment
		)
	}

	private fun openHabitsFragment() {
		navigateToFragment(
			R.id.navigation_more,
			R.id.moreFragment_to_habitsFragment
		)
	}

	private fun openDreamsFragment() {
		navigateToFragment(
			R.id.navigation_more,
			R.id.moreFragment_to_dreamsFragment
		)
	}

	private fun openLifeVisionFragment() {
		navigateToFragment(
			R.id.navigation_more,
			R.id.moreFragment_to_lifeVisionFragment
		)
	}

	private fun openSupportTeamFragment() {
		navigateToFragment(
			R.id.navigation_more,
			R.id.moreFragment_to_supportTeamFragment
		)
	}

	/**
	 * Extras use the keys title, url, videoUrl and imageId, which must match what WebActivity
	 * reads. previewImg is a drawable resource id.
	 */
	private fun openWebPage(title: String, url: String, videoUrl: String, previewImg: Int) {
		Intent(requireActivity(), WebActivity::class.java).apply {
			putExtra("title", title)
			putExtra("url", url)
			putExtra("videoUrl", videoUrl)
			putExtra("imageId", previewImg)
		}.also { startActivity(it) }
	}

	/**
	 * A null username becomes a single space, the same value used when the dialog is cancelled.
	 */
	override fun onChange(username: String?) {
		showFreshchatConversations(username ?: " ")
	}

	override fun onCancel() {
		showFreshchatConversations()
	}

	/**
	 * Registers with the given name before opening conversations, so the chat session carries it.
	 * The default is a single space.
	 */
	private fun showFreshchatConversations(username: String? = " ") {
		FreshchatManager.instance.run {
			register(username)
			Freshchat.showConversations(requireContext())
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(menuId, menu)
	}

	/**
	 * Returns true for every item, including ids not handled here, so no menu selection is passed
	 * on.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// Pops one entry, unlike the hardware Back handler, which pops to the Today
			// destination.
			R.id.back -> {
				navController?.popBackStack()
			}
			// Opens the mini guide with every guide type, passed under the GUIDE_TYPE key.
			R.id.help -> {
				navigateToFragment(
					R.id.navigation_more,
					R.id.moreFragment_to_miniGuideFragment,
					bundleOf("GUIDE_TYPE" to MiniGuideType.All)
				)
			}
		}
		return true
	}

	/**
	 * The from value picks the message. The four keys are "Message", "Share", "Daily" and
	 * "Export", and any other key leaves the message null.
	 */
	private fun openDialog(from: String) {
		val advancedOrPremium = ApplicationUtil.string.advancedOrPremium()
		val message = when (from) {
			"Message" -> getString(R.string.advanced_section_limit, advancedOrPremium)
			"Share" -> getString(R.string.share_dashboard_access, ApplicationUtil.string.appNamePremium())
			"Daily" -> getString(R.string.daily_tips_limit, advancedOrPremium)
			"Export" -> getString(R.string.export_data_limit, advancedOrPremium)
			else -> null
		}
		// The message text itself is the triggered_by value, so analytics record which limit the
		// user hit.
		val params: Bundle = bundleOf(
			"triggered_by" to message,
			"previous_screen" to screenEventName
		)
		val layoutEventJson = JSONObject()
		layoutEventJson.put("layout", "Upgrade Account Popup")
		layoutEventJson.put("triggered_by", params.getString("triggered_by"))
		layoutEventJson.put("previous_screen", params.getString("previous_screen"))
		// Singular logs the impression as soon as the prompt is built, before the user answers.
		Singular.eventJSON("subscription_impression", layoutEventJson)
		// Not cancelable, so the dialog ends only through its OK button.
		val builder = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)).apply {
			setTitle(ApplicationUtil.string.appNamePro())
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok)) { _, _ -> }
				.setCancelable(false)
		}
		builder.create().apply {
			// Set on the created dialog, this replaces the builder's no-op positive listener, so
			// OK opens the upgrade page and then closes the dialog.
			setButton(
				AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok)
			) { _, _ ->
				openUpgradeAccountPage(
					R.id.navigation_more,
					R.id.moreFragment_to_accountStatusFragment,
					R.id.moreFragment_to_accountStatusNewFragment,
					params
				)
				dismiss()
			}
			show()
		}
	}

}
