/*
 * Shows color swatches, each a circle drawable tinted with its color, and marks at most one
 * selected index. A tap does not change the selection itself. It only reports the tapped index, or
 * null, through onClickListener. The caller then passes the new choice to setSelectedPosition,
 * which rebinds every item so the marker moves.
 */
package com.dorsafen.goalswizard.ui.colors

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ColorPickerItemBinding

class ColorPickerAdapter(private val colors: List<Int>): RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder>() {
    /**
     * This is lateinit, so it must be assigned before the first tap or the tap throws.
     */
    lateinit var onClickListener: (idx: Int?) -> Unit
    private var selectedColorPosition: Int? = null
    fun setSelectedPosition(idx: Int?) {
        // Null clears the marker. A full rebind is used because both the old and the new selected
        // cells must redraw.
        selectedColorPosition = idx
        notifyDataSetChanged()
    }
    class ColorViewHolder(val binding: ColorPickerItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val actionColor: Button = binding.actionListColor
        val selectedColorShape: Button = binding.selectedColorShape
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val binding = ColorPickerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ColorViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        val currentColor = colors[position]
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the circle keeps
        // its shape while taking the swatch color.
        var porterDuffFilter = PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_ATOP)
        val buttonDrawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.shape_circle)
        // If the drawable cannot be loaded, the button keeps whatever background it had.
        buttonDrawable?.let {
            it.colorFilter = porterDuffFilter
            holder.actionColor.background = it
        }
        // Tapping the already selected color clears the selection
        holder.actionColor.setOnClickListener {
            // With index 2 selected, tapping 2 sends null and tapping 4 sends 4. With nothing
            // selected, any tap sends its own index.
            if (selectedColorPosition == null || selectedColorPosition != position) {
                onClickListener(position)
            } else {
                onClickListener(null)
            }
        }

        var isSelected = selectedColorPosition == position
        if (isSelected) {
            // INVISIBLE rather than GONE keeps the marker's space, so cells do not shift when the
            // selection changes.
            holder.selectedColorShape.visibility = View.VISIBLE
        } else {
            holder.selectedColorShape.visibility = View.INVISIBLE
        }
    }

    override fun getItemCount() = colors.size
}
