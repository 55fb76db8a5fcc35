/*
 * Turns a map of date keys to diary entries into a list with one row per date, and builds a
 * sub-view inside that row for each entry of that day. The caller must call setDataSet before the
 * RecyclerView queries the adapter, because getItemCount reads the lateinit map. For each entry,
 * onBindViewHolder shows a mood meter, a life chart or a text body, adds tag chips to the row and
 * attaches a PlayerAdapter for its audio list. Entry clicks pass the subject string to
 * OnClickListener, and status-label clicks open the share dialog with shareItemListener.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemDiaryBinding
import com.dorsafen.goalswizard.databinding.ListItemDiarySubBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryLifeChartAdapter
import com.dorsafen.goalswizard.ui.main.journal.lists.DiaryMoodMeterAdapter
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime

class DiaryAdapter(
    private val onClickListener: OnClickListener,
    private var shareItemListener: ShareItemDialog.ShareItemClickListener,
) :
    RecyclerView.Adapter<DiaryAdapter.DiaryViewHolder>() {

    /**
     * Set in onCreateViewHolder and reused in onBindViewHolder to inflate sub-rows; a holder is
     * always created before it is bound, so the inflater exists by then.
     */
    private lateinit var inflater: LayoutInflater
    /**
     * Keys are date strings that toDate parses; row order is the map's iteration order.
     */
    private lateinit var values: Map<String, List<Diary>>

    class DiaryViewHolder(val binding: ListItemDiaryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        val tvDay: TextView = binding.diaryDayTv
        val tvDate: TextView = binding.diaryDateTv
        val subContainer: LinearLayout = binding.diarySubContainer
        val groupHeader: ConstraintLayout = binding.groupHeader
        val diaryItemStatus: TextView = binding.diaryStatus
        val tvContainer: ChipGroup = binding.chgTag
    }

    interface OnClickListener {
        fun onClick(selectedPos: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaryViewHolder {
        inflater = LayoutInflater.from(parent.context)
        val binding = ListItemDiaryBinding.inflate(inflater, parent, false)
        return DiaryViewHolder(binding)
    }

    /**
     * Counts days (map keys), not individual diary entries.
     */
    override fun getItemCount() = values.size

    /**
     * Only swaps the reference; nothing here notifies the RecyclerView, so the caller has to
     * trigger the refresh.
     */
    fun setDataSet(values: Map<String, List<Diary>>) {
        this.values = values
    }

    override fun onBindViewHolder(holder: DiaryViewHolder, position: Int) {
        // elementAt walks the key set on every bind, so lookup cost grows with position.
        val id = values.keys.elementAt(position)
        val list =  values[id]

        val date = id.toDate()
        holder.tvDay.text = date?.toStringFormat("EEEE")
        holder.tvDate.text = " | ${date?.toStringFormat("MMM d, yyyy")}"
        // Holders are recycled, so sub-rows and chips from a previously bound day are removed
        // before rebuilding; without this they would pile up.
        holder.subContainer.removeAllViews()
        holder.tvContainer.removeAllViews()
        holder.tvContainer.isVisible = false

        if (!list.isNullOrEmpty()) {
            for (i in 0 until list.size) {
                val item = list[i]
                val view = ListItemDiarySubBinding.inflate(inflater, holder.subContainer, false)
                view.diarySubTitleTv.text = item.messageSubject
                view.diarySubTimeTv.text =
                    item.messageTime?.toTime()?.toDisplayTimeString(holder.itemView.context)
                // Hidden only for the first entry: with entries 0, 1 and 2 it shows on 1 and 2.
                view.diarySubDescV.isVisible = i != 0

                view.diarySubContainerLl.setOnClickListener {
                    onClickListener.onClick(item.messageSubject ?: "")
                }

                holder.subContainer.addView(view.root)
                // Every entry writes to the same row-level status label, so after the loop it
                // reflects the last entry of the day.
                bindDiaryAccess(holder.itemView.context, holder.diaryItemStatus, item)

                // Branches are tried in order, so an entry that has both emotionsMeter and
                // newLifeChart is shown as a mood meter.
                when {
                    item.emotionsMeter != null -> {
                        view.rvDiaryMoodMeter.isVisible = true
                        view.diarySubDescTv.isVisible = false

                        // The list is made visible for any entry with emotionsMeter, but it gets a
                        // new adapter only when the subject is exactly "My Mood".
                        if (item.messageSubject == "My Mood" && item.emotionsMeter != null) {
                            view.rvDiaryMoodMeter.adapter =
                                item.emotionsMeter?.emotionsMeterHalfValueList?.let {
                                    // Tapping the meter reports the same subject as tapping the
                                    // sub-row.
                                    DiaryMoodMeterAdapter(it) { onClickListener.onClick(item.messageSubject ?: "") }
                                }
                        }
                    }

                    item.newLifeChart != null -> {
                        view.rvDiaryMoodMeter.isVisible = true
                        view.diarySubDescTv.isVisible = false

                        // As with the mood meter, the chart adapter is set only for the exact
                        // subject "My Life Chart".
                        if (item.messageSubject == "My Life Chart") {
                            view.rvDiaryMoodMeter.adapter =
                                item.newLifeChart?.lifeChartHalfValueList?.let {
                                    DiaryLifeChartAdapter(it) { onClickListener.onClick(item.messageSubject ?: "") }
                                }
                        }
                    }

                    else -> {
                        view.rvDiaryMoodMeter.isVisible = false
                        view.diarySubDescTv.isVisible = true
                        // A null or empty body hides the description that was just made visible.
                        if (item.messageBody.isNullOrEmpty()) {
                            view.diarySubDescTv.isVisible = false
                        } else {
                            view.diarySubDescTv.text = item.messageBody
                        }
                    }
                }

                // A null value also enters this branch; split then yields null and createTextView
                // adds no chips, although the group is still shown. Example: "work,health" gives
                // two chips.
                if (item.tagsDisplayValue != "") {
                    holder.tvContainer.isVisible = true
                    val strArray = item.tagsDisplayValue?.split(",")

                    createTextView(holder.itemView.context, strArray, holder.tvContainer)
                } else {
                    // Chips added for earlier entries of the same day stay in the group, so it
                    // stays visible if any exist.
                    holder.tvContainer.isVisible = holder.tvContainer.childCount > 0
                }

                // Each entry gets its own player adapter; its clicks go through
                // DiaryPlayerClickListener, which receives the entry and this adapter.
                val playerAdapter = PlayerAdapter(DiaryPlayerClickListener(item, this))
                view.rvVoiceRecords.adapter = playerAdapter
                playerAdapter.setDataSet(item.audioList)
            }
        }

        // The header drawable depends on the flavor name, with the _gw drawable for any flavor not
        // listed.
        holder.groupHeader.background = ContextCompat.getDrawable(
            holder.itemView.context, when (ApplicationUtil.getFlavor()) {
            "SuccessWizard" -> R.drawable.journal_item_top_background_sw
            "ProductivityWizard" -> R.drawable.journal_item_top_background_pw
            else -> R.drawable.journal_item_top_background_gw
        }
        )
        // SRC_IN keeps the drawable's shape and replaces its colour with the theme's card details
        // colour.
        holder.groupHeader.background.setColorFilter(
            ContextCompat.getColor(holder.itemView.context, ApplicationUtil.getColor().cardDetailsColor()),
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * Checks run in order and the first match wins: a read-only entry shows "shared" even if it is
     * also a collaborator, and owner plus shared-with-me comes before collaborator. The click
     * listener is attached in every case, including when the label is hidden.
     */
    private fun bindDiaryAccess(context: Context, diaryItemStatus: TextView, diary: Diary) {
        when {
            diary.isReadOnly -> {
                diaryItemStatus.text = context.getString(R.string.shared)
                diaryItemStatus.isVisible = true
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mystic)
            }
            diary.isOwner && diary.isSharedWithMe -> {
                diaryItemStatus.text = context.getString(R.string.assigned)
                diaryItemStatus.isVisible = true
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.scotch_mist)
            }
            diary.isCollaborator -> {
                diaryItemStatus.text = context.getString(R.string.collaborating)
                diaryItemStatus.isVisible = true
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            }
            diary.isSharedByMe -> {
                diaryItemStatus.text = context.getString(R.string.owner)
                diaryItemStatus.isVisible = true
                diaryItemStatus.backgroundTintList =
                    ContextCompat.getColorStateList(context, R.color.mabel)
            }
            else -> {
                diaryItemStatus.isVisible = false
            }
        }

        diaryItemStatus.setOnClickListener() {
            OpenDialog.openShareItemDialog(diary, shareItemListener)
        }
    }

    /**
     * Adds one chip-like TextView per tag string to the ChipGroup and never removes existing
     * children, which onBindViewHolder clears. Strings are not trimmed, so "a, b" yields " b".
     */
    private fun createTextView(context: Context, text: List<String>?, linearLayout: ChipGroup) {
        // One LayoutParams instance is shared by every TextView created in this call.
        val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Margins and padding here are raw pixel values, not dp.
        layoutParams.setMargins(0, 0, 10, 0)
        text?.let {
            for (i in it.indices) {
                // Each tag gets a fresh TextView, since a view can have only one parent.
                val textView = TextView(context)
                textView.layoutParams = layoutParams
                textView.alpha = 0.8f
                textView.background =
                    ContextCompat.getDrawable(context, R.drawable.button_style_color)
                textView.setTextColor(ContextCompat.getColor(context, R.color.text_color))
                textView.setTypeface(
                    Typeface.create(
                        "sf_pro_display_regular-serif-light",
                        Typeface.NORMAL
                    )
                )
                textView.textSize = 13f
                textView.setPadding(8, 2, 8, 2)
                textView.text = it[i]
                linearLayout.addView(textView)
            }
        }
    }
}
