/*
 * Shows a list of collaborators as RecyclerView rows, each with a name, an email, an action button
 * and a divider. onCreateViewHolder reloads the two button backgrounds each time it creates a
 * holder, and onBindViewHolder picks one by status. Rows whose status is "Pending" get the green
 * background, the pending text and no click handler. Other rows get the blue background, the
 * invite text and a click that passes the collaborator to onReSendClick.
 */
package com.dorsafen.goalswizard.ui.main.shareobject

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemContactsBinding
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

//collaborator contacts adapter
class ContactsAdapter(private val collaborators: List<Collaborator>, private val onItemClickListener: ShareAdapter.OnItemClickListener) : RecyclerView.Adapter<ContactsAdapter.ViewHolderContacts>()
{
    /**
     * These stay null until the first onCreateViewHolder call, and every bound row shares the same
     * instances.
     */
    private var drawableButtonBlue: Drawable? = null
    private var drawableButtonGreen: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderContacts
    {
        drawableButtonBlue = ContextCompat.getDrawable(parent.context, R.drawable.button_blue_background)
        drawableButtonGreen = ContextCompat.getDrawable(parent.context, R.drawable.button_lima_background)

        return ViewHolderContacts(
            ListItemContactsBinding.inflate(LayoutInflater.from(parent.context),parent,
            false))
    }

    override fun getItemCount() = collaborators.size

    override fun onBindViewHolder(holder: ViewHolderContacts, position: Int)
    {
        val collaborator = collaborators[position]

        holder.tvName.text = collaborator.firstName
        holder.tvEmail.text = collaborator.email

        // This is an exact, case-sensitive match, so any other status, including null, takes the
        // invite branch.
        val isPending = collaborator.status == "Pending"

        if (isPending)
        {
            // If appContext is null, the button text is set to null.
            holder.btnAction.text = ApplicationUtil.appContext?.getString(R.string.pending)
            holder.btnAction.background = drawableButtonGreen
            // Holders are recycled, so the listener must be cleared here, or a reused invite row
            // would keep its old resend click.
            holder.btnAction.setOnClickListener(null)
        }
        else
        {
            holder.btnAction.text = ApplicationUtil.appContext?.getString(R.string.invite)
            holder.btnAction.background = drawableButtonBlue

            // The lambda captures this row's collaborator, so a click resends for the item bound
            // at that moment.
            holder.btnAction.setOnClickListener {
                onItemClickListener.onReSendClick(collaborator)
            }
        }

        // Avoiding the last line on the list
		holder.bottomDivider.visibility = if (position != collaborators.lastIndex) View.VISIBLE else View.INVISIBLE
    }

    // Holds the views of a contact item
    class ViewHolderContacts(binding: ListItemContactsBinding) : RecyclerView.ViewHolder(binding.root)
    {
        val tvName = binding.tvName
        val tvEmail = binding.tvEmail
        val btnAction = binding.btnAction
        val bottomDivider = binding.bottomDivider
    }
}
