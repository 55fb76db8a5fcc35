/*
 * Binds diary entries into RecyclerView rows and wires each row's actions back to the host through
 * OnClickListener. setDataSet supplies the list and a selected subject, then refreshes everything;
 * onBindViewHolder fills each recycled holder. A row shows either a mood-meter or life-chart
 * sub-list or plain body text, followed by pictures, tag chips, voice records and an access-status
 * badge. The overflow button builds a PopupWindow menu in createPopup, and popupItemClick forwards
 * the diary's objectId to the listener. Because values is lateinit, setDataSet must run before the
 * RecyclerView asks for the item count.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemDiaryDetailBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryLifeChartAdapter
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryMoodMeterAdapter
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.toTime

/**
 * onClickListener receives every menu action and the scroll request; shareItemListener is only
 * handed to the share dialog opened from the status badge.
 */
class DiaryDetailAdapter(
    private val onClickListener: OnClickListener,
    private var shareItemListener: ShareItemDialog.ShareItemClickListener
) : RecyclerView.Adapter<DiaryDetailAdapter.DiaryViewHolder>() {

    /**
     * Reading this before setDataSet throws UninitializedPropertyAccessException, and getItemCount
     * reads it.
     */
    private lateinit var values: List<Diary>
    private var imgList: List<File>? = null
    /**
     * Despite its name, this holds a messageSubject string rather than an index; each bound
     * diary's subject is compared against it.
     */
    private var selectedPos: String? = null
    private lateinit var linearLayoutManager: LinearLayoutManager

    class DiaryViewHolder(binding: ListItemDiaryDetailBinding) : RecyclerView.ViewHolder(binding.root) {
        val timeTv: TextView = binding.diaryDetailTimeTv
        val moreBtn: ImageView = binding.diaryDetailMoreBtn
        val titleTv: TextView = binding.diaryDetailTitleTv
        val descTv: TextView = binding.diaryDetailDescTv
        val imageRV: RecyclerView = binding.diaryDetailsPicturesRv
        val groupHeader: ConstraintLayout = binding.groupHeader
        val diaryItemStatus: TextView = binding.diaryStatus
        /**
         * The same RecyclerView shows both mood-meter and life-chart values, depending on which
         * data the diary carries.
         */
        var rvMoodMeter: RecyclerView = binding.rvDiaryItemMoodMeter
        val tvContainer: ChipGroup = binding.chgTag

        var rvVoiceRecords: RecyclerView = binding.rvVoiceRecords
    }

    /**
     * The four action callbacks receive the diary's objectId; scrollByPos receives the adapter
     * position of the row whose subject matched selectedPos.
     */
    interface OnClickListener {
        fun onDeleteClick(selectedId: Long?)
        fun onEditClick(selectedId: Long?)
        fun onShareClick(selectedId: Long?)
        fun onSocialShareClick(selectedId: Long?, position: Int)
        fun scrollByPos(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaryViewHolder {
        return DiaryViewHolder(
            ListItemDiaryDetailBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: DiaryViewHolder, position: Int) {
        val diary = values[position]
        holder.timeTv.text = diary.messageTime?.toTime()?.toDisplayTimeString(holder.itemView.context)
        holder.titleTv.text = diary.messageSubject

        // emotionsMeter takes precedence, so a diary that carries both a mood meter and a life
        // chart is shown as a mood meter. Only diaries with neither show messageBody as text.
        if (diary.emotionsMeter != null) {
            holder.rvMoodMeter.visibility = View.VISIBLE
            holder.descTv.visibility = View.GONE

            // The sub-list adapter is replaced only when the subject is exactly "My Mood"; the
            // comparison is case-sensitive.
            if (diary.messageSubject == "My Mood") {
                if (diary.emotionsMeter != null) {
                    // This return leaves onBindViewHolder entirely. For that row, the images,
                    // status badge, menu listener, tags, voice records, coach mark and header
                    // background are not bound.
                    val list = diary.emotionsMeter?.emotionsMeterAllValueList ?: return
                    holder.rvMoodMeter.apply {
                        adapter = DiaryMoodMeterAdapter(list, View.OnClickListener {})
                    }
                }
            }
        } else if (diary.newLifeChart != null) {
            holder.rvMoodMeter.visibility = View.VISIBLE
            holder.descTv.visibility = View.GONE
            if (diary.messageSubject == "My Life Chart") {
                // As with the mood meter, a null list returns from the whole bind, skipping
                // everything below.
                val list = diary.newLifeChart?.lifeChartAllValueList ?: return
                holder.rvMoodMeter.apply {
                    adapter = DiaryLifeChartAdapter(list, View.OnClickListener {})
                }
            }
        } else {
            holder.rvMoodMeter.visibility = View.GONE
            holder.descTv.visibility = View.VISIBLE
            holder.descTv.text = diary.messageBody
        }

        // This runs on every bind of the matching row while selectedPos is unchanged, not only the
        // first time.
        if (selectedPos == diary.messageSubject) {
            onClickListener.scrollByPos(position)
        }

        // The pictures adapter receives the whole diary, not just imageFile.
        if (!diary.imageFile.isNullOrEmpty()) {
            holder.imageRV.visibility = View.VISIBLE
            holder.imageRV.adapter = DiaryDetailsPicturesAdapter(diary)
        } else {
            holder.imageRV.visibility = View.GONE
        }
        bindDiaryAccess(holder.itemView.context, holder.diaryItemStatus, holder.moreBtn, diary)

        // isReadOnly becomes createPopup's hiddenVisibility, so read-only diaries get a reduced
        // menu.
        holder.moreBtn.setOnClickListener { v ->
            if (diary.isReadOnly) {
                createPopup(holder.itemView.context, v, diary, position, true)
            } else {
                createPopup(holder.itemView.context, v, diary, position, false)
            }
        }
        // Only the empty string hides the tags. A null value passes this check, shows the
        // container and yields a null list, so no chips are added. For example, "work,health"
        // becomes two chips, "work" and "health". No trimming is done, so "a, b" gives " b".
        if (diary.tagsDisplayValue != "") {
            holder.tvContainer.visibility = View.VISIBLE
            val tagsList = diary.tagsDisplayValue?.split(",")
            // Clears chips left from the diary this recycled holder showed before; without it,
            // tags would accumulate.
            if (holder.tvContainer.childCount > 0) {
                holder.tvContainer.removeAllViews()
            }
            createTextView(holder.itemView.context, tagsList, holder.tvContainer)
        } else holder.tvContainer.visibility = View.GONE

        // A fresh PlayerAdapter is created on every bind, with a listener that holds this diary
        // and this adapter.
        val playerListener: PlayerClickListener = DiaryPlayerListener(diary, this)
        val playerAdapter = PlayerAdapter(playerListener)
        holder.rvVoiceRecords.adapter = playerAdapter
        playerAdapter.setDataSet(diary.audioList)

        // Only the first row registers a coach mark on its overflow button. A read-only first row
        // registers an empty item at the same view position instead.
        if (position == 0) {
            if (!diary.isReadOnly) {
                CoachMarkController.coachMarkViewList(
                    CoachMarkModel(
                        holder.moreBtn,
                        holder.itemView.context.getString(R.string.edit_or_share_entry),
                        getViewPosition("DF_RV_BURGER"),
                        Page.PageNames.DiaryDetailFragment
                    )
                )
            } else {
                CoachMarkController.addEmptyItemDiaryDetailFragment(getViewPosition("DF_RV_BURGER"))
            }
        }
        // Unrecognised flavors fall back to the GoalsWizard background.
        val background = when (ApplicationUtil.getFlavor()) {
            "GoalsWizard" -> R.drawable.journal_item_top_background_gw
            "SuccessWizard" -> R.drawable.journal_item_top_background_sw
            "ProductivityWizard" -> R.drawable.journal_item_top_background_pw
            else -> R.drawable.journal_item_top_background_gw
        }
        holder.groupHeader.background = ContextCompat.getDrawable(holder.itemView.context, background)
        // SRC_IN keeps the drawable's shape and replaces its colour with the card-details colour.
        holder.groupHeader.background.setColorFilter(
            ContextCompat.getColor(holder.itemView.context, ApplicationUtil.getColor().cardDetailsColor),
            PorterDuff.Mode.SRC_IN
        )
    }

    override fun getItemCount(): Int {
        return values.size
    }

    /**
     * There is no diffing: each call replaces the list and redraws every row.
     */
    fun setDataSet(values: List<Diary>, selectedPos: String?, linearLayoutManager: LinearLayoutManager) {
        this.values = values
        this.selectedPos = selectedPos
        this.linearLayoutManager = linearLayoutManager
        notifyDataSetChanged()
    }

    /**
     * This only stores the list; no refresh is triggered.
     */
    fun setImageDataSet(imgList: List<File>?) {
        this.imgList = imgList
    }

    /**
     * hiddenVisibility is true for read-only diaries and shrinks the menu to the delete entry
     * alone.
     */
    private fun createPopup(
        context: Context,
        anchorView: View,
        diary: Diary,
        position: Int,
        hiddenVisibility: Boolean,
    ) {
        val binding = DialogEditBinding.inflate(LayoutInflater.from(context), null, false)

        val viewRoot = binding.root
        val popUp = PopupWindow(
            viewRoot,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )
        // The anchor's vertical position in the window decides whether the menu opens above or
        // below it.
        val location = IntArray(2)
        anchorView.getLocationInWindow(location)
        val locationWindowY = location[1]
        val numberItems: Int
        val visibility: Int
        // numberItems feeds the height estimate used when the menu opens upward: 1 entry for
        // read-only, 4 otherwise.
        if (hiddenVisibility) {
            numberItems = 1
            visibility = View.GONE
        } else {
            numberItems = 4
            visibility = View.VISIBLE
        }
        val screenHeight = context.resources.displayMetrics.heightPixels
        // For example, a 2400 px tall display gives 1600, so anchors below y=1600 open the menu
        // upward.
        val screenHeightInTwoThirds = screenHeight * 2 / 3
        val layoutParams = (binding.dialogContainer.layoutParams as LinearLayout.LayoutParams)
        // Edit is offered only for writable diaries that are neither mood-meter nor life-chart
        // entries. Its bottom view becomes INVISIBLE rather than GONE, so it still takes up space.
        val isEditVisible =
            !hiddenVisibility && diary.emotionsMeter == null && diary.newLifeChart == null
        binding.editBottomView.visibility = if (isEditVisible) View.VISIBLE else View.INVISIBLE
        binding.dialogHintEditTv.visibility = if (isEditVisible) View.VISIBLE else View.GONE
        if (isEditVisible) {
            binding.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
        }

        // When hiddenVisibility is true, visibility is GONE, so share is visible exactly when the
        // diary is writable.
        val shareVisibility = if (!hiddenVisibility) View.VISIBLE else visibility

        binding.shareBottomView.visibility = shareVisibility
        binding.dialogHintShareContainer.visibility = shareVisibility
        if (shareVisibility == View.VISIBLE) {
            binding.dialogHintShareIv.setImageResource(R.drawable.ic_am_share)
        }

        // This resolves to the same value as shareVisibility, so social share and share always
        // appear or disappear together.
        val socialShareVisibility = if (!hiddenVisibility) View.VISIBLE else shareVisibility

        binding.socialShareBottomView.visibility = socialShareVisibility
        binding.dialogHintSocialShareContainer.visibility = socialShareVisibility
        if (socialShareVisibility == View.VISIBLE) {
            binding.dialogHintSocialShareIv.setImageResource(R.drawable.ic_am_sendprint)
        }

        // Delete has no visibility switch, so it appears in every menu.
        binding.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)

        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true

        // Listeners are attached before the popup is shown, so every entry works as soon as it
        // appears.
        popupItemClick(binding, popUp, diary.objectId, position)

        // Height estimate for the upward case: container plus background, plus numberItems times
        // (divider plus text row), plus 70 px. The negative y offset lifts the popup by that
        // amount above the anchor.
        if (locationWindowY > screenHeightInTwoThirds) {
            val screenHeightContainerNotTop =
                context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height) +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * numberItems +
                        context.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) * numberItems +
                        50 +
                        20
            // The rotated background is used when the menu opens above the anchor.
            binding.dialogBackground.background =
                ContextCompat.getDrawable(context, R.drawable.ic_popover_base_rotate)
            // Read-only menus get a 20 px margin, full menus 80 px. Upward menus place it at the
            // bottom, downward ones at the top.
            if (hiddenVisibility)
                layoutParams.setMargins(0, 0, 0, 20)
            else
                layoutParams.setMargins(0, 0, 0, 80)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // The -300 x offset shifts the popup left of the anchor.
            popUp.showAsDropDown(anchorView, -300, -screenHeightContainerNotTop, Gravity.TOP)
        } else {
            binding.dialogBackground.background = ContextCompat.getDrawable(context, R.drawable.ic_popover_base)
            if (hiddenVisibility)
                layoutParams.setMargins(0, 20, 0, 0)
            else
                layoutParams.setMargins(0, 80, 0, 0)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // Below the anchor, the fixed -85 y offset makes the popup overlap the button
            // slightly.
            popUp.showAsDropDown(anchorView, -300, -85, Gravity.BOTTOM)
        }
        // Reassigning layoutParams applies the margin changes made above.
        binding.dialogContainer.layoutParams = layoutParams
        popUp.dimBehind()
    }

    private fun bindDiaryAccess(
        context: Context,
        diaryItemStatus: TextView,
        moreBtn: ImageView,
        diary: Diary
    ) {
        // Branch order sets precedence. A read-only diary shows "shared" even if it is also a
        // collaborator's or shared by the user.
        when {
            diary.isReadOnly -> {
                diaryItemStatus.text = context.getString(R.string.shared)
                diaryItemStatus.visibility = View.VISIBLE
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
            }
            // Both flags must be true; an owner whose diary is not shared with them falls through
            // to the later checks.
            diary.isOwner && diary.isSharedWithMe -> {
                diaryItemStatus.text = context.getString(R.string.assigned)
                diaryItemStatus.visibility = View.VISIBLE
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.scotch_mist)
            }
            diary.isCollaborator -> {
                diaryItemStatus.text = context.getString(R.string.collaborating)
                diaryItemStatus.visibility = View.VISIBLE
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            }
            // Collaborating and owner badges use the same tint and differ only in text.
            diary.isSharedByMe -> {
                diaryItemStatus.text = context.getString(R.string.owner)
                diaryItemStatus.visibility = View.VISIBLE
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            }
            else -> {
                diaryItemStatus.visibility = View.GONE
            }
        }
        // The listener is set even when the status is GONE.
        diaryItemStatus.setOnClickListener {
            OpenDialog.openShareItemDialog(
                diary,
                shareItemListener
            )
        }
    }

    /**
     * Each entry dismisses the popup before calling back, so the callback runs with the menu
     * already closed.
     */
    private fun popupItemClick(
        mView: DialogEditBinding,
        popUp: PopupWindow,
        objectId: Long,
        position: Int
    ) {
        mView.dialogHintEditTv.setOnClickListener {
            popUp.dismiss()
            onClickListener.onEditClick(objectId)
        }
        mView.dialogHintDeleteTv.setOnClickListener {
            popUp.dismiss()
            onClickListener.onDeleteClick(objectId)
        }

        mView.dialogHintShareTv.setOnClickListener {
            popUp.dismiss()
            onClickListener.onShareClick(objectId)
        }

        mView.dialogHintSocialShareTv.setOnClickListener {
            popUp.dismiss()
            // Only social share also receives the adapter position.
            onClickListener.onSocialShareClick(objectId, position)
        }
    }

    /**
     * One LayoutParams instance is shared by every chip, each with a 10 px right margin. Padding
     * is in pixels and textSize is in sp.
     */
    private fun createTextView(context: Context, tagsList: List<String>?, linearLayout: ChipGroup) {
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.setMargins(0, 0, 10, 0)
        tagsList?.indices?.forEach { i ->
            val textView = TextView(context).also {
                it.layoutParams = params
                it.alpha = 0.8F
                it.background = ContextCompat.getDrawable(context, R.drawable.button_style_color)
                it.setTextColor(ContextCompat.getColor(context, R.color.text_color))
                it.typeface = Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL)
                it.textSize = 13F
                it.setPadding(8, 2, 8, 2)
                it.text = tagsList[i]
            }
            linearLayout.addView(textView)
        }
    }
}
