/*
 * Shows invited friends as rows with a name, an email and an action button. The button's label,
 * background and enabled state follow the friend's status. Rows are read straight from the list
 * passed in, which the caller may refill in place before notifying. Every button tap is forwarded
 * to OnItemClickListener with that row's friend.
 */
package com.dorsafen.goalswizard.ui.main.more.gift

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListItemContactsBinding
import com.dorsafen.goalswizard.wizard.database.models.SWFriend

class FriendsAdapter(
    private val friends: List<SWFriend>,
    private val onItemClickListener: OnItemClickListener
) : RecyclerView.Adapter<FriendsAdapter.ViewHolderContacts>() {

    /**
     * These are loaded again from the parent's context in each onCreateViewHolder call and are
     * shared by all rows bound afterwards.
     */
    private var drawableButtonBlue: Drawable? = null
    private var drawableButtonGreen: Drawable? = null
    private var drawableButtonOrange: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderContacts {
        drawableButtonBlue = ContextCompat.getDrawable(parent.context, R.drawable.button_blue_background)
        drawableButtonGreen = ContextCompat.getDrawable(parent.context, R.drawable.button_lima_background)
        drawableButtonOrange = ContextCompat.getDrawable(parent.context, R.drawable.button_orange_background)
        val binding = ListItemContactsBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolderContacts(binding)
    }

    override fun getItemCount() = friends.size

    override fun onBindViewHolder(holder: ViewHolderContacts, position: Int) {
        val friend = friends[position]
        holder.tvName.text = friend.firstName
        // The name line is hidden when firstName is null or empty.
        holder.tvName.visibility = if (!holder.tvName.text.isNullOrEmpty()) View.VISIBLE else View.GONE
        holder.tvEmail.text = friend.email
        // Holders are recycled, so this reset stops a row that last showed a confirmed friend from
        // staying disabled.
        holder.btnAction.isEnabled = true
        // Pending is checked first, so a friend flagged both pending and confirmed shows the
        // resend state.
        when {
            friend.isPending -> {
                holder.btnAction.text = ApplicationUtil.appContext?.getString(R.string.resend)
                holder.btnAction.background = drawableButtonGreen
            }
            friend.isConfirmed -> {
                // Because the button is disabled, the click listener set below does not fire for
                // confirmed friends.
                holder.btnAction.isEnabled = false
                holder.btnAction.text = ApplicationUtil.appContext?.getString(R.string.accepted)
                holder.btnAction.background = drawableButtonOrange
            }
            else -> {
                holder.btnAction.text = ApplicationUtil.appContext?.getString(R.string.invite)
                holder.btnAction.background = drawableButtonBlue
            }
        }

        // The last row hides its divider but keeps the divider's space, since INVISIBLE still
        // takes up layout.
        holder.bottomDivider.visibility = if (position == friends.lastIndex) View.INVISIBLE else View.VISIBLE
        holder.btnAction.setOnClickListener {
            // The invite and resend states both send the tap through this same callback.
            onItemClickListener.onReSendClick(friend)
        }
    }

    /**
     * A single callback serves every button state, and the receiver decides what a tap means.
     */
    interface OnItemClickListener {
        fun onReSendClick(friend: SWFriend)
    }

    class ViewHolderContacts(binding: ListItemContactsBinding) : RecyclerView.ViewHolder(binding.root) {
        val tvName: TextView = binding.tvName
        val tvEmail: TextView = binding.tvEmail
        val btnAction: Button = binding.btnAction
        val bottomDivider: View = binding.bottomDivider
    }
}
