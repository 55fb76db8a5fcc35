/*
 * Shows GoalSettings rows in a RecyclerView. Each row's checkbox icon, typeface and text colour
 * follow the item's isChecked flag. Taps on the checkbox and on the row are passed back through
 * the supplied Callback. Fonts and colours come from the parent's context when a holder is created
 * and are cached in fields that onBindViewHolder reads. Assigning a new goalSettingsList does not
 * notify the RecyclerView by itself.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemGoalSettingsBinding
import com.dorsafen.goalswizard.services.Callback
import com.dorsafen.goalswizard.ui.main.controls.SwipeController
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings

class GoalSettingsAdapter(var goalSettingsList: List<GoalSettings> = emptyList(),
                          private val callback: Callback,
                          var swipeController: SwipeController)
    : RecyclerView.Adapter<GoalSettingsAdapter.GoalSettingsViewHolder>() {

    /**
     * Keeps the three views pulled from the binding, so binding a row does not look them up again.
     */
    class GoalSettingsViewHolder(binding: ListItemGoalSettingsBinding) : RecyclerView.ViewHolder(binding.root) {
        val ivCheckbox : ImageView = binding.checkboxIv
        val tvName : TextView = binding.nameTv
        val dividerBottom : View = binding.dividerBottom
    }

    /**
     * These four fields stay null until the first onCreateViewHolder call, and binding reads them
     * as they stand. The colours are applied through let, so a null colour leaves the previous
     * text colour in place.
     */
    private var fontAvenirHeavy: Typeface? = null
    private var fontAvenirRoman: Typeface? = null
    private var colorDarkOrange: Int? = null
    private var colorBlack: Int? = null

    /**
     * Every holder creation reloads the four resources from the parent's context and overwrites
     * the cached fields before it inflates the row layout unattached.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalSettingsViewHolder {
        fontAvenirHeavy = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)
        fontAvenirRoman = ResourcesCompat.getFont(parent.context, R.font.sf_pro_display_medium)
        colorDarkOrange = ContextCompat.getColor(parent.context, R.color.text_blue)
        colorBlack = ContextCompat.getColor(parent.context, R.color.text_color)

        val binding: ListItemGoalSettingsBinding =
            ListItemGoalSettingsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GoalSettingsViewHolder(binding)
    }

    /**
     * Returns the stored object's id rather than the position. For example, row 0 holding objectId
     * 42 reports 42.
     */
    override fun getItemId(position: Int): Long {
        return goalSettingsList[position].objectId
    }

    override fun getItemCount(): Int {
        return goalSettingsList.size
    }

    /**
     * Every bind sets both branches' icon, typeface and colour, so a recycled row never keeps the
     * previous item's checked styling.
     */
    override fun onBindViewHolder(holder: GoalSettingsViewHolder, position: Int) {
        if (goalSettingsList[position].isChecked) {
            holder.ivCheckbox.setImageResource(R.drawable.ic_complete)
            holder.tvName.typeface = fontAvenirHeavy
            colorDarkOrange?.let { holder.tvName.setTextColor(it) }
        } else {
            holder.ivCheckbox.setImageResource(R.drawable.ic_uncomplete)
            holder.tvName.typeface = fontAvenirRoman
            colorBlack?.let { holder.tvName.setTextColor(it) }
        }
        holder.tvName.text = goalSettingsList[position].value

        // With three items, rows 0 and 1 get a divider and row 2 does not. A single item gets
        // none.
        holder.dividerBottom.visibility = if (position != goalSettingsList.lastIndex)
            View.VISIBLE else View.GONE

        // Both listeners capture the bind-time position and index the list when tapped, so they
        // act on whatever item sits at that index then.
        holder.ivCheckbox.setOnClickListener {
            callback.onCheckboxClick(goalSettingsList[position])
        }

        holder.itemView.setOnClickListener {
            callback.onItemClick(goalSettingsList[position])
        }
    }
}
