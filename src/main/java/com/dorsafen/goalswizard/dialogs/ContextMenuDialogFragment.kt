/*
 * Shows an inflated menu resource as a list of rows inside a dialog and reports the tapped item,
 * together with the caller's objectInstance, to a callback. inflateMenu must run before the view
 * is created, because onViewCreated builds the rows once from menuItems through ensureContent.
 * hideMenuItemById and the setItem methods change the MenuItem objects themselves, so they only
 * show up in rows built after the change. The binding is created in onCreate, passed to
 * setContentLayoutView, and cleared in onDestroyView.
 */
package com.dorsafen.goalswizard.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ActionMenuView
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentContextMenuDialogBinding
import com.dorsafen.goalswizard.ui.setColor

class ContextMenuDialogFragment : BaseDialogFragment() {
    companion object {
        const val TAG = "ContextMenuDialogFragment"
        @JvmStatic
        fun newInstance(): ContextMenuDialogFragment {
            return ContextMenuDialogFragment()
        }
    }

    private var _binding : FragmentContextMenuDialogBinding? = null
    private val binding get() = _binding!!

    var headerTitle: CharSequence = ""
    /**
     * Only a positive resource id sets the header icon, so 0 means the layout's default image is
     * kept.
     */
    var headerIconId: Int = 0

    /**
     * Passed to the listener on each tap; while it is null, taps on rows do nothing.
     */
    var objectInstance: Any? = null

    private lateinit var listener: ((Any, MenuItem) -> Unit)

    private var menu: Menu? = null
    private lateinit var menuItems: List<MenuItem>

    /**
     * Kept from inflateMenu so that setItemIcon can resolve drawables; before inflateMenu it stays
     * null and setItemIcon does nothing.
     */
    private var parentContext: Context? = null

    fun setOnClickListener(listener: ((Any, MenuItem) -> Unit)) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showCancelButton(true)

        _binding = FragmentContextMenuDialogBinding.inflate((LayoutInflater.from(requireActivity())))
        setContentLayoutView(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (headerIconId > 0) {
            binding.ivHeaderIcon.setImageResource(headerIconId)
        }
        binding.tvHeaderTitle.text = headerTitle

        ensureContent()
    }

    fun inflateMenu(menuId: Int, ctx: Context) {
        parentContext = ctx
        // The ActionMenuView serves only to supply an empty Menu for MenuInflater to fill.
        menu = with(ActionMenuView(ctx)) { this.menu }
        MenuInflater(ctx).inflate(menuId, menu)
        // Takes a snapshot of the top-level items in menu order; submenu entries are not included.
        menu?.children?.toList()?.let { menuItems = it }
    }

    /**
     * inflateMenu must have run first, because menuItems is lateinit; the hidden item is skipped
     * by ensureContent.
     */
    fun hideMenuItemById(menuId: Int) {
        menuItems.find { it.itemId == menuId }?.isVisible = false
    }

    private fun ensureContent() {
        // Nothing to show until a menu has been inflated
        if (this::menuItems.isInitialized) {
            menuItems.let {
                for (m in it) {
                    if (m.isVisible) {
                        // Rows are added in menu order, and items hidden earlier get no row at
                        // all.
                        binding.contentRoot.addView(ensureTextView(m))
                    }
                }
            }
        }
    }

    private fun ensureTextView(menuItem: MenuItem): View {
            // The parent is given so contentRoot's layout params apply, but the view is not
            // attached here; ensureContent adds it.
            val view = LayoutInflater.from(context).inflate(R.layout.context_menu_item, binding.contentRoot, false)
            val textView: TextView = view.findViewById(R.id.textView)
            val iconImg: ImageView = view.findViewById(R.id.iconImage)

            // Gives each row the id of its menu item.
            view.id = menuItem.itemId
            textView.text = menuItem.title
            menuItem.icon?.let {
                iconImg.setImageDrawable(it)
            }

            // Only the text is clickable, not the icon; listener must already be set if
            // objectInstance is non-null.
            textView.setOnClickListener {
                objectInstance?.also { o ->
                    listener.invoke(o, menuItem)
                }
            }
        return view
    }

    /**
     * The title is turned into a plain string before setColor, so any styling it had before is
     * lost.
     */
    fun setItemTextColor(itemId: Int, color: Int) {
        menuItems.find { it.itemId == itemId }?.also { m ->
            m.title = m.title.toString().setColor(color)
        }
    }

    fun setItemText(itemId: Int, text: CharSequence) {
        menuItems.find { it.itemId == itemId }?.also { m ->
            m.title = text
        }
    }

    fun setItemIcon(itemId: Int, iconId: Int) {
        menuItems.find { it.itemId == itemId }?.also { m ->
            parentContext?.let { ctx ->
                m.icon = ContextCompat.getDrawable(ctx, iconId)
            }
        }
    }
}
