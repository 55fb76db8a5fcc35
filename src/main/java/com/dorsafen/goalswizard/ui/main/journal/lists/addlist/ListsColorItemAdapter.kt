/*
 * Draws each colour as a tinted circle and marks the one at selectedColorPosition. A tap first
 * moves the mark inside the adapter, redrawing every row, and then reports the position to
 * ListColorClickListener, so the picker already shows the choice when the caller hears of it.
 * setSelectedColorPosition also lets the caller move the mark itself.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists.addlist

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ColorPickerItemBinding

/** Told which colour of the list screen was tapped. */
interface ListColorClickListener {
    fun onClick(position: Int)
}

/** The colours a list can take; the chosen one carries a mark. A tap moves the mark and tells the listener. */
class ListsColorItemAdapter(
    private val colors: List<Int>,
    private var selectedColorPosition: Int,
    private val listener: ListColorClickListener
) : RecyclerView.Adapter<ListsColorItemAdapter.ColorViewHolder>() {

    class ColorViewHolder(val binding: ColorPickerItemBinding) : RecyclerView.ViewHolder(binding.root)

    fun setSelectedColorPosition(position: Int) {
        selectedColorPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColorViewHolder(ColorPickerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        ContextCompat.getDrawable(holder.itemView.context, R.drawable.shape_circle)?.let {
            // SRC_ATOP paints the colour only where the circle drawable is opaque, so the round
            // shape keeps its outline.
            it.colorFilter = PorterDuffColorFilter(colors[position], PorterDuff.Mode.SRC_ATOP)
            holder.binding.actionListColor.background = it
        }
        // INVISIBLE rather than GONE keeps the mark's space, so every row has the same size
        // whether it is marked or not.
        holder.binding.selectedColorShape.visibility =
            if (position == selectedColorPosition) View.VISIBLE else View.INVISIBLE
        holder.binding.actionListColor.setOnClickListener {
            setSelectedColorPosition(position)
            listener.onClick(position)
        }
    }

    override fun getItemCount() = colors.size
}
