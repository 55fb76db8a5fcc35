/*
 * Binds a list of More sections to rows, and each row holds its own nested RecyclerView. The
 * nested list's MoreItemAdapter is built from the section's items and advances. setMoreData
 * supplies both the data and the click listener together and redraws every row, so the listener
 * reaches each nested adapter.
 */
package com.dorsafen.goalswizard.ui.main.more

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.wizard.database.models.More

/** The sections of the More screen: each shows its title and its rows (a [MoreItemAdapter]). */
class MoreAdapter : RecyclerView.Adapter<MoreAdapter.MoreHolder>() {
    private var moreList: List<More> = emptyList()
    private var listener: OnItemClickListener? = null

    class MoreHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.more_section_title)
        val items: RecyclerView = itemView.findViewById(R.id.more_section_rv)
    }

    fun setMoreData(moreList: List<More>, listener: OnItemClickListener) {
        this.moreList = moreList
        this.listener = listener
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreHolder =
        MoreHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_more_section, parent, false))

    override fun getItemCount(): Int = moreList.size

    override fun onBindViewHolder(holder: MoreHolder, position: Int) {
        val more = moreList[position]
        // A row bound before any listener is set keeps whatever its recycled holder showed.
        val listener = listener ?: return
        holder.title.text = more.title
        // A new layout manager and adapter are created on every bind, so a reused holder rebuilds
        // its nested list for the new section.
        holder.items.layoutManager = LinearLayoutManager(holder.itemView.context)
        holder.items.adapter = MoreItemAdapter(more.items, more.advances, listener)
    }
}
