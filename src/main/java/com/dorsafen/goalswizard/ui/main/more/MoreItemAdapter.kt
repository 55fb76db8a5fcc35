/*
 * Renders the rows of a "More" menu in a RecyclerView, one row per MoreItem, and forwards taps to
 * an OnItemClickListener. onBindViewHolder first lets the holder's bind fill in text, icons and
 * the nested advanced-topics list, then adjusts particular rows, which it recognizes by comparing
 * the item name with localized string resources. The account status row shows the current plan and
 * an upgrade button, and the re-sync row shows a progress spinner while syncing. Tapping the
 * advanced topics row flips its expanded flag and rebinds that position, so bind shows or hides
 * the nested list.
 */
package com.dorsafen.goalswizard.ui.main.more

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.ListRootMoreItemBinding
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.main.more.advancedsuccesstopics.AdvancedTopicsAdapter
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.SyncController
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.MoreItem
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

class MoreItemAdapter(
    private val moreItemsList: List<MoreItem>,
    private val advanceItemsList: List<MoreItem>,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<MoreItemAdapter.MoreItemHolder>() {
    /**
     * Replaced with a new AdvancedTopicsAdapter each time the advanced topics row is bound, and
     * null until that first happens.
     */
    var advancedTopicsAdapter: AdvancedTopicsAdapter? = null
    /**
     * Overwritten each time the account status row is bound and read only within that bind.
     */
    private var account: Account? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreItemHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches row views itself.
        val binding = ListRootMoreItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MoreItemHolder(binding)
    }

    override fun getItemCount(): Int {
        return moreItemsList.size
    }

    override fun onBindViewHolder(holder: MoreItemHolder, position: Int) {
        // getOrNull makes an out-of-range position yield null, so binding is skipped instead of
        // throwing.
        val currentItem = moreItemsList.getOrNull(position)
        if (currentItem != null) {
            holder.bind(currentItem)
        }
        if (currentItem?.name == holder.itemView.context.getString(R.string.account_status)) {
            account = Account.currentAccount()

            // Falls back to the account manager's authorized plan when there is no current account
            // or its plan is null.
            val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
            val hasPremium = plan == Account.Plan.Premium
            with(holder) {

                free.visibility = if (hasPremium) View.GONE else View.VISIBLE
                button.visibility = if (hasPremium) View.GONE else View.VISIBLE
                premiumContainer.visibility = if (hasPremium) View.VISIBLE else View.GONE
                // Premium gets empty text because the label is hidden for it, Pro gets
                // ApplicationUtil's pro string, and any other plan shows the "free" string.
                free.text = when (plan) {
                    Account.Plan.Premium -> ""
                    Account.Plan.Pro -> ApplicationUtil.string.pro()
                    else -> holder.itemView.context.resources.getString(R.string.free)
                }
                free.setTextColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        if (hasPremium) R.color.blue else R.color.orange
                    )
                )
                val string = holder.itemView.context.resources.getString(R.string.upgrade)
                // Only the Free plan gets a discount suffix: availableDiscount "20" produces the
                // upgrade text followed by " - 20% off", while a null or empty discount leaves the
                // upgrade text alone.
                button.text =
                    string + if (plan == Account.Plan.Free) {
                        if (account?.availableDiscount?.isNotEmpty() == true) " - ${account?.availableDiscount}% off"
                        else ""
                    } else {
                        ""
                    }
                // Lets the button text shrink uniformly from 12 sp down to 6 sp in 1 sp steps, so
                // a longer discount label can still fit.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    button, 6, 12, 1,
                    TypedValue.COMPLEX_UNIT_SP
                )

            }

        }
        if (currentItem?.name == holder.itemView.context.getString(R.string.re_sync_data)) {
            // INVISIBLE rather than GONE keeps the spinner's space reserved, so the row does not
            // reflow when syncing starts or stops.
            holder.reSync.visibility =
                if (Wizard.instance.syncController.state == SyncController.State.Sync) View.VISIBLE
                else View.INVISIBLE
        }

        holder.itemView.setOnClickListener {
            if (currentItem != null) {
                // notifyItemChanged reruns onBindViewHolder for this position, and bind then reads
                // the flipped expanded flag to show or hide subItem and swap the arrow. The
                // listener is still notified after the toggle.
                if (currentItem.name == holder.itemView.context.getString(R.string.advanced_success_topics_inline)) {
                    currentItem.expanded = !currentItem.expanded
                    notifyItemChanged(position)
                }
            }
            if (currentItem != null) {
                listener.setOnMenuItemClickListener(currentItem)
            }
        }
        // The upgrade button reports the same item as a row tap but never toggles expansion.
        holder.button.setOnClickListener {
            if (currentItem != null) {
                listener.setOnMenuItemClickListener(currentItem)
            }
        }
        // Hides the divider only under the last row.
        holder.dividerBottom.visibility = if (position != moreItemsList.lastIndex) View.VISIBLE else View.GONE
    }

    /**
     * Declared inner so bind can reach the adapter's advanceItemsList, listener and
     * advancedTopicsAdapter.
     */
    inner class MoreItemHolder(val binding: ListRootMoreItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val name: TextView = binding.listRootMoreItemTv
        val image: ImageView = binding.listRootMoreItemIv
        val free: TextView = binding.listRootMoreItemTv1
        private val imgName: TextView = binding.listRootMoreItemTv2
        val button: Button = binding.listRootMoreItemBtn
        private val itemList: RecyclerView = binding.itemList
        private val subItem: LinearLayout = binding.subItem
        val dividerBottom: View = binding.listRootMoreItemV
        val reSync: ProgressBar = binding.reSyncPb
        private val imageLeft: ImageView = binding.listRootMoreItemIconLeft
        val premiumContainer: LinearLayout = binding.premiumContainer

        fun bind(moreItem: MoreItem) {
            // The expanded state is stored on the MoreItem model, not in the holder, so it is kept
            // when holders are recycled.
            val isExpandable: Boolean = moreItem.expanded
            with(name) {
                text = moreItem.name
                setTextColor(ContextCompat.getColor(itemList.context, moreItem.color))
            }
            imgName.text = moreItem.iconName
            image.setImageResource(moreItem.icon)
            // For this row, the arrow image replaces the icon set just above. A fresh nested
            // adapter and layout manager are attached on every bind.
            if (moreItem.name == itemList.context.getString(R.string.advanced_success_topics_inline)) {
                subItem.visibility = if (isExpandable) View.VISIBLE else View.GONE
                if (isExpandable) {
                    image.setImageResource(R.drawable.ic_direction_up)
                } else {
                    image.setImageResource(R.drawable.ic_direction_down)
                }
                advancedTopicsAdapter = AdvancedTopicsAdapter(advanceItemsList, listener)
                val manager = LinearLayoutManager(itemList.context, RecyclerView.VERTICAL, false)
                itemList.layoutManager = manager
                itemList.adapter = advancedTopicsAdapter
            }
            // Only the appearance row uses its own icon-name color, and every other row uses
            // orange.
            if (moreItem.name == itemList.context.getString(R.string.appearance)) {
                imgName.setTextColor(
                    ContextCompat.getColor(
                        itemList.context,
                        R.color.settings_appearance_text_color
                    )
                )
            } else {
                imgName.setTextColor(ContextCompat.getColor(itemList.context, R.color.orange))
            }
            imageLeft.setImageResource(moreItem.iconleft)
        }
    }


}
