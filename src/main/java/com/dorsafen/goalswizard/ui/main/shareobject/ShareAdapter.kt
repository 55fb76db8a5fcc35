/*
 * Shows one list of collaborators on the share screen, either as a checked selection or as pending
 * invites, depending on the ViewType given to the constructor. Binding a row wires its check box
 * and its share-type button. Each change updates selectedValues, passes a copy with the row's
 * position to the OnItemClickListener, and rebinds that row. setShareObjectType and
 * setAssignedToMe only narrow the options the type picker offers, so they should be set before the
 * picker opens.
 */
package com.dorsafen.goalswizard.ui.main.shareobject

import android.app.Activity
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemShareBinding
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.ShareOption

/**
 * The people one item can be shared with. Collaborator rows are checked to share the item and
 * carry how (share, collaborate, assign); Pending rows (invites not accepted yet) can only be sent
 * again, or swiped away.
 */
class ShareAdapter(
    private val data: MutableList<Pair<ViewType, Any>>,
    private val listener: OnItemClickListener,
    private val activity: Activity,
    private val viewType: ViewType
) : RecyclerView.Adapter<ShareAdapter.ViewHolder>(), RecyclerViewSwipeMenu.Callback {

    enum class ViewType {
        Collaborator,
        Pending
    }

    interface OnItemClickListener {
        fun onReSendClick(collaborator: Collaborator)
        fun onChangeCollaborator(collaborator: List<Collaborator>, position: Int)
    }

    /** The checked collaborators, each with the share type picked for it. */
    val selectedValues = mutableListOf<Collaborator>()
    /**
     * Compared with "journal" and "note"; any other value, including the empty default, still lets
     * Assign be offered.
     */
    private var shareObjectType = ""
    private var assignedToMe = false

    fun setShareObjectType(type: String) {
        shareObjectType = type
    }

    fun setAssignedToMe(assignedToMe: Boolean) {
        this.assignedToMe = assignedToMe
    }

    /**
     * Returns null for a position past the end instead of throwing.
     */
    fun getObject(position: Int): Any? = data.getOrNull(position)?.second

    /**
     * Reads the tag stored with each row, not the adapter's own viewType. Pending rows get the
     * pending swipe menu; other rows and positions past the end give 0.
     */
    override fun getMenuForPosition(position: Int): Int =
        if (data.getOrNull(position)?.first == ViewType.Pending) R.menu.share_pending_swipe else 0

    class ViewHolder(val binding: ListItemShareBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ListItemShareBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every row's payload must be a Collaborator; the cast throws on anything else.
        val collaborator = data[position].second as Collaborator
        val binding = holder.binding
        // Null names are dropped before joining, so first name "Ann" with no second name shows
        // "Ann", and no names at all show empty text.
        binding.shareName.text = listOfNotNull(collaborator.firstName, collaborator.secondName).joinToString(" ")
        binding.shareEmail.text = collaborator.email

        // The adapter-wide viewType, not the row's tag, picks the layout, so one adapter shows
        // only one kind of row.
        if (viewType == ViewType.Pending) {
            binding.shareCheck.visibility = View.GONE
            binding.shareType.visibility = View.GONE
            binding.shareResend.visibility = View.VISIBLE
            binding.shareResend.setOnClickListener { listener.onReSendClick(collaborator) }
            return
        }

        binding.shareResend.visibility = View.GONE
        binding.shareCheck.visibility = View.VISIBLE
        val selected = selectedValues.firstOrNull { it == collaborator }
        // The old listener is removed first; otherwise setting isChecked on a recycled holder
        // would fire it for the collaborator bound there before.
        binding.shareCheck.setOnCheckedChangeListener(null)
        binding.shareCheck.isChecked = selected != null
        binding.shareType.visibility = if (selected != null) View.VISIBLE else View.GONE
        binding.shareType.text = selected?.let { typeName(it.shareType) } ?: ""

        binding.shareCheck.setOnCheckedChangeListener { _, isChecked ->
            selectedValues.removeAll { it == collaborator }
            if (isChecked) {
                collaborator.shareType = ShareOption.Share
                selectedValues.add(collaborator)
            }
            // bindingAdapterPosition is read at tap time, so it follows rows that moved since
            // binding. The listener gets a copy, so later changes to selectedValues don't alter
            // the list it holds.
            listener.onChangeCollaborator(selectedValues.toList(), holder.bindingAdapterPosition)
            notifyItemChanged(holder.bindingAdapterPosition)
        }

        binding.shareType.setOnClickListener {
            // A tap on an unchecked row's type does nothing; the button is hidden for unchecked
            // rows anyway.
            val chosen = selectedValues.firstOrNull { it == collaborator } ?: return@setOnClickListener
            // Journals and notes can't be assigned, nor can an item someone assigned to me.
            val options = mutableListOf(ShareOption.Share, ShareOption.Collaborate)
            if (shareObjectType != "journal" && shareObjectType != "note" && !assignedToMe) {
                options.add(ShareOption.Assign)
            }
            AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AlertDialogCustom))
                .setItems(options.map { typeName(it) }.toTypedArray()) { _, which ->
                    chosen.shareType = options[which]
                    listener.onChangeCollaborator(selectedValues.toList(), holder.bindingAdapterPosition)
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
                .show()
        }
    }

    /**
     * Share, and any option not named here, shows the share label.
     */
    private fun typeName(option: ShareOption): String = activity.getString(
        when (option) {
            ShareOption.Collaborate -> R.string.collaborate
            ShareOption.Assign -> R.string.assign
            else -> R.string.share
        }
    )
}
