/*
 * Shows alert sound options as rows with a label, a play icon, a check mark on the selected row
 * and a divider under every row but the last. The host supplies the list through setData and gets
 * a position back through the listener for a row click or a play icon click. Each new list
 * replaces the old one and rebinds every row.
 */
package com.dorsafen.goalswizard.ui.main.activities.sound

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.ListItemSoundOptionBinding

class SoundOptionsAdapter : RecyclerView.Adapter<SoundOptionsAdapter.SoundOptionsViewHolder>() {

    /**
     * Row clicks call selectedSound, and play icon clicks call playSound.
     */
    interface OnItemClickListener {
        fun selectedSound(position: Int)
        fun playSound(position: Int)
    }

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    // item.first = label
    // item.second = raw sound resource id
    // item.third = isSelected
    private var dataSet = listOf<Triple<String, String, Boolean>>()

    /**
     * Redraws all rows, since no diff is made against the previous list.
     */
    fun setData(data: List<Triple<String, String, Boolean>>) {
        dataSet = data
        notifyDataSetChanged()
    }

    class SoundOptionsViewHolder(val binding: ListItemSoundOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val tvLabel: TextView = binding.labelTv
        val playImage: ImageView = binding.soundOptionPlay
        val checkbox: ImageView = binding.soundOptionCheckbox
        val dividerBottom: View = binding.dividerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundOptionsViewHolder {
        val binding = ListItemSoundOptionBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return SoundOptionsViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: SoundOptionsViewHolder, position: Int) {
        val data = dataSet[position]
        holder.tvLabel.text = data.first
        // GONE rather than INVISIBLE, so unselected rows give up the check mark's space.
        holder.checkbox.visibility = if (data.third) View.VISIBLE else View.GONE
        // Captures the position at bind time, which stays correct because every setData rebinds
        // all rows.
        holder.itemView.setOnClickListener {
            onItemClickListener?.selectedSound(position)
        }
        holder.playImage.setOnClickListener {
            onItemClickListener?.playSound(position)
        }

        // For a list of three, positions 0 and 1 show the divider and position 2 hides it.
        holder.dividerBottom.visibility = if (position == itemCount - 1) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }
}
