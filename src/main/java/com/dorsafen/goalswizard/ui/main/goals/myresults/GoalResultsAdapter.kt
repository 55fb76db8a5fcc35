/*
 * Shows a list of daily progress values in a RecyclerView, and each editable row writes its edits
 * straight back into the shared values list. getItemViewType picks a header for the first row, a
 * footer for the last row and a plain item otherwise, unless isFull makes every row an item.
 * onCreateViewHolder builds the matching holder and gives each editable holder its own
 * ProgressTextWatcher. onBind points that watcher at the bound position before filling the text,
 * so typed edits land in the row being shown. setData appends rows and updateData empties the
 * list.
 */
package com.dorsafen.goalswizard.ui.main.goals.myresults

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListFooterGoalResultBinding
import com.dorsafen.goalswizard.databinding.ListHeaderGoalResultBinding
import com.dorsafen.goalswizard.databinding.ListItemGoalResultBinding
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import java.util.Locale
import kotlin.math.roundToLong

/**
 * When isFull is true, no header or footer is used. showOlderRecords is attached to the footer
 * row's click.
 */
class GoalResultsAdapter(
    private var isFull: Boolean = false,
    private val showOlderRecords: View.OnClickListener
) :
    RecyclerView.Adapter<GoalResultsAdapter.GoalResultViewHolder>() {

    private var values = mutableListOf<GoalProgress>()
    private val viewTypeHeader = 1
    private val viewTypeItem = 2
    private val viewTypeFooter = 3

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalResultViewHolder {
        val layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Each holder needs its own watcher because a watcher tracks one position at a time; the
        // footer gets none.
        val progressTextWatcher = ProgressTextWatcher()
        // Every branch of the when assigns this before it is returned.
        lateinit var holder: GoalResultViewHolder

        when (viewType) {
            viewTypeHeader -> {
                val binding =
                    ListHeaderGoalResultBinding.inflate(layoutInflater, parent, false)
                holder = ViewHolderHeader(binding, progressTextWatcher)
            }
            viewTypeFooter -> {
                val binding =
                    ListFooterGoalResultBinding.inflate(layoutInflater, parent, false)
                holder = ViewHolderFooter(binding)
            }
            else -> {
                val binding =
                    ListItemGoalResultBinding.inflate(layoutInflater, parent, false)
                holder = ViewHolderItem(binding, progressTextWatcher)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: GoalResultViewHolder, position: Int) {
        holder.onBind(position, values[position])
    }

    /**
     * The order of checks decides ties. With isFull false and 10 values, position 0 is the header,
     * 9 is the footer and 1 to 8 are items. With a single value, position 0 is both first and last
     * and becomes the header, because that check comes first.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            isFull -> viewTypeItem
            position == 0 -> viewTypeHeader
            position == values.lastIndex -> viewTypeFooter
            else -> viewTypeItem
        }
    }

    /**
     * Position 0 reads the "today" string, or empty text when there is no application context.
     * Other positions format the row's date as weekday - month day, year, or empty text when the
     * date is null.
     */
    private fun getTitle(position: Int, progress: GoalProgress): String {
        return if (position == 0)
            ApplicationUtil.appContext?.getString(R.string.today) ?: ""
        else progress.date?.toDate()?.toStringFormat("EEEE - MMM dd, yyyy")
            ?: ""
    }

    /**
     * Appends the given values
     */
    fun setData(goalProgressList: List<GoalProgress>) {
        // Values are not deduplicated, so passing the same list twice shows each row twice.
        values.addAll(goalProgressList)
        notifyDataSetChanged()
    }

    /**
     * Removes all values
     */
    fun updateData() {
        // An empty list sends no notification; otherwise every old row is reported removed
        // starting at index 0.
        if (values.size > 0) {
            val itemCount = values.size
            values.clear()
            notifyItemRangeRemoved(0, itemCount)
        }
    }

    fun progressToString(value: Double): String {
        // The format uses Locale.ROOT, not the device's, so the text has a dot and plain digits
        // that callers can split on "." and read back. For example, 2.46 gives "2.5", and 3.0
        // gives "3.0".
        var convertedValue = String.format(Locale.ROOT, "%.1f", value)
        if (convertedValue.contains(",")){
            convertedValue = convertedValue.replace(",", ".")
        }
      return convertedValue
    }

    inner class ProgressTextWatcher : TextWatcher {

        /**
         * Starts at 0 until the first bind calls updatePosition.
         */
        private var position = 0

        fun updatePosition(position: Int) {
            this.position = position
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Text that does not parse as a number, including an empty field, stores 0.0. This
            // runs on every keystroke and also when onBind sets the text.
            values[position].progress = s.toString().toDoubleOrNull() ?: 0.0
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            //nothing to do
        }

        override fun afterTextChanged(s: Editable?) {
            //nothing to do
        }
    }

    abstract class GoalResultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun onBind(position: Int, progress: GoalProgress)
    }

    inner class ViewHolderHeader(
        binding: ListHeaderGoalResultBinding,
        private val progressTextWatcher: ProgressTextWatcher
    ) : GoalResultViewHolder(binding.root) {

        private val tvDate = binding.itemHeaderGoalResultTv
        private val etValue = binding.itemHeaderGoalResultEt
        private val ivAdd = binding.itemHeaderGoalResultAddIv

        init {
            etValue.addTextChangedListener(progressTextWatcher)
        }

        override fun onBind(position: Int, progress: GoalProgress) {
            // This must come before the text is set below. setText fires onTextChanged, which
            // would otherwise write into whichever row the watcher pointed at before.
            progressTextWatcher.updatePosition(position)

            tvDate.text = getTitle(position, progress)
            // 0.0 is shown as an empty field with the add icon, not as "0".
            when (progress.progress) {
                0.0 -> {
                    etValue.text.clear()
                    ivAdd.visibility = View.VISIBLE
                }

                else -> {
                    // Example: 2.46 becomes "2.5", its fraction "5" is above 0, so "2.5" is shown.
                    // 3.0 becomes "3.0", its fraction "0" is not above 0, so the rounded "3" is
                    // shown instead.
                    val value = progressToString(progress.progress)
                    if ((value.substringAfter(".", ""))
                            .toLong() > 0L
                    ) {
                        etValue.setText(value)
                    } else etValue.setText(progress.progress.roundToLong().toString())

                    ivAdd.visibility = View.GONE
                }
            }
            // Focusing the field hides the add icon, and leaving it empty on focus loss shows the
            // icon again.
            etValue.setOnFocusChangeListener { v, focus ->
                if (focus) ivAdd.visibility =
                    View.GONE else if (etValue.text.isEmpty()) ivAdd.visibility =
                    View.VISIBLE
            }

            // Tapping anywhere on the row moves focus to the field and opens the keyboard.
            itemView.setOnClickListener {
                etValue.requestFocus()
                showKeyboard(etValue.context)
            }
        }
    }

    /**
     * Works like the header but uses a plain TextView for the value and also styles the row's
     * divider and background by position.
     */
    inner class ViewHolderItem(
        binding: ListItemGoalResultBinding,
        private val progressTextWatcher: ProgressTextWatcher
    ) : GoalResultViewHolder(binding.root) {

        private val tvDate = binding.itemGoalResultTv
        private val etValue: TextView = binding.itemGoalResultEt
        private val ivAdd = binding.itemGoalResultAddIv
        private val listItemGoalResultContainer = binding.listItemGoalResultContainer
        private val divider = binding.listItemGoalResultDivider

        init {
            etValue.addTextChangedListener(progressTextWatcher)
        }

        override fun onBind(position: Int, progress: GoalProgress) {

            // Must come before the text is set, for the same reason as in the header.
            progressTextWatcher.updatePosition(position)
            tvDate.text = getTitle(position, progress)
            when (progress.progress) {
                0.0 -> {
                    // Clearing the text also fires the watcher, which stores 0.0 again for this
                    // position.
                    etValue.text = ""
                    ivAdd.visibility = View.VISIBLE
                }

                else -> {
                    val value = progressToString(progress.progress)
                    if ((value.substringAfter(".", ""))
                            .toLong() > 0L
                    ) {
                        etValue.text = value
                    } else etValue.text = progress.progress.roundToLong().toString()

                    ivAdd.visibility = View.GONE
                }
            }
            etValue.setOnFocusChangeListener { v, focus ->
                if (focus) ivAdd.visibility =
                    View.GONE else if (etValue.text.isEmpty()) ivAdd.visibility =
                    View.VISIBLE
            }

            // Only position 7 hides its divider.
            divider.visibility = if (position != 7) View.VISIBLE else View.GONE

            setItemBackground(itemView.context, position)
            itemView.setOnClickListener {
                etValue.requestFocus()
                showKeyboard(etValue.context)
            }
        }

        private fun setItemBackground(context: Context, position: Int) {
            // Position 1 gets the top-rounded background, 7 the bottom-rounded one, and every
            // other position the square one.
            listItemGoalResultContainer.background =
                ContextCompat.getDrawable(
                    context,
                    when (position) {
                        1 -> R.drawable.background_top_corners_8
                        7 -> R.drawable.background_bottom_corners_8
                        else -> R.drawable.no_radius_item_background
                    }
                )
        }
    }

    /**
     * Holds no value of its own; its GoalProgress argument is ignored.
     */
    inner class ViewHolderFooter(binding: ListFooterGoalResultBinding) :
        GoalResultViewHolder(binding.root) {

        override fun onBind(position: Int, progress: GoalProgress) {
            // The footer is visible while the list holds 9 or fewer values and hidden otherwise.
            itemView.visibility =
                if (values.size <= 9)
                    View.VISIBLE else View.GONE
            itemView.setOnClickListener(showOlderRecords)
        }
    }
}
