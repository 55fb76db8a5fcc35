/*
 * Shows the themes as rows with the theme's name, a footer tinted in its color and a checkmark on
 * the selected one, and passes row taps to a listener. Call setThemeData before attaching the
 * adapter, since it stores the list without notifying. setSelectedTheme can be called at any time
 * after that and redraws every row. Rows match the selection by name.
 */
package com.dorsafen.goalswizard.ui.main.more.theme

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.ThemeData

class ThemeAdapter : RecyclerView.Adapter<ThemeAdapter.ThemeHolder>() {

    /**
     * Stays null until setThemeData is called; until then getItemCount returns 0 and no rows are
     * bound.
     */
    private var themeList: List<ThemeData>? = null
    private var listener: OnThemeItemClickListener? = null
    private var selectedThemeData: ThemeData? = null

    class ThemeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root: View = itemView.findViewById(R.id.main_container)
        var name: TextView = itemView.findViewById(R.id.tv_title)
        var footerView: View = itemView.findViewById(R.id.footer_container)
        var checkbox: ImageView = itemView.findViewById(R.id.iv_checkbox)
    }

    /**
     * Redraws all rows because both the previously checked row and the newly checked row change.
     */
    fun setSelectedTheme(theme: ThemeData) {
        this.selectedThemeData = theme
        notifyDataSetChanged()
    }

    fun setThemeData(themeList: List<ThemeData>, listener: OnThemeItemClickListener) {
        this.themeList = themeList
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.list_item_theme, parent, false)
        return ThemeHolder(itemView)
    }

    override fun getItemCount(): Int {
        return themeList?.let { it.size } ?: 0
    }

    override fun onBindViewHolder(holder: ThemeHolder, position: Int) {
        themeList?.let { themes ->
            themes.getOrNull(position)?.let { theme ->
                holder.name.text = theme.name
                // SRC_IN keeps the footer drawable's shape and fills it with the theme color.
                holder.footerView.background.setColorFilter(theme.color, PorterDuff.Mode.SRC_IN)
                // Both branches set the text color and the background, so a recycled row never
                // keeps the previous theme's look.
                if (theme.isDark) {
                    holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.rv_item_title_text_color_dark))
                    holder.root.background.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.rv_item_background_color_dark), PorterDuff.Mode.SRC_IN)
                } else {
                    holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.rv_item_title_text_color_light))
                    holder.root.background.setColorFilter(ContextCompat.getColor(holder.itemView.context, R.color.rv_item_background_color_light), PorterDuff.Mode.SRC_IN)
                }
                // Reassigned on each bind so a tap reports the theme now in this row, not one it
                // held before recycling.
                holder.itemView.setOnClickListener {
                    listener?.themeItemClicked(theme)
                }
                // INVISIBLE rather than GONE keeps the checkbox's space, so row layout stays the
                // same when the selection moves.
                if (selectedThemeData?.name == theme.name)
                    holder.checkbox.visibility = View.VISIBLE
                else
                    holder.checkbox.visibility = View.INVISIBLE
            }
        }
    }
}
