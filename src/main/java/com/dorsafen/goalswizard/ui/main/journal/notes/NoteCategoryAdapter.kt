/*
 * Shows note categories as a selectable list, where each row gets an icon chosen from its strId
 * and is styled by whether its name equals the name passed to setCatName. Tapping a row reports
 * its position through onClickListener. Rows for non-default categories also show an option icon.
 * That icon opens a popup with edit and delete actions, and each action also reports the row
 * position through onClickListener.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.Context
import android.graphics.PorterDuff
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
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemNoteCategoryBinding
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.wizard.database.models.NoteType

class NoteCategoryAdapter(private val noteCategories: List<NoteType>) :
    RecyclerView.Adapter<NoteCategoryAdapter.ViewHolder>() {

    /**
     * Assigned in onCreateViewHolder, so it is set before onBindViewHolder and the popup code
     * first read it.
     */
    private lateinit var context: Context
    var onClickListener: OnClickListener? = null

    class ViewHolder(val binding: ListItemNoteCategoryBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val ivIcon: ImageView = binding.categoryItemIconIv
        val ivOptionIcon: ImageView = binding.categoryItemCustomOptionIv
        val tvName: TextView = binding.categoryItemNameTv
        val clContainer: ConstraintLayout = binding.categoryItemContainer
        /**
         * Captured once when the holder is built, before any binding restyles it, so a recycled
         * holder can go back to its layout's own look when it becomes the selected row.
         */
        val defaultTextColors = tvName.textColors
        val defaultBackground = clContainer.background
    }

    /**
     * Holds the name of the selected category, matched against NoteType.name. No row is treated as
     * selected until setCatName stores a name that equals one.
     */
    private var cateName = ""

    /**
     * Does not notify the adapter, so the caller must refresh the list for the new selection to
     * show.
     */
    fun setCatName(cateName: String) {
        this.cateName = cateName
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        val binding =
            ListItemNoteCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = noteCategories.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val noteCategory = noteCategories[position]
        holder.ivIcon.setImageResource(noteCategory.getIconId())
        // Every row whose name differs is tinted and outlined. The else branch undoes all three
        // changes, because a recycled holder may still carry another row's tint.
        if (cateName != noteCategory.name) {
            holder.ivIcon.setColorFilter(
                ContextCompat.getColor(context, R.color.bali_hai),
                PorterDuff.Mode.SRC_IN
            )
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.bali_hai))
            holder.clContainer.background =
                ContextCompat.getDrawable(context, R.drawable.button_background_outlined_1)
        } else {
            holder.ivIcon.clearColorFilter()
            holder.tvName.setTextColor(holder.defaultTextColors)
            holder.clContainer.background = holder.defaultBackground
        }
        holder.tvName.text = noteCategory.name
        // Default categories hide the option icon and so cannot be edited or deleted from this
        // list.
        if (!noteCategory.isDefault) holder.ivOptionIcon.visibility = View.VISIBLE else holder.ivOptionIcon.visibility =
            View.GONE

        holder.ivOptionIcon.setOnClickListener { it ->
            val popUpBinding = DialogEditBinding.inflate(LayoutInflater.from(context), null, false)
            val mView = popUpBinding.root
            val popUp = PopupWindow(
                mView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            val location = IntArray(2)
            it.getLocationInWindow(location)
            // Uses the icon's top edge in window coordinates to decide whether the popup opens
            // above or below it.
            val startYPosition = location[1]
            val displayHeight = context.resources.displayMetrics.heightPixels
            // With a display 1800 px tall, maxYPosition is 1200. An icon at y = 1300 opens the
            // popup above itself, and one at y = 900 opens it below.
            val maxYPosition = displayHeight * 2 / 3
            val params = popUpBinding.dialogContainer.layoutParams as LinearLayout.LayoutParams
            popUpBinding.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
            popUpBinding.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)
            if (startYPosition > maxYPosition) {
                val totalMargin = 70
                // Adds up the popup's fixed part heights plus 70 px of margins, then uses the
                // negative sum as the y offset to lift the popup above the anchor.
                val editContainerHeight =
                    context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_container_height) +
                            context.resources.getDimensionPixelSize(R.dimen.dialog_edit_dialog_background_height) +
                            context.resources.getDimensionPixelSize(R.dimen.dialog_edit_view_divider_height) * 2 +
                            context.resources.getDimensionPixelSize(R.dimen.dialog_edit_text_view_height) * 2 +
                            totalMargin
                popUpBinding.dialogBackground.background =
                    ContextCompat.getDrawable(context,R.drawable.ic_popover_base_rotate)
                // The margin goes at the bottom here, and at the top in the below-anchor branch.
                params.setMargins(0, 0, 0, 80)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                popUp.showAsDropDown(it, -300, -editContainerHeight, Gravity.TOP)
            } else {
                popUpBinding.dialogBackground.background = ContextCompat.getDrawable(context, R.drawable.ic_popover_base)
                params.setMargins(0, 80, 0, 0)
                popUp.isTouchable = true
                popUp.isFocusable = true
                popUp.isOutsideTouchable = true
                // Opens below the anchor with a small fixed upward offset. Both branches use the
                // same -300 x offset.
                popUp.showAsDropDown(it, -300, -85, Gravity.BOTTOM)
            }
            /** Wire the edit and delete options of the popup **/
            popupItemClick(popUpBinding, popUp, position)
            // Reassigning the params makes the margin change set above take effect on the
            // container.
            popUpBinding.dialogContainer.layoutParams = params
            popUp.dimBehind()

        }

        holder.itemView.setOnClickListener {
            // Reports the position captured when this row was bound.
            onClickListener?.onClick(position)
        }
    }

    /**
     * Edit and delete item in Popup when clickable
     */
    private fun popupItemClick(
        mView: DialogEditBinding,
        popUp: PopupWindow,
        position: Int
    ) {
        // Each option closes the popup before forwarding, so the listener's handling runs without
        // the popup still on screen.
        mView.dialogHintEditTv.setOnClickListener {
            popUp.dismiss()
            onClickListener?.onOptionEditClick(position)
        }
        mView.dialogHintDeleteTv.setOnClickListener {
            popUp.dismiss()
            onClickListener?.onOptionDeleteClick(position)
        }
    }

    /**
     * Mapping id icon
     */
    private fun NoteType.getIconId() = when (strId) {
        "question" -> R.drawable.ic_questions
        "idea" -> R.drawable.ic_ideas
        "note" -> R.drawable.ic_note
        "thank" -> R.drawable.ic_thanks
        "concern" -> R.drawable.ic_concerns
        else -> R.drawable.ic_note_no_category
    }

    /**
     * All three callbacks receive the adapter position, which indexes into noteCategories.
     */
    interface OnClickListener {
        fun onClick(position: Int)

        fun onOptionEditClick(position: Int)
        fun onOptionDeleteClick(position: Int)
    }
}
