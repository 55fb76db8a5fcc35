/*
 * Lists a fixed set of MoreItem topics given at construction. Each row shows the topic's name in
 * its color and its left icon. A tap hands the item to the shared OnItemClickListener's
 * setOnMenuItemClickListener.
 */
package com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.wizard.database.models.MoreItem

/** The advanced success topics listed under their More entry; a tap is handed to the More screen's listener. */
class AdvancedTopicsAdapter(
    private val advanceItemsList: List<MoreItem>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<AdvancedTopicsAdapter.AdvancedTopicHolder>() {

    class AdvancedTopicHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.advanced_topic_tv)
        val image: ImageView = itemView.findViewById(R.id.advanced_topic_iv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdvancedTopicHolder =
        AdvancedTopicHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_advanced_topic, parent, false))

    override fun getItemCount(): Int = advanceItemsList.size

    override fun onBindViewHolder(holder: AdvancedTopicHolder, position: Int) {
        val item = advanceItemsList[position]
        holder.name.text = item.name
        // item.color is a color resource id, resolved through ContextCompat against the row's
        // context.
        holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, item.color))
        // iconleft is a drawable resource id.
        holder.image.setImageResource(item.iconleft)
        // The listener is set again on each bind, so a recycled row forwards the item it now
        // shows.
        holder.itemView.setOnClickListener { listener.setOnMenuItemClickListener(item) }
    }
}
