/*
 * Shows a list of Goal records as milestone rows and opens an edit/delete popup from each row's
 * context icon. setDataSet swaps the list and redraws every row, onCreateViewHolder loads two
 * fonts into adapter fields and inflates a row, and onBindViewHolder hands the Goal and its
 * position to MilestonesViewHolder.bind. The holder fills the name, note, units and date views,
 * then attaches a click handler that builds a PopupWindow above or below the icon. The popup's
 * items call the edit and delete lambdas, so both setters must run before a user taps an item.
 */
package com.dorsafen.goalswizard.ui.main.goals.milestone

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.DialogEditBinding
import com.dorsafen.goalswizard.databinding.ListItemMilestoneBinding
import com.dorsafen.goalswizard.ui.dimBehind
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.toStringFormat

class MilestonesAdapter : RecyclerView.Adapter<MilestonesAdapter.MilestonesViewHolder>() {

    /**
     * lateinit: if the setter was never called, tapping Edit in the popup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onOptionEditClick: (milestone: Goal) -> Unit
    /**
     * Receives the row position captured when the row was bound, not the Goal itself.
     */
    private lateinit var onOptionDeleteClick: (position: Int) -> Unit

    fun setOnOptionEditClickListener(listener: (milestone: Goal) -> Unit) {
        this.onOptionEditClick = listener
    }

    fun setOnOptionDeleteClickListener(listener: (position: Int) -> Unit) {
        this.onOptionDeleteClick = listener
    }

    /**
     * Null until the first onCreateViewHolder call. Every holder shares these fonts, and setUnits
     * reads them.
     */
    private var fontSFProTextSemiBold: Typeface? = null
    private var fontSFProTextRegular: Typeface? = null

    private var dataSet: List<Goal>? = null

    @SuppressLint("NotifyDataSetChanged")
    fun setDataSet(dataSet: List<Goal>) {
        this.dataSet = dataSet
        // Redraws every row. The new list is not compared with the old one.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MilestonesViewHolder {
        fontSFProTextSemiBold = ResourcesCompat.getFont(parent.context, R.font.sf_pro_text_semi_bold)
        fontSFProTextRegular = ResourcesCompat.getFont(parent.context, R.font.sf_pro_text_regular)

        val binding = ListItemMilestoneBinding.inflate(
            LayoutInflater.from(parent.context), parent, false,
        )
        return MilestonesViewHolder(binding)
    }

    /**
     * Before setDataSet is called the list is null, so the adapter reports zero rows.
     */
    override fun getItemCount() = dataSet?.size ?: 0

    override fun onBindViewHolder(holder: MilestonesViewHolder, position: Int) {
        // If position falls outside the list, nothing is bound and the holder keeps whatever it
        // showed before.
        dataSet?.getOrNull(position)?.let {
            holder.bind(it, position)
        }
    }


