package com.dorsafen.goalswizard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.TaskType

/**
 * The habit categories, one row each, sharing the list's height (height, measured by the
 * caller) evenly. A tap reports the row's position.
 */
class CategoriesAdapter(
    private val dataSet: List<TaskType>,
    private val height: Int,
    private val callback: Callback
) : RecyclerView.Adapter<CategoriesAdapter.CategoryViewHolder>() {

    interface Callback {
        fun onClick(position: Int)
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.tv_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_examples, parent, false)
        // With no measured height the rows keep the height of their layout.
        if (height > 0 && dataSet.isNotEmpty()) {
            view.layoutParams.height = height / dataSet.size
        }
        return CategoryViewHolder(view)
    }

    override fun getItemCount(): Int = dataSet.size

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        holder.title.text = dataSet[position].name
        holder.itemView.setOnClickListener {
            val clicked = holder.bindingAdapterPosition
            if (clicked != RecyclerView.NO_POSITION) callback.onClick(clicked)
        }
    }
}
