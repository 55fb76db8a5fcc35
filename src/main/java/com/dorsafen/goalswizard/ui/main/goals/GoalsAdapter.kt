/*
 * Shows goals grouped into sections in a RecyclerView, with a header row per group, goal rows, and
 * an upgrade footer, and supports swipe menus and drag reordering through
 * RecyclerViewSwipeMenu.Callback. GroupAdapter maps flat positions to groups and children; this
 * class turns group, footer and child view types into GroupViewHolder, FooterViewHolder and
 * GoalViewHolder. GoalViewHolder.bind uses a goal's status, target and stats to pick one of three
 * tracking layouts, then styles the texts by status. The four click lambdas are lateinit, so they
 * must be set before a bound row is clicked. Each new GoalViewHolder rewrites the adapter's two
 * shared outline-provider fields.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemFooterUpgradeAccountBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalsBinding
import com.dorsafen.goalswizard.databinding.ListItemGroupDefaultBinding
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.ui.createLineChart
import com.dorsafen.goalswizard.ui.createTabChildLayout
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.setTextFont
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.utils.CardViewOutlineProvider
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.noDecimal
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Share-dialog clicks on a goal's status chip go to shareItemClickListener, and taps on a row's
 * tracking area go to myGoalsItemClickListener.trackingItemClick.
 */