    /**
     * inner so the holder can reach the adapter's listeners and fonts.
     */
    inner class MilestonesViewHolder(binding: ListItemMilestoneBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private val milNameTv = binding.tvName
        private val milContextIv = binding.ivContext
        private val milNoteTv = binding.tvNote
        private val milUnitsTv = binding.tvUnits
        private val milDateTv = binding.tvDate

        @SuppressLint("ClickableViewAccessibility", "ResourceAsColor")
        fun bind(goal: Goal, position: Int) {
            milNameTv.apply {
                text = goal.name
            }
            milNoteTv.apply {
                text = goal.note
            }
            setUnits(goal)
            milDateTv.apply {
                // A null achieveDate leaves the date view empty.
                text = goal.achieveDate?.toStringFormat("MMM d, yyyy")?.setTextAppearance(
                    integer = ContextCompat.getColor(itemView.context, R.color.my_progress_bottom_text_color),
                ) ?: ""
            }
            //context menu
            milContextIv.setOnClickListener { mView ->
                val dialogBinding: DialogEditBinding =
                    DialogEditBinding.inflate(
                        LayoutInflater.from(itemView.context),
                        null,
                        false
                    )
                val view = dialogBinding.root
                val popup = PopupWindow(view, WRAP_CONTENT, WRAP_CONTENT, true)

                val location = IntArray(2)
                mView.getLocationInWindow(location)
                // location[1] is the icon's y position within the window. On a 1920px-tall display
                // the threshold is 1920 * 2 / 3 = 1280, so an icon at y 1400 opens the popup above
                // itself.
                val gY: Int = location[1]
                val gvc = dialogBinding.dialogBackground
                val lp = dialogBinding.dialogContainer.layoutParams as LinearLayout.LayoutParams

                dialogBinding.dialogHintEditIv.setImageResource(R.drawable.ic_am_edit)
                dialogBinding.dialogHintDeleteIv.setImageResource(R.drawable.ic_am_delete)

                // in the lower third of the screen the popup opens above the anchor
                if (gY > (itemView.context.resources.displayMetrics.heightPixels * 2 / 3)) {

                    gvc.background =
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_popover_base_rotate)
                    // The popup above the icon uses a 40px top margin and the rotated background.
                    // The popup below uses 80px and the normal background.
                    lp.setMargins(0, 40, 0, 0)

                    popup.isTouchable = true
                    popup.isFocusable = true
                    popup.isOutsideTouchable = true

                    // The negative offsets move the popup 350px left and 440px up, so it sits
                    // above the anchor instead of dropping below it.
                    popup.showAsDropDown(
                        mView,
                        -350,
                        -440,
                        Gravity.TOP,
                    )

                    // Each branch wires the item clicks only after the popup is shown, and both
                    // pass the same goal and bind-time position.
                    popupItemClick(dialogBinding, popup, goal, position)
                } else {
                    gvc.background =
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_popover_base)
                    lp.setMargins(0, 80, 0, 0)
                    popup.isTouchable = true
                    popup.isFocusable = true
                    popup.isOutsideTouchable = true

                    // Here the popup moves 350px left and 70px up, so it stays just below the
                    // anchor.
                    popup.showAsDropDown(
                        mView,
                        -350,
                        -70,
                        Gravity.BOTTOM,
                    )

                    popupItemClick(dialogBinding, popup, goal, position)

                }
                // The LayoutParams object is assigned back to the container so its margin change
                // takes effect.
                dialogBinding.dialogContainer.layoutParams = lp
                // Called once the popup is showing, whichever branch ran.
                popup.dimBehind()
            }


        }

        private fun popupItemClick(
            mView: DialogEditBinding,
            popUp: PopupWindow,
            goal: Goal,
            position: Int
        ) {
            mView.dialogHintEditTv.setOnClickListener {
                // The popup is dismissed before the callback runs, so the edit or delete handler
                // starts with it already closed.
                popUp.apply { dismiss() }
                onOptionEditClick.invoke(goal)
            }

            mView.dialogHintDeleteTv.setOnClickListener {
                popUp.apply { dismiss() }
                onOptionDeleteClick.invoke(position)
            }
        }

        private fun setUnits(goal: Goal) {
            var spannedText: CharSequence
            var res = goal.quantitativeTarget
            // A target below 1.0, including 0, hides the units line completely.
            if (res < 1.0) {
                milUnitsTv.visibility = GONE
            } else {

                // The number comes from the target's toString. For example, a target of 3.0 with
                // no unitObject shows "3.0 units".
                val count = goal.quantitativeTarget.toString()

                val unitText = if (goal.unitObject == null) {
                    "units"
                } else {
                    goal.unitObject?.name
                }

                // setTextAppearance is applied twice, first with digit = true and the semi-bold
                // font, then with digit = false and the regular font.
                spannedText = "$count $unitText".setTextAppearance(
                    typeface = fontSFProTextSemiBold,
                    digit = true,
                ).setTextAppearance(
                    typeface = fontSFProTextRegular,
                    digit = false,
                )

                milUnitsTv.apply {
                    visibility = VISIBLE
                    text = spannedText
                    // The gray check icon is set only when the units line is visible.
                    setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_gray, 0, 0, 0)
                }
            }

        }
    }

}
