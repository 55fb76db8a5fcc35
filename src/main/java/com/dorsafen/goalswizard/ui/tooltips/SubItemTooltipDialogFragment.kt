/*
 * Shows a full-width, title-less dialog pinned to the top of the screen that draws a bitmap at a
 * given x/y position and lists menu entries next to it. Callers first call inflateMenu,
 * setOnClickListener and set objectInstance, then call show with coordinates and a bitmap. These
 * values are kept in fields until onViewCreated builds the views. After layout, setConstraints
 * measures the icon and the entries, places the entries below the icon or above it, and shifts the
 * window. Tapping an entry passes objectInstance and the item to the listener and closes the
 * dialog, as does tapping the background.
 */
package com.dorsafen.goalswizard.ui.tooltips

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ActionMenuView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSubItemTooltipDialogBinding
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.getDisplaySize

class SubItemTooltipDialogFragment : DialogFragment() {

    private var _binding: FragmentSubItemTooltipDialogBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    /**
     * Only inflateMenu sets this, so setItemVisibility must not run before inflateMenu.
     */
    private lateinit var menuItems: List<MenuItem>
    /**
     * Must be set through setOnClickListener before an entry is tapped while objectInstance is
     * non-null.
     */
    private lateinit var listener: (model: Any, action: MenuItem) -> Unit
    private var bitmap: Bitmap? = null
    /**
     * Window offset in pixels from the top of the screen; setConstraints lowers it by 24dp each
     * time it runs.
     */
    private var positionY: Int = 0
    private var positionX: Int = 0

    /**
     * Object passed to the click listener together with the chosen menu item
     */
    var objectInstance: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentSubItemTooltipDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureWindow()
        ensureContent()

        binding.root.setOnClickListener {
            dismiss()
        }
        // Only x is set on the icon itself; its vertical place comes from the window offset.
        binding.ivIcon.setImageBitmap(bitmap)
        binding.ivIcon.x = positionX.toFloat()
        // Posting waits for layout, so the measured heights read in setConstraints are real.
        binding.ivIcon.post {
            // set constraints
            setConstraints()
        }
    }

    /**
     * When the fragment is already added, only the fields change; views that were already built
     * are not updated.
     */
    fun show(manager: FragmentManager, tag: String?, x: Int, y: Int, bitmap: Bitmap?) {
        positionX = x
        positionY = y
        this.bitmap = bitmap
        if (!isAdded) {
            super.show(manager, tag)
        }
    }

    private fun configureWindow() {
        val displaySize = getDisplaySize(requireContext())
        // Makes the root as wide as the display.
        binding.root.minWidth = displaySize.x
        dialog?.window?.let { win ->
            win.attributes = win.attributes.also {
                it.gravity = Gravity.TOP
                it.y = positionY
            }
            win.setBackgroundDrawableResource(R.drawable.transparent)
        }
    }

    private fun setConstraints() {
        val displaySize = getDisplaySize(requireContext())
        val iconHeight = binding.ivIcon.measuredHeight
        val contentHeight = binding.content.measuredHeight
        // Example: icon 100px, entries 300px, positionY 1800, display height 2000; 2200 > 2000, so
        // the layout is reversed.
        val needReverseView = iconHeight + contentHeight + positionY > displaySize.y
        ConstraintSet().run {
            clone(binding.root)
            if (needReverseView) {
                // Reversed case: the icon hangs below the entries, so the entries show above it.
                connect(
                    R.id.iv_icon,
                    ConstraintSet.TOP,
                    R.id.content,
                    ConstraintSet.BOTTOM
                )
            } else {
                connect(
                    R.id.content,
                    ConstraintSet.TOP,
                    R.id.iv_icon,
                    ConstraintSet.BOTTOM
                )
            }
            applyTo(binding.root)
        }

        // Move the dialog up by 24dp
        positionY -= convertDpToPixel(24f, requireContext()).toInt()
        dialog?.window?.let { win ->
            win.attributes = win.attributes.also {
                it.gravity = Gravity.TOP
                it.y = positionY
                if (needReverseView) {
                    // Example: with a 24dp shift of 63px, y = 1800 - 63 - 300 = 1437, which lifts
                    // the entries above the icon's former spot.
                    it.y -= contentHeight
                }
            }
        }
    }

    fun inflateMenu(menuId: Int, ctx: Context) {
        val menu: Menu = ActionMenuView(ctx).menu
        MenuInflater(ctx).inflate(menuId, menu)
        // The ActionMenuView only supplies a Menu to inflate into and is never shown.
        menuItems = menu.children.toList()
    }

    private fun ensureContent() {
        // If no menu was inflated, the dialog shows just the icon.
        if (::menuItems.isInitialized) {
            menuItems.forEach { menuItem ->
                val entryView = ensureTextView(menuItem)
                binding.content.addView(entryView)
            }
        }
    }

    private fun ensureTextView(menuItem: MenuItem): View {
        val entryView = LayoutInflater.from(context)
            .inflate(R.layout.context_menu_item, binding.root, false)
        val textView = entryView.findViewById<TextView>(R.id.textView)
        val iconImage = entryView.findViewById<ImageView>(R.id.iconImage)
        entryView.run {
            // Each entry view gets its menu item's id.
            id = menuItem.itemId
            visibility = if (menuItem.isVisible) View.VISIBLE else View.GONE
        }
        textView.text = menuItem.title
        // With no icon, the image keeps whatever the layout gives it.
        menuItem.icon?.let {
            iconImage.setImageDrawable(menuItem.icon)
        }
        entryView.setOnClickListener {
            // handle click
            objectInstance?.let { instance ->
                listener.invoke(instance, menuItem)
            }
            dismiss()
        }
        return entryView
    }

    fun setItemVisibility(itemId: Int, isVisible: Boolean) {
        // Changes only the MenuItem. Views are built from it in onViewCreated, so calling this
        // after the dialog is shown does not change entries already on screen.
        val item = menuItems.firstOrNull { it.itemId == itemId }
        item?.let {
            it.isVisible = isVisible
        }
    }

    fun setOnClickListener(listener: (model: Any, action: MenuItem) -> Unit) {
        this.listener = listener
    }

    companion object {
        const val TAG = "StatsTooltipDialogFragment"

        @JvmStatic
        fun newInstance(): SubItemTooltipDialogFragment {
            return SubItemTooltipDialogFragment()
        }
    }
}