class GoalsAdapter(private val shareItemClickListener: ShareItemDialog.ShareItemClickListener,
                   private val myGoalsItemClickListener: MyGoalsItemClickListener) :
        GroupAdapter(), RecyclerViewSwipeMenu.Callback {

    /**
     * Both providers are written in every GoalViewHolder's init, so the values held are those of
     * the most recently created holder; setBackground swaps between them by status.
     */
    private var defaultOutlineProvider : ViewOutlineProvider? = null
    private var outlineProvider : ViewOutlineProvider? = null

    private val viewTypeGroup = 0
    private val viewTypeItem = 1
    /**
     * Created once with the adapter and never moved forward in this class, so "today" in setLabel2
     * is the date on which the adapter was built.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Reading a lateinit lambda before it is assigned throws, so the options-menu click needs this
     * setter to have been called first.
     */
    private lateinit var contextMenuClickListener: (goal: Goal) -> Unit
    fun setOnContextMenuClickListener(listener: (goal: Goal) -> Unit) {
        contextMenuClickListener = listener
    }

    private lateinit var iconClickListener: (goal: Goal) -> Unit
    fun setOnIconClickListener(listener: (goal: Goal) -> Unit) {
        iconClickListener = listener
    }

    private lateinit var itemClickListener: (goal: Goal) -> Unit
    fun setOnItemClickListener(listener: (goal: Goal) -> Unit) {
        itemClickListener = listener
    }

    private lateinit var footerClickListener: () -> Unit
    fun setOnFooterClickListener(listener: () -> Unit) {
        footerClickListener = listener
    }

    /**
     * Every group header uses the same type, so the group branch in onCreateViewHolder always
     * builds a GroupViewHolder for headers.
     */
    override fun getGroupViewType(groupPosition: Int): Int {
        return viewTypeGroup
    }

    /**
     * Every child uses the item type, which reaches the else branch of onCreateViewHolder and
     * becomes a GoalViewHolder.
     */
    override fun getChildViewType(groupPosition: Int, childPosition: Int): Int {
        return viewTypeItem
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // The footer type comes from GroupAdapter, and any type other than group or footer falls
        // to the else branch, so an unexpected type still gets a goal row.
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            viewTypeGroup -> {
                val binding = ListItemGroupDefaultBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                GroupViewHolder(binding)
            }
            viewTypeFooter -> {
                val binding = ListItemFooterUpgradeAccountBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                FooterViewHolder(binding)
            }
            else -> {
                val binding = ListItemGoalsBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                GoalViewHolder(binding)
            }
        }
        return viewHolder
    }

    override fun onBindGroupViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        // The cast throws if GroupAdapter stores anything other than a Group for this position.
        val section = getGroup(groupPosition) as Group
        val sectionViewHolder = holder as GroupViewHolder
        sectionViewHolder.bind(section)
    }

    override fun onBindChildViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int, childPosition: Int) {
        val goal = getChild(groupPosition, childPosition)
        // Children that are not GoalStatsAdapterModel are skipped, leaving the recycled holder
        // showing whatever it last displayed.
        if (goal is GoalStatsAdapterModel){
            val viewHolder = holder as GoalViewHolder
            // childPosition is the index inside the group, so a 0 here means the first goal of
            // every group, not only of the whole list.
            viewHolder.bind(goal, childPosition)
        }
    }

    /**
     * The footer is bound from its group's data, so the footer text is that group's title.
     */
    override fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder, groupPosition: Int) {
        val section = getGroup(groupPosition) as Group
        val viewHolder = holder as FooterViewHolder
        viewHolder.bind(section)
    }

    override fun onRowDragEnabled(myViewHolder: RecyclerView.ViewHolder): Boolean {
        // Only goal rows can be picked up for dragging; headers and footers stay fixed.
        return myViewHolder !is GroupViewHolder && myViewHolder !is FooterViewHolder
    }

    override fun onRowMoveAllowed(
        fromPosition: Int,
        toPosition: Int,
        targetViewHolder: RecyclerView.ViewHolder,
        viewHolder: RecyclerView.ViewHolder
    ): Boolean {
        // Dropping onto a header or footer is refused, which stops a row from moving past its
        // group's edges.
        if (targetViewHolder is GroupViewHolder || targetViewHolder is FooterViewHolder) {
            return false
        }
        // A row may only be moved within its own group
        return getRealPositions(fromPosition)?.first == getRealPositions(toPosition)?.first
    }

    /**
     * Returns a menu resource for the swipe menu, or 0 when the row is not a goal row or its goal
     * is null.
     */
    override fun getMenuForPosition(position: Int): Int {
        val model = super.getObject(position) as? GoalStatsAdapterModel ?: return 0
        val goal = model.goal ?: return 0
        // Read-only goals only get delete; the complete and uncomplete menus apply to all other
        // goals, picked by whether status is exactly "Completed".
        if (goal.isReadOnly) {
            return R.menu.swipe_menu_delete
        }
        return if (goal.status != "Completed") R.menu.swipe_menu_goal_complete_delete
        else R.menu.swipe_menu_goal_uncomplete_delete
    }

    /**
     * Group header row: a top divider and an optional title with a leading icon.
     */
    inner class GroupViewHolder(binding: ListItemGroupDefaultBinding) : RecyclerView.ViewHolder(binding.root) {
        private val dividerTop = binding.dividerTop
        val tvTitle = binding.tvTitle
        fun bind(section: Group) {
            // INVISIBLE rather than GONE keeps the divider's space, so headers stay the same
            // height with or without it.
            dividerTop.visibility = if (section.isShowDivider) View.VISIBLE else View.INVISIBLE
            val isVisible = section.title != null
            tvTitle.visibility = if (isVisible) View.VISIBLE else View.GONE
            if (isVisible) {
                tvTitle.text = section.title
                // A null iconId becomes 0, which removes any drawable left from a recycled header.
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(section.iconId
                    ?: 0, 0, 0, 0)
            }
        }
    }

    /**
     * Footer row showing the group's title, with the upgrade text at its end shown in blue.
     */
    inner class FooterViewHolder(binding: ListItemFooterUpgradeAccountBinding) : RecyclerView.ViewHolder(binding.root) {

        private val tvFooterLabel = binding.footerTv

        fun bind(section: Group) {
            // The listener is set on every bind and calls footerClickListener, which must have
            // been set beforehand.
            tvFooterLabel.setOnClickListener {
                footerClickListener()
            }

            // Null or empty titles hide the label, so no span is applied in that case.
            val isVisible = !section.title.isNullOrEmpty()
            tvFooterLabel.visibility = if (isVisible) View.VISIBLE else View.GONE
            if (isVisible) {
                val upgradeAccount = itemView.context.getString(R.string.upgrade_your_account)
                val spannable: Spannable = SpannableString(section.title)
                val colorSpan = ForegroundColorSpan(Color.BLUE)
                section.title?.let {
                    // The span covers the last N characters of the title, where N is the length of
                    // the upgrade_your_account string; for a 40-character title and a 20-character
                    // phrase it colours indexes 20 to 40.
                    spannable.setSpan(colorSpan,
                            it.length - upgradeAccount.length,
                            it.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvFooterLabel.text = spannable
                }
            }
        }
    }

    /**
     * Goal row: a header card with icon, title, note and three labels, a tracking area with either
     * a button, a stats strip or a line chart, and a progress bar.
     */
    inner class GoalViewHolder(val binding: ListItemGoalsBinding) : RecyclerView.ViewHolder(binding.root) {

        private val ivIcon = binding.inGoalLayout.ivIcon
        private val tvTitle = binding.inGoalLayout.tvTitle
        private val tvSubtitle = binding.inGoalLayout.tvSubtitle
        private val ibOptionsMenu = binding.inGoalLayout.ibOptionsMenu
        private val tvLabel1 = binding.inGoalLayout.tvLabel1
        private val tvLabel2 = binding.inGoalLayout.tvLabel2
        private val tvLabel3 = binding.inGoalLayout.tvLabel3

        private val tvTargetUnitsStart = binding.tvTargetUnitsStart
        private val tvTargetUnitsEnd = binding.tvTargetUnitsEnd
        private val tvCurrentUnitsStart = binding.tvCurrentUnitsStart
        private val tvCurrentUnitsEnd = binding.tvCurrentUnitsEnd
        private val progressBar = binding.progressBar
        private val border = binding.inGoalLayout.border

        private val goalStatus = binding.inGoalLayout.goalStatusTv
        private val goalContainer = binding.inGoalLayout.goalContainer

        private val progressContainer = binding.inGoalDifferentialLayout.progressContainer
        private val trackingContainer = binding.trackingContainer
        private val btnTracking = binding.btnTracking

        private val lineViewContainer = binding.inListItemGoalStatsLineWeekLayout.lineViewContainer
        private val lineProgressContainer = binding.inListItemGoalStatsLineWeekLayout.lineProgressContainer
        private val lineProgressRootContainer = binding.inListItemGoalStatsLineWeekLayout.lineProgressRootContainer

        /**
         * The default provider is read from the freshly inflated item view before setBackground
         * ever changes it, and the card provider uses the card's corner radius.
         */
        init {
            val cardView = binding.root
            defaultOutlineProvider = itemView.outlineProvider
            outlineProvider = CardViewOutlineProvider(cardView.radius)
        }

        @SuppressLint("SetTextI18n")
        fun bind(statsAdapterModel: GoalStatsAdapterModel, position: Int) {

            // A model with no goal leaves the holder as it was, with no views reset.
            val goal = statsAdapterModel.goal ?: return

            // Each helper sets the view state for both branches of its condition, because recycled
            // holders keep whatever the previous goal set.
            setBackground(goal)
            setIcon(goal)
            setLabel1(goal)
            setLabel2(goal)
            setLabel3(goal)
            targetUnitStart(goal, statsAdapterModel)
            targetUnitEnd(goal)
            currentUnitStart(goal)
            currentUnitEnd(goal, statsAdapterModel)

            setProgressBar(goal)
            setGoalStatus(goal)

            // Chart and stats views are added fresh on every bind, so the old children are removed
            // first or a recycled row would show stacked charts.
            progressContainer.removeAllViews()
            lineProgressContainer.removeAllViews()
            lineViewContainer.removeAllViews()

            // Completed or on-hold goals, and goals with no numeric target and no stats, get no
            // tracking area; the unit labels become INVISIBLE so the row keeps its layout height.
            if (goal.status == "Completed" || goal.status == "On Hold" || (goal.quantitativeTarget == 0.0 && statsAdapterModel.stats.isEmpty())) {
                trackingContainer.visibility = View.GONE
                btnTracking.visibility = View.GONE

                progressContainer.visibility = View.INVISIBLE
                tvTargetUnitsStart.visibility = View.INVISIBLE
                tvTargetUnitsEnd.visibility = View.INVISIBLE
                tvCurrentUnitsStart.visibility = View.INVISIBLE
                tvCurrentUnitsEnd.visibility = View.INVISIBLE

            } else if (goal.quantitativeTarget != 0.0 && statsAdapterModel.stats.isEmpty()) {
                trackingContainer.visibility = View.VISIBLE
                btnTracking.visibility = View.VISIBLE

                progressContainer.visibility = View.INVISIBLE
                tvTargetUnitsStart.visibility = View.INVISIBLE
                tvTargetUnitsEnd.visibility = View.INVISIBLE
                tvCurrentUnitsStart.visibility = View.INVISIBLE
                tvCurrentUnitsEnd.visibility = View.INVISIBLE

            } else {
                trackingContainer.visibility = View.VISIBLE
                btnTracking.visibility = View.GONE

                // With stats present, only targetType "cumulative" draws the line chart; every
                // other type, including null, draws the per-entry stats strip.
                if (goal.targetType != "cumulative") {
                    setGoalStats(statsAdapterModel)
                } else {
                    goalChartBar(statsAdapterModel)
                }
            }

            // The tracking background depends on which app flavour ApplicationUtil reports,
            // checked in order: success, productivity, then the default.
            trackingContainer.background = ContextCompat.getDrawable(
                this.itemView.context,
                when {
                    ApplicationUtil.isSuccessWizard() -> {
                        R.drawable.tracking_container_background_sw
                    }
                    ApplicationUtil.isProductivityWizard() -> {
                        R.drawable.tracking_container_background_pw
                    }
                    else -> {
                        R.drawable.tracking_container_background_gw
                    }
                }
            )

            trackingContainer.setOnClickListener {
                myGoalsItemClickListener.trackingItemClick(goal)
            }

            // Completed and on-hold goals are dimmed to half opacity; all others are reset to full
            // so recycled rows do not stay faded.
            itemView.alpha =
                if (goal.status == "Completed" || goal.status == "On Hold") 0.5f else 1.0f

            tvTitle.text = setTextAppearance(
                goal.name,
                color = ContextCompat.getColor(
                    itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_title_text_color
                )
            )
            // "Completed" adds strike-through to the current flags; the other cases replace all
            // flags with LINEAR_TEXT_FLAG, which also clears a strike-through left by a recycled
            // completed row.
            tvTitle.paintFlags =
                when (goal.status) {
                    "Completed" -> {
                        tvTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    }
                    "On Hold" -> {
                        Paint.LINEAR_TEXT_FLAG
                    }
                    else -> {
                        Paint.LINEAR_TEXT_FLAG
                    }
                }

            // A null note leaves the subtitle text null, and the visibility check below hides both
            // null and empty notes.
            tvSubtitle.text = goal.note?.let {
                setTextAppearance(
                    it,
                    color = ContextCompat.getColor(itemView.context,
                        if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color))
            }
            tvSubtitle.visibility =
                if (goal.note.isNullOrEmpty()) View.GONE else View.VISIBLE

            // Reads trackingContainer's visibility, so this must run after the branch above has
            // set it; a visible tracking area gives the card rounded top corners only.
            goalContainer.background = ContextCompat.getDrawable(
                itemView.context, if (trackingContainer.visibility == View.VISIBLE) R.drawable.background_top_corners_8 else R.drawable.item_shape)

            ibOptionsMenu.setOnClickListener {
                contextMenuClickListener?.let {
                    contextMenuClickListener(goal)
                }
            }

            ivIcon.setOnClickListener {
                iconClickListener?.let {
                    iconClickListener(goal)
                }
            }

            itemView.setOnClickListener {
                itemClickListener?.let {
                    itemClickListener(goal)
                }
            }

            // Runs for the first goal of each group, handing the options button and the whole row
            // to CoachMarkController for the GoalsFragment coach-mark tour.
            if (position == 0) {
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        view = ibOptionsMenu,
                        text = itemView.context.getString(R.string.edit_goal_add_milestones),
                        positionInList = getViewPosition("GF_RV_ITEM_BURGER"),
                        pageName = Page.PageNames.GoalsFragment
                    )
                )
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        view = itemView,
                        text = itemView.context.getString(R.string.swipe_right_to_complete_swipe_left_to_delete),
                        positionInList = getViewPosition("GF_RV_ITEM"),
                        pageName = Page.PageNames.GoalsFragment
                    )
                )
            }

        }

        /**
         * Completed goals get a flat card with a botticelli background, a border and the
         * card-radius outline; others get the elevated default look and the captured default
         * outline.
         */
        private fun setBackground(goal: Goal) {
            if (goal.status == "Completed") {
                binding.root.cardElevation = 0f
                binding.root.setCardBackgroundColor(
                    ContextCompat.getColor(binding.root.context, R.color.botticelli))
                binding.root.outlineProvider = outlineProvider
                border.visibility = View.VISIBLE
            } else {
                binding.root.cardElevation =
                    itemView.context.resources.getDimensionPixelSize(R.dimen.card_elevation).toFloat()
                binding.root.setCardBackgroundColor(
                    ContextCompat.getColor(itemView.context, R.color.rv_item_background_color))
                border.visibility = View.GONE
                binding.root.outlineProvider = defaultOutlineProvider
            }
        }

        private fun setIcon(goal: Goal) {
            // The goal type's small category icon is used when there is a goal type, otherwise the
            // generic category drawable, and loadImage receives it along with the goal's image
            // file and image.
            val resId = goal.goalType?.categorySmallResID() ?: R.drawable.ic_goal_category
            loadImage(itemView.context, goal.imageFile, goal.image, resId, ivIcon)
        }

        private fun setLabel1(goal: Goal) {
            // Builds text such as "2/5" from completed and total milestones, puts it into the
            // milestone_and_text template, and setTextFont applies the semi-bold font to that
            // count inside the full text.
            val milestoneCount = "${goal.completedMilestonesCount}/${goal.milestonesCount}"

            val milestoneResources = itemView.context.resources.getString(R.string.milestone_and_text)
            val milestoneAndText: CharSequence = String.format(milestoneResources, milestoneCount)

            val label1 = milestoneCount.setTextFont(
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                milestoneAndText
            )
            tvLabel1.visibility = View.VISIBLE
            tvLabel1.setTextColor(ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color))
            tvLabel1.text = label1
        }

        private fun setLabel2(goal: Goal) {
            // Cleared first so a goal with no achieve date does not show a recycled row's date.
            tvLabel2.text = ""
            goal.achieveDate?.let {
                // Formatting to "MM/dd/yyyy" and parsing back drops the time of day, so the
                // difference is measured from midnight of the calendar's date.
                val today = toDate(calendar.time.toStringFormat("MM/dd/yyyy"))
                val daysLeft = it.time - (today?.time ?: 0L)
                // TimeUnit.convert truncates toward zero: 36 hours gives 1 day, and -12 hours
                // gives 0, which falls in the orange band.
                val timeLeft = TimeUnit.DAYS.convert(daysLeft, TimeUnit.MILLISECONDS)
                tvLabel2.setTextColor(
                    ContextCompat.getColor(itemView.context,
                            if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else when {
                                // Active goals: a past date is red, 0 to 30 days is orange, more
                                // is subtitle_dark; for example 10 days left gives orange and 45
                                // gives subtitle_dark.
                                timeLeft < 0 -> R.color.progress_gradient_red_start
                                timeLeft <= 30 -> R.color.orange
                                else -> R.color.subtitle_dark
                            }
                    ))
                tvLabel2.text = it.toStringFormat("MMM d, yyyy")
            }
        }

        private fun setLabel3(goal: Goal) {
            // Same pattern as setLabel1 for activities, for example "3/8" in the
            // activities_and_text template with the count in semi-bold.
            val activitiesCount = "${goal.completedActivitiesCount}/${goal.activitiesCount}"

            val activitiesResources = itemView.context.resources.getString(R.string.activities_and_text)
            val activitiesAndText: CharSequence = String.format(activitiesResources, activitiesCount)

            val label3 = activitiesCount.setTextFont(
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                activitiesAndText
            )
            tvLabel3.visibility = View.VISIBLE
            tvLabel3.setTextColor(ContextCompat.getColor(itemView.context,
                if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color))
            tvLabel3.text = label3
        }

        private fun setGoalStatus(goal: Goal) {

            // Reset to visible on every bind, because only the read-only branch hides it and a
            // recycled holder may have it hidden.
            ibOptionsMenu.visibility = View.VISIBLE

            // Checks run in priority order and the first match wins: read-only, then owner and
            // shared with me, then collaborator, then shared by me; a goal matching none hides the
            // chip.
            if (goal.isReadOnly) {
                goalStatus.text = itemView.context.getString(R.string.shared)
                goalStatus.visibility = View.VISIBLE
                ibOptionsMenu.visibility = View.GONE
                goalStatus.backgroundTintList = ContextCompat.getColorStateList(itemView.context,
                        R.color.mystic)
                goalContainer.setBackgroundColor(
                        ContextCompat.getColor(itemView.context, R.color.red_only_item_background_color))
            } else if (goal.isOwner && goal.isSharedWithMe) {
                goalStatus.text = itemView.context.getString(R.string.assigned)
                goalStatus.visibility = View.VISIBLE
                goalStatus.backgroundTintList = ContextCompat.getColorStateList(itemView.context,
                        R.color.scotch_mist)
            } else if (goal.isCollaborator) {
                goalStatus.text = itemView.context.getString(R.string.collaborating)
                goalStatus.visibility = View.VISIBLE
                goalStatus.backgroundTintList = ContextCompat.getColorStateList(itemView.context,
                        R.color.mabel)
            } else if (goal.isSharedByMe) {
                goalStatus.text = itemView.context.getString(R.string.owner)
                goalStatus.visibility = View.VISIBLE
                goalStatus.backgroundTintList = ContextCompat.getColorStateList(itemView.context,
                        R.color.mabel)
            } else {
                goalStatus.visibility = View.GONE
            }

            // The chip opens the share dialog for this goal; when the chip is GONE it cannot be
            // tapped.
            goalStatus.setOnClickListener {
                OpenDialog.openShareItemDialog(goal, shareItemClickListener)
            }

        }

        private fun targetUnitStart(goal: Goal, statsAdapterModel: GoalStatsAdapterModel) {
            // A missing unit gives an empty string, so the text becomes for example "12 " with a
            // trailing space.
            val unitsText = goal.unitObject?.name ?: ""
            // Starts from the model's maxValue plus unit, for example "12 km", and passes it
            // through setTextAppearance four times, each step taking the previous styled text, to
            // set fonts, colour and underline, with the colour picked from the status.
            val noCurrent = setTextAppearance(
                "${statsAdapterModel.maxValue} $unitsText",
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                null,
                isBold = true)
            val units = setTextAppearance(noCurrent,
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_regular),
                null,
                isBold = false)
            val unitsColor = setTextAppearance(units,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = true)
            val targets = setTextAppearance(unitsColor,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = false)
            tvTargetUnitsStart.visibility = View.VISIBLE
            tvTargetUnitsStart.text = targets
        }

        private fun targetUnitEnd(goal: Goal) {
            val target = goal.quantitativeTarget
            val unitsText = goal.unitObject?.name ?: ""

            // Only positive targets are shown; a zero or negative target leaves the view INVISIBLE
            // so its space stays reserved.
            if (target > 0) {
                val targetText = "${noDecimal(target)} $unitsText"

                tvTargetUnitsEnd.visibility = View.VISIBLE
                tvTargetUnitsEnd.text = String.format(itemView.context.resources.getString(R.string.targets), targetText)
            } else {
                tvTargetUnitsEnd.visibility = View.INVISIBLE
            }
        }

        private fun currentUnitStart(goal: Goal) {
            val currentsCount = goal.currentResult
            val unitsText = goal.unitObject?.name ?: ""

            // toInt truncates the current result, so 7.8 is shown as 7.
            val currents = setTextAppearance("${currentsCount.toInt()} $unitsText",
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                null,
                isBold = true)

            val units = setTextAppearance(currents,
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_regular),
                null,
                isBold = false)

            val unitsColor = setTextAppearance(units,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = true)

            val currentsDe = setTextAppearance(unitsColor,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = false)

            // The styled current value is inserted into the currents template and written to
            // tvCurrentUnitsEnd.
            tvCurrentUnitsEnd.visibility = View.VISIBLE
            tvCurrentUnitsEnd.text = String.format(itemView.context.resources.getString(R.string.currents), currentsDe)
        }

        private fun currentUnitEnd(goal: Goal, statsAdapterModel: GoalStatsAdapterModel) {
            // The value shown here is the model's minValue, styled in the same four steps as
            // targetUnitStart and written to tvCurrentUnitsStart.
            val maxValue = statsAdapterModel.minValue
            val unitsText = goal.unitObject?.name ?: ""
            val noCurrent = setTextAppearance("$maxValue $unitsText",
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_semi_bold),
                null,
                isBold = true)

            val units = setTextAppearance(noCurrent,
                ResourcesCompat.getFont(itemView.context, R.font.sf_pro_text_regular),
                null,
                isBold = false)
            val unitsColor = setTextAppearance(units,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = true)
            val targets = setTextAppearance(unitsColor,
                color = ContextCompat.getColor(itemView.context,
                    if (goal.status == "Completed" || goal.status == "On Hold") R.color.text_light else R.color.rv_item_date_text_color),
                isUnderLine = false)

            tvCurrentUnitsStart.visibility = View.VISIBLE
            tvCurrentUnitsStart.text = targets
        }

        private fun setProgressBar(goal: Goal) {
            // Progress is truncated to an Int, so 67.9 shows as 67.
            val goalProgress = goal.progress.toInt()
            progressBar.progress = goalProgress
            when (goal.status) {
                "Completed" -> {
                    progressBar.visibility = View.GONE
                }
                "On Hold" -> {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progressDrawable =
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.progress_bar_background_gray
                        )
                }
                else -> {
                    // Active goals hide the bar at zero progress, and the colour uses the same day
                    // bands as setLabel2: red when past due, orange within 30 days, blue beyond.
                    progressBar.visibility = if (goalProgress > 0) View.VISIBLE else View.GONE
                    val daysBeforeAchieve = goal.daysBeforeAchieveDate()
                    progressBar.progressDrawable =
                        ContextCompat.getDrawable(
                            itemView.context,
                            when {
                                daysBeforeAchieve < 0 -> R.drawable.progress_bar_background_red
                                daysBeforeAchieve <= 30 -> R.drawable.progress_bar_background_orange
                                else -> R.drawable.progress_bar_background_blue
                            }
                        )
                }
            }
        }

        /**
         * Draws the line chart for cumulative goals, replacing the stats strip in the tracking
         * area.
         */
        private fun goalChartBar(statsAdapterModel: GoalStatsAdapterModel) {
            lineProgressRootContainer.visibility = View.VISIBLE
            progressContainer.visibility = View.GONE

            // Checked after the visibility switch, so a null goal still leaves the chart area
            // shown but empty.
            val goal = statsAdapterModel.goal ?: return

            val startingPoint = goal.startingPoint
            val quantitativeTarget = goal.quantitativeTarget
            val currentResult = goal.currentResult

            // A start above the target means counting down: progress is the share of the distance
            // covered, so start 80, target 70, current 75 gives 5 / 10 = 0.5, and current 85 gives
            // 0. Counting up gives current / target, so 30 / 120 = 0.25. Neither branch caps the
            // value at 1.
            val progress = when {
                startingPoint > quantitativeTarget -> {
                    val valueSet = startingPoint - currentResult
                    if (valueSet > 0) {
                        valueSet / (startingPoint - quantitativeTarget)
                    } else 0.0
                }
                quantitativeTarget > 0 -> {
                    currentResult / quantitativeTarget
                }
                else -> {
                    0.0
                }
            }

            val arrayStats = statsAdapterModel.stats
            val minValue = statsAdapterModel.minValue

            // Zeros are added at the front of the model's own list until it holds 7 entries, so 4
            // entries get 3 leading zeros; the padding stays in the model and later binds find it
            // already full.
            if (arrayStats.size < 7) {
                for (i in 0 until 7 - arrayStats.size) {
                    arrayStats.add(0, 0)
                }
            }

            // The chart gets the computed progress, the padded stats and minValue, and is added to
            // lineProgressContainer, which bind emptied beforehand.
            val lineChartView = createLineChart(itemView.context, progress, arrayStats, minValue, lineViewContainer, "MyGoal")
            lineProgressContainer.addView(lineChartView)
        }

        /**
         * Draws one child view per stat entry into progressContainer for goals that are not
         * cumulative.
         */
        private fun setGoalStats(statsAdapterModel: GoalStatsAdapterModel) {
            lineProgressRootContainer.visibility = View.GONE
            progressContainer.visibility = View.VISIBLE

            val arrayStats = statsAdapterModel.stats
            val minValue = statsAdapterModel.minValue

            // Same in-place front padding to 7 entries as in goalChartBar, so the strip always
            // shows at least seven slots.
            if (arrayStats.size < 7) {
                for (i in 0 until 7 - arrayStats.size) {
                    arrayStats.add(0, 0)
                }
            }

            // Only positive entries are shifted by minValue, so zeros, including the padding, stay
            // at zero. For example, [0, 5, 8] with minValue 3 becomes [0, 2, 5]. A copy is shifted,
            // so the model's stats keep their values for the next bind of this goal.
            val shownStats = arrayStats.toMutableList()
            for (i in shownStats.indices){
                if (shownStats[i] > 0){
                    shownStats[i] = shownStats[i] - minValue
                }
            }

            // Each shifted value is passed to createTabChildLayout with its index, adding children
            // in list order to progressContainer, which bind emptied beforehand.
            for ((i, it) in shownStats.withIndex()) {
                createTabChildLayout(
                    progressContainer, it, statsAdapterModel, itemView.context, i, "Goal")
            }
        }
    }

}
