/*
 * Shows a list of journal notes in a RecyclerView and turns taps on each row into position-based
 * callbacks. onBindViewHolder fills a row from its Note: category icon, text, formatted date,
 * access badge, tag chips, the first image (collapsed or expanded), a nested voice-record list and
 * a header tinted for the build flavor. The "more" icon opens a PopupWindow whose entries pass the
 * row position to OnClickListener, and the badge opens the share dialog. The adapter holds the
 * caller's list and each Note's showImage flag, so changes to either show up only after updateData
 * or notifyItemChanged.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.ChipGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemNotesBinding
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerAdapter
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat

/**
 * Reads notes by index on every bind, so whoever owns the list changes it and then calls
 * updateData. Both listeners may be null, in which case the matching taps do nothing beyond
 * closing the popup.
 */
class NotesAdapter(
    private val notes: List<Note>,
    private val onClickListener: OnClickListener?,
    private var shareItemListener: ShareItemDialog.ShareItemClickListener?
) :
    RecyclerView.Adapter<NotesAdapter.ViewHolderNotes>(), RecyclerViewSwipeMenu.Callback {

    /**
     * Both fields are filled from the parent's resources each time a holder is created in
     * onCreateViewHolder.
     */
    private var deleteItemColor: Int = 0
    private var deleteItemText: String = ""

    /**
     * Reports the whole notes list as changed, so every row is drawn again from it.
     */
    fun updateData() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderNotes {

        deleteItemText = parent.context.getString(R.string.delete)
        deleteItemColor = ContextCompat.getColor(parent.context, R.color.red)

        return ViewHolderNotes(
            ListItemNotesBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    override fun onBindViewHolder(holder: ViewHolderNotes, position: Int) {

        // Every click listener set below captures this position as it was at bind time.
        val note = notes[position]
        // The icon is set only when the note has a type, and getIconId chooses it from the type's
        // strId.
        note.noteType?.let { category -> holder.ivCategoryIcon.setImageResource(getIconId(category)) }
        holder.tvDesc.text = note.value
        val context = holder.itemView.context
        bindNoteAccess(context, holder.noteItemStatus, note)
        try {
            // The date is written only when it is non-blank and toDate parses it; the pattern
            // gives the weekday name, a bar, the short month, the day, a comma and the year. A
            // parse exception is printed and the row keeps its previous date text.
            if (!note.date.isNullOrEmpty() && !(note.date ?: return).isBlank()) {
                holder.tvDate.text =
                    toDate(note.date ?: return)?.toStringFormat("EEEE | MMM d, yyyy")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Tags come as one comma-separated string, so "work,health" becomes two chips. Old chips
        // are removed first so that a recycled holder does not add to them. An empty string hides
        // the group but keeps its space, and a null value leaves the group visible with no chips
        // added.
        if (note.tagsDisplayValue != "") {
            holder.tvContainer.visibility = View.VISIBLE
            val splitChips: List<String>? = note.tagsDisplayValue?.split(",")
            if (holder.tvContainer.childCount > 0)
                holder.tvContainer.removeAllViews()
            createTextView(holder.itemView.context, splitChips, holder.tvContainer)
        } else {
            holder.tvContainer.visibility = View.INVISIBLE
        }
        // Read-only notes pass onlyDelete = true, so their popup offers only the delete entry.
        holder.actionMore.visibility = View.VISIBLE
        holder.actionMore.setOnClickListener { v ->
            createPopup(
                holder.itemView.context,
                v, note.isReadOnly, position
            )
        }
        holder.itemView.setOnClickListener { onClickListener?.onClickEdit(position) }

        // Only the first image of the note is shown, and without an image the container is removed
        // from the layout.
        val image = if (note.imageList.isNotEmpty()) note.imageList[0] else null

        holder.noteDetailImgContainer.visibility = if (image != null) View.VISIBLE else View.GONE

        holder.noteDetailImgContainer.buttonEnable(note.showImage)

        // While collapsed, the "show more" hint is visible and the container is 40dp high. Once
        // expanded, the container wraps its content and gets an 8dp bottom margin, which applies
        // only when its params are LinearLayout params.
        holder.noteShowMoreImage.visibility = if (!note.showImage) View.VISIBLE else View.GONE

        val layoutParams = holder.noteDetailImgContainer.layoutParams
        layoutParams.height =
            if (!note.showImage) convertDpToPixel(40f, holder.itemView.context).toInt()
            else LinearLayout.LayoutParams.WRAP_CONTENT
        if (layoutParams is LinearLayout.LayoutParams)
            layoutParams.bottomMargin =
                if (note.showImage) convertDpToPixel(8f, holder.itemView.context).toInt() else 0
        holder.noteDetailImgContainer.layoutParams = layoutParams

        if (image != null)
            loadImage(holder.itemView.context, image, image.toBitmap(), imageView = holder.noteDetailIv)

        // Tapping a collapsed image sets showImage on the Note itself and rebinds just this row.
        // The flag stays on the Note when the holder is recycled, and tapping an image that is
        // already expanded does nothing.
        holder.noteDetailImgContainer.setOnClickListener {
            if (!note.showImage) {
                note.showImage = true
                notifyItemChanged(position)
            }
        }

        // Each bind builds a new PlayerAdapter for this note's audio list, and its listener gets
        // both the note and this adapter.
        val adapter = PlayerAdapter(NotesPlayerClickListener(note, this))
        holder.rvVoiceRecords.adapter = adapter
        adapter.setDataSet(note.audioList)

        // The header background is chosen from the flavor name, and any flavor other than the two
        // listed falls back to the "gw" drawable.
        holder.groupHeader.background =
            ContextCompat.getDrawable(
                holder.itemView.context,
                when (ApplicationUtil.getFlavor()) {
                    "SuccessWizard" -> R.drawable.journal_item_top_background_sw
                    "ProductivityWizard" -> R.drawable.journal_item_top_background_pw
                    else -> R.drawable.journal_item_top_background_gw
                }
            )
        // SRC_IN keeps the drawable's shape and alpha but paints it in the card-details color.
        holder.groupHeader.background.setColorFilter(
            ContextCompat.getColor(
                holder.itemView.context,
                ApplicationUtil.getColor().cardDetailsColor()
            ),
            PorterDuff.Mode.SRC_IN
        )
    }

    /**
     * The first matching case wins, in this order: read-only, owner and shared with me,
     * collaborator, shared by me. A read-only note that is also a collaboration therefore shows
     * "shared". Without any of these flags the badge is GONE, yet the click listener is still set.
     */
    private fun bindNoteAccess(context: Context, noteItemStatus: TextView, note: Note) {
        noteItemStatus.run {
            when {
                note.isReadOnly -> {
                    text = context.getString(R.string.shared)
                    visibility = View.VISIBLE
                    backgroundTintList = ContextCompat.getColorStateList(context, R.color.mystic)
                }
                note.isOwner && note.isSharedWithMe -> {
                    text = context.getString(R.string.assigned)
                    visibility = View.VISIBLE
                    backgroundTintList =
                        ContextCompat.getColorStateList(context, R.color.scotch_mist)
                }
                note.isCollaborator -> {
                    text = context.getString(R.string.collaborating)
                    visibility = View.VISIBLE
                    backgroundTintList = ContextCompat.getColorStateList(context, R.color.mabel)
                }
                note.isSharedByMe -> {
                    text = context.getString(R.string.owner)
                    visibility = View.VISIBLE
                    backgroundTintList = ContextCompat.getColorStateList(context, R.color.mabel)
                }
                else -> visibility = View.GONE
            }
            setOnClickListener {
                // The share dialog opens only while shareItemListener is set; otherwise a tap on
                // the badge does nothing.
                if (shareItemListener != null)
                    OpenDialog.openShareItemDialog(note, shareItemListener ?: return@setOnClickListener)
            }
        }
    }

    /**
     * Adds one TextView chip per string to the group, and a null list adds nothing. All chips
     * share a single LayoutParams object with a 10px right margin, and their padding is also in
     * raw pixels.
     */
    private fun createTextView(context: Context, parts: List<String>?, linearLayout: ChipGroup) {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(0, 0, 10, 0)
        parts?.let {
            for (i in it.indices) {
                val textView = TextView(context)
                textView.layoutParams = layoutParams
                textView.alpha = 0.8f
                textView.background =
                    ContextCompat.getDrawable(context, R.drawable.button_style_color)
                textView.setTextColor(ContextCompat.getColor(context, R.color.text_color))
                textView.typeface =
                    Typeface.create("sf_pro_display_regular-serif-light", Typeface.NORMAL)
                textView.textSize = 13f
                textView.setPadding(8, 2, 8, 2)
                textView.text = it[i]
                linearLayout.addView(textView)
            }
        }
    }

    private fun createPopup(context: Context, anchor: View, onlyDelete: Boolean, position: Int) {
        val dialogEditBinding = DialogEditBinding.inflate(LayoutInflater.from(context), null, false)
        val mView: View = dialogEditBinding.root
        val popUp = PopupWindow(mView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)

        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val y = location[1]
        val minus = if (onlyDelete) 1 else 4
        // The threshold is two thirds of the screen height, so on a 1920px-tall screen an anchor
        // at y = 1400 is past 1280 and opens upward.
        val height = context.resources.displayMetrics.heightPixels * 2 / 3
        val param = dialogEditBinding.dialogContainer.layoutParams as LinearLayout.LayoutParams
        dialogEditBinding.editBottomView.visibility = if (!onlyDelete) View.VISIBLE else View.INVISIBLE
        dialogEditBinding.dialogHintEditTv.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        if(!onlyDelete)
            dialogEditBinding.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
        dialogEditBinding.shareBottomView.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        dialogEditBinding.dialogHintShareContainer.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        if(!onlyDelete)
            dialogEditBinding.dialogHintShareIv.setImageResource(R.drawable.ic_am_share)
        dialogEditBinding.dialogHintAddTodoBottomView.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        dialogEditBinding.dialogHintAddTodoContainer.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        if(!onlyDelete)
            dialogEditBinding.dialogHintAddTodoIv.setImageResource(R.drawable.ic_am_add_activity)
        dialogEditBinding.socialShareBottomView.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        dialogEditBinding.dialogHintSocialShareContainer.visibility = if (!onlyDelete) View.VISIBLE else View.GONE
        if(!onlyDelete)
            dialogEditBinding.dialogHintSocialShareIv.setImageResource(R.drawable.ic_am_sendprint)
        dialogEditBinding.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)

        popUp.isTouchable = true
        popUp.isFocusable = true
        popUp.isOutsideTouchable = true

        // In the lower third of the screen the popup opens above the anchor
        if (y > height) {
            // Estimated popup height in pixels: container plus background plus (divider + text
            // row) times minus, plus 70. It is then used as a negative y offset, so the popup ends
            // just above the anchor.
            val popupHeight = (context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height) +
                    context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height) +
                    context.resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * minus +
                    context.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) * minus + 70)

            // The rotated background is used for the upward popup, and the container's margin
            // moves to the bottom, 20px or 80px depending on how many rows are shown.
            dialogEditBinding.dialogBackground.background = ContextCompat.getDrawable(context ,R.drawable.ic_popover_base_rotate)
            param.setMargins(0, 0, 0, if (onlyDelete) 20 else 80)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            // A -300px x offset moves the popup to the left of the anchor in both branches.
            popUp.showAsDropDown(
                anchor,
                -300,
                -popupHeight,
                Gravity.TOP
            )
        } else {
            // In the downward branch the margin goes on top instead, and the popup is pulled 85px
            // up over the anchor.
            dialogEditBinding.dialogBackground.background = ContextCompat.getDrawable(context ,R.drawable.ic_popover_base)
            param.setMargins(0, if (onlyDelete) 20 else 80, 0, 0)
            popUp.isTouchable = true
            popUp.isFocusable = true
            popUp.isOutsideTouchable = true
            popUp.showAsDropDown(
                anchor,
                -300,
                -85,
                Gravity.BOTTOM
            )
        }
        popupItemClick(dialogEditBinding, popUp, position)
        // The params are assigned back after setMargins so that the changed margins are applied.
        dialogEditBinding.dialogContainer.layoutParams = param

        popUp.dimBehind()
    }

    /**
     * Each entry sends the position captured at bind time to the matching callback and then
     * dismisses the popup. If there is no listener, a tap only dismisses it.
     */
    private fun popupItemClick(mView: DialogEditBinding, popUp: PopupWindow, position: Int) {
        mView.dialogHintEditTv.setOnClickListener {
            onClickListener?.onClickEdit(position)
            popUp.dismiss()
        }
        mView.dialogHintShareTv.setOnClickListener {
            onClickListener?.onClickShare(position)
            popUp.dismiss()
        }
        mView.dialogHintAddTodoTv.setOnClickListener {
            onClickListener?.onClickAddTodo(position)
            popUp.dismiss()
        }
        mView.dialogHintSocialShareTv.setOnClickListener {
            onClickListener?.onClickSendPrint(position)
            popUp.dismiss()
        }
        mView.dialogHintDeleteTv.setOnClickListener {
            onClickListener?.onClickDelete(position)
            popUp.dismiss()
        }
    }

    /**
     * Maps the note type's strId to an icon, and any unknown id gets the "no category" icon.
     */
    @DrawableRes
    private fun getIconId(category: NoteType): Int {
        return when (category.strId) {
            "concern" -> R.drawable.ic_concerns
            "idea" -> R.drawable.ic_ideas
            "note" -> R.drawable.ic_note
            "question" -> R.drawable.ic_questions
            "thank" -> R.drawable.ic_thanks
            else -> R.drawable.ic_note_no_category
        }
    }

    /**
     * Every row offers the same swipe menu, whatever its position.
     */
    override fun getMenuForPosition(position: Int) = R.menu.swipe_menu_note_item
    /**
     * Holds references to the row's binding views so that binds do not look them up again.
     */
    class ViewHolderNotes(val binding: ListItemNotesBinding): RecyclerView.ViewHolder(binding.root) {
        val ivCategoryIcon = binding.journalNoteCatIv
        val tvDate = binding.journalNoteDateTv
        val tvDesc = binding.journalNoteDescTv
        val noteItemStatus = binding.noteStatus
        val tvContainer = binding.chgTag
        val groupHeader: ConstraintLayout = binding.groupHeader
        val rvVoiceRecords: RecyclerView = binding.rvVoiceRecords
        val actionMore = binding.journalNoteMoreIv
        val noteDetailImgContainer = binding.noteDetailImgContainer
        val noteDetailIv = binding.noteDetailIv
        val noteShowMoreImage = binding.noteShowMoreImage
    }

    /**
     * Each callback receives the adapter position of the row as it was when bound.
     */
    interface OnClickListener {
        fun onClickEdit(position: Int)
        fun onClickShare(position: Int)
        fun onClickAddTodo(position: Int)
        fun onClickDelete(position: Int)
        fun onClickSendPrint(position: Int)
    }
}
