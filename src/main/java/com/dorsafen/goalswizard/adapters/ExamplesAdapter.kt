/*
 * Shows a list of strings as tappable rows in a RecyclerView and reports each tap as the row's
 * adapter position. The caller passes the strings to setDataSet, which redraws the whole list. The
 * caller also passes a tap callback to setOnClickListener, and must do so before any row is
 * tapped, because the lateinit listener is read on each click.
 */
package com.dorsafen.goalswizard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R

class ExamplesAdapter : RecyclerView.Adapter<ExamplesAdapter.ExampleViewHolder>() {

    private lateinit var listener: (Int) -> Unit
    private var dataSet: List<String>? = null

    fun setOnClickListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setDataSet(dataSet: List<String>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    class ExampleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExampleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_examples,
                parent, false)
        return ExampleViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Before setDataSet is first called the list is null, so the adapter shows zero rows.
        return dataSet?.size ?: 0
    }

    override fun onBindViewHolder(holder: ExampleViewHolder, position: Int) {
        val example = dataSet?.getOrNull(position)
        holder.title.text = example
        // The position is read when the tap happens, not when the row is bound, so the callback
        // gets the row's current index even if rows moved.
        holder.itemView.setOnClickListener { listener.invoke(holder.bindingAdapterPosition) }
    }
}
