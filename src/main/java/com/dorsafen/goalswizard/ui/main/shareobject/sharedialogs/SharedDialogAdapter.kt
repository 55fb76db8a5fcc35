/*
 * Binds a fixed list of shares to plain TextView rows built in code, with no layout file.
 */
package com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.wizard.database.models.ShareObject

/** The people an item is shared with: a row per share, its e-mail and its kind of access. */
class SharedDialogAdapter(private val shareObjects: List<ShareObject>) : RecyclerView.Adapter<SharedDialogAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val text = TextView(parent.context)
        /**
         * Converts 12 dp to pixels for the screen: at density 2.0 that is 24 px of padding on each
         * side.
         */
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        text.setPadding(padding, padding, padding, padding)
        return ViewHolder(text)
    }

    override fun getItemCount(): Int = shareObjects.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val shareObject = shareObjects[position]
        // A missing e-mail or type is left out; when both are present, the e-mail and a type such
        // as "Share" are joined by two spaces.
        holder.text.text = listOfNotNull(shareObject.email, shareObject.type).joinToString("  ")
    }
}
