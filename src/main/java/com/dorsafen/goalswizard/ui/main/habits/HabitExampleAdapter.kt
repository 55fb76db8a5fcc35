/*
 * Displays a list of strings, one per row, using the tv_title view of list_item_examples. Taps are
 * reported by row position to an optional listener set through setOnItemClickListener. If no
 * listener has been set, taps do nothing.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R

class HabitExampleAdapter(
    private val values: List<String>
) : RecyclerView.Adapter<HabitExampleAdapter.ViewHolder>() {
    /**
     * Stays null until set, and each call to the setter replaces the previous listener.
     */
    private var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_examples, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = values[position]
        holder.title.text = item

        holder.itemView.setOnClickListener {
            // The position is captured when the row is bound.
            onItemClickListener?.onClick(position)
        }
    }

    override fun getItemCount(): Int {
        return values.size
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onClick(position: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
    }
}
