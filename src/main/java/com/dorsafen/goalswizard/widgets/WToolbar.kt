/*
 * Turns the toolbar's menu items into text views placed in two containers supplied by the caller,
 * and registers those views as coach mark anchors. Call setAppBarContainers before ensureItems:
 * while a container is null, views meant for it are built but never added. ensureItems rebuilds
 * everything on each call. It empties both containers, then for every menu item creates a styled
 * TextView and makes it the item's action view. It then registers coach marks for known item ids,
 * fills the view with the item's icon or title, and routes its click to menuItemClickListener.
 * Items in the leftMenu group go to the left container and all others to the right.
 */
package com.dorsafen.goalswizard.widgets

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition

class WToolbar : Toolbar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var leftContainer: LinearLayout? = null
    private var rightContainer: LinearLayout? = null

    /**
     * Only stores the references; ensureItems reads them on each call, so new containers take
     * effect at the next rebuild.
     */
    fun setAppBarContainers(leftContainer: LinearLayout?, rightContainer: LinearLayout?) {
        this.leftContainer = leftContainer
        this.rightContainer = rightContainer
    }

    private var menuItemLeftCount: Int = 0
    private var menuItemRightCount: Int = 0

    fun ensureItems() {
        // Clearing first keeps repeated calls from stacking a second set of item views in the
        // containers.
        leftContainer?.removeAllViews()
        rightContainer?.removeAllViews()
        menuItemLeftCount = 0
        menuItemRightCount = 0

        // The dip values are converted to pixels at the current density and truncated to Int; at
        // density 2.0, 18dp gives 36px and 6dp gives 12px.
        val rightMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            18f,
            this.resources.displayMetrics
        ).toInt()
        val leftMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            this.resources.displayMetrics
        ).toInt()

        for (i in 0 until this.menu.size()) {
            val item = this.menu.getItem(i)
            val textView = TextView(context).apply {
                // Left-group items get the 18dp padding on their left side and 6dp on their right;
                // every other item gets the mirror image.
                if(item.groupId == R.id.leftMenu){
                    setPadding(rightMargin, 0, leftMargin, 0)
                }else{
                    setPadding(leftMargin, 0, rightMargin, 0)
                }
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The setTextAppearance overload without a Context exists only from API 23 (M);
                // older versions need the overload that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.setTextAppearance(R.style.OptionsMenuItem)
                } else {
                    this.setTextAppearance(this.context, R.style.OptionsMenuItem)
                }
                // A single line plus uniform autosizing makes long titles shrink from 17sp down to
                // 8sp, in 1sp steps, instead of wrapping.
                maxLines = 1
                // Visibility is copied from the item once and is only read again when ensureItems
                // runs.
                visibility = if (item.isVisible) VISIBLE else GONE

                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    this, 8, 17, 1, TypedValue.COMPLEX_UNIT_SP
                )
                gravity = Gravity.CENTER
            }
            // Setting the action view first is what makes item.actionView in the registrations
            // below return this TextView.
            item.actionView = textView

            // Register coach marks anchored to this menu item's view
            when (item.itemId) {
                // One item id can carry marks for several pages, each with its own string and
                // position key. Every ensureItems call runs these registrations again, once per
                // rebuild.
                R.id.settings -> {
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView,
                            context.getString(R.string.settings_and_support),
                            getViewPosition("TF_MENU_ITEM_SETTINGS"),
                            Page.PageNames.TodayFragment
                        )
                    )
                }
                // The stats item registers four marks: activities, goals, goal plan and habits
                // pages.
                R.id.stats -> {
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView,
                            "${context.getString(R.string.view_your_performance)}",
                            getViewPosition("ACF_MENU_ITEM_STATS"),
                            Page.PageNames.ActivitiesFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.review_your_progress
                                )
                            }", getViewPosition("GF_MENU_ITEM_STATS"),
                            Page.PageNames.GoalsFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.review_your_progress
                                )
                            }", getViewPosition("GPF_MENU_ITEM_STATS"),
                            Page.PageNames.GoalPlanFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.review_my_performance
                                )
                            }", getViewPosition("HF_MENU_ITEM_STATS"),
                            Page.PageNames.HabitsFragment
                        )
                    )
                }
                // display_options registers five marks, covering the today, activities, daily
                // reflections, morning thoughts and goals pages.
                R.id.display_options -> {
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView,
                            "${context.getString(R.string.choose_how_to_sort_the_list)}",
                            getViewPosition("TF_MENU_ITEM_SORTED"),
                            Page.PageNames.TodayFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView,
                            "${context.getString(R.string.sort_list)}",
                            getViewPosition("ACF_MENU_ITEM_SORTED"),
                            Page.PageNames.ActivitiesFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView,
                            "${context.getString(R.string.hide_default_questions)}",
                            getViewPosition("DRF_MENU_ITEM_SORTED"),
                            Page.PageNames.DailyReflectionsFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.select_add_categories
                                )
                            }", getViewPosition("MTF_SELECT_ADD_CATEGORIES"), Page.PageNames.MorningThoughtsFragment
                        )
                    )

                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.display_options
                                )
                            }", getViewPosition("GF_MENU_ITEM_DISPLAY_OPTIONS"), Page.PageNames.GoalsFragment
                        )
                    )
                }
                R.id.display_option_check_in -> {
                    CoachMarkController.coachMarkViewList(
                        CoachMarkModel(
                            item.actionView, "${
                                context.getString(
                                    R.string.check_in_with_yourself
                                )
                            }", getViewPosition("JDF_MENU_ITEM_CHECK_YOURSELF"), Page.PageNames.JournalFragment
                        )
                    )
                }
            }

            // An icon takes precedence and is drawn at the start side. The title is used only when
            // there is no icon and the title has non-whitespace content; a blank title leaves the
            // view without text.
            if (item.icon != null) {
                textView.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null)
            } else {
                if (!item.title.isNullOrEmpty() && !item.title!!.isBlank()) {
                    textView.text = item.title
                }
            }

            // The listener is read at click time, so assigning it after ensureItems still works.
            // While it is null, clicks do nothing.
            textView.setOnClickListener {
                menuItemClickListener?.onMenuItemClick(item)
            }
            // Anything outside the leftMenu group, including items with no group, goes to the
            // right container.
            if (item.groupId == R.id.leftMenu) {
                leftContainer?.addView(textView)
            } else {
                rightContainer?.addView(textView)
            }
        }
    }


    /**
     * This is a separate property from Toolbar's own setOnMenuItemClickListener; only the views
     * built by ensureItems call it.
     */
    var menuItemClickListener: OnMenuItemClickListener? = null
}
