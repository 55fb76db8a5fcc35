/*
 * Shows a full-width dialog with no title that draws a bitmap at a given screen position and lists
 * menu items as tappable rows next to it. Callers fill the items with inflateMenu, set the
 * listener and objectInstance, then call show with coordinates. onViewCreated later reads those
 * stored values to place the window, build the rows and move the icon. Once the icon is laid out,
 * setConstraints puts the rows below the icon if they fit on screen, otherwise above it, and moves
 * the window to match.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.statstooltips

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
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
import com.dorsafen.goalswizard.databinding.ContextMenuItemBinding
import com.dorsafen.goalswizard.databinding.FragmentStatsTooltipDialogBinding
import com.dorsafen.goalswizard.wizard.convertDpToPixel
import com.dorsafen.goalswizard.wizard.getDisplaySize
import kotlin.jvm.JvmStatic

class StatsTooltipDialogFragment : DialogFragment() {

    private var _binding: FragmentStatsTooltipDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    var objectParent: Any? = null
    var objectInstance: Any? = null
    private lateinit var menuItems: List<MenuItem>
    /**
     * Must be set through setOnClickListener before a row is tapped while objectInstance is
     * non-null, or the invoke throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: (item: Any, menuItem: MenuItem) -> Unit
    private var bitmap: Bitmap? = null
    private var positionX: Int = 0
    private var positionY: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentStatsTooltipDialogBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureWindow()
        ensureContent()
        binding.root.setOnClickListener { dismiss() }
        binding.ivIcon.setImageBitmap(bitmap)
        binding.ivIcon.x = positionX.toFloat()
        // Posting waits for layout, so the measuredHeight values read in setConstraints are real
        // rather than zero.
        binding.ivIcon.post { setConstraints() }
    }

    /**
     * Position and bitmap are stored before showing because onViewCreated reads them later; the
     * isAdded check skips a second show while the dialog is already attached.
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
        binding.root.minWidth = displaySize.x

        val window = dialog?.window
        window?.let {
            val params = it.attributes
            params.gravity = Gravity.TOP
            params.y = positionY
            it.attributes = params
            it.setBackgroundDrawableResource(R.drawable.transparent)
        }
    }

    private fun setConstraints() {
        val displaySize = getDisplaySize(requireContext())
        val ivHeight = binding.ivIcon.measuredHeight
        val contentHeight = binding.content.measuredHeight
        // Example: icon 100 px, rows 300 px, positionY 1500, display height 1800 gives 1900 >
        // 1800, so hasSpace is false and the rows go above the icon.
        val hasSpace = ivHeight + contentHeight + positionY <= displaySize.y

        // Place the menu above the icon when it would not fit below it
        val set = ConstraintSet()
        set.clone(binding.root)
        if (!hasSpace) {
            set.connect(R.id.iv_icon, ConstraintSet.TOP, R.id.content, ConstraintSet.BOTTOM)
        } else {
            set.connect(R.id.content, ConstraintSet.TOP, R.id.iv_icon, ConstraintSet.BOTTOM)
        }
        set.applyTo(binding.root)

        // positionY is changed in place, so each run of this method lowers the stored value by
        // another 24 dp.
        positionY -= convertDpToPixel(24f, requireContext()).toInt()
        val window = dialog?.window
        window?.let {
            val params = it.attributes
            params.gravity = Gravity.TOP
            // With the rows above, the window rises by their height. At density 3, 1500 − 72 =
            // 1428 and 1428 − 300 = 1128.
            params.y = if (!hasSpace) positionY - contentHeight else positionY
            it.attributes = params
        }
    }

    fun inflateMenu(menuId: Int, ctx: Context) {
        val menu = ActionMenuView(ctx).menu
        MenuInflater(ctx).inflate(menuId, menu)
        // Items are only held here; their rows are built in onViewCreated, so this must run before
        // the view is created.
        menuItems = menu.children.toList()
    }

    private fun ensureContent() {
        // If inflateMenu was never called, the content area stays empty instead of throwing.
        if (::menuItems.isInitialized) {
            menuItems.forEach { item ->
                val view = ensureTextView(item)
                binding.content.addView(view)
            }
        }
    }

    private fun ensureTextView(menuItem: MenuItem): View {
        val inflate = ContextMenuItemBinding
            .inflate(LayoutInflater.from(context), binding.root, false)
        val v = inflate.root
        val textView = v.findViewById<TextView>(R.id.textView)
        val imageView = v.findViewById<ImageView>(R.id.iconImage)
        v.apply {
            id = menuItem.itemId
            // Hidden items still get a row, collapsed with GONE.
            visibility = if (menuItem.isVisible) View.VISIBLE else View.GONE
        }
        textView.text = menuItem.title
        menuItem.icon?.let { icon ->
            imageView.setImageDrawable(icon)
        }
        textView.setOnClickListener {
            objectInstance?.let { item -> listener.invoke(item, menuItem) }
            dismiss()
        }
        return v
    }

    /**
     * Visibility is read when rows are built, so changes after the view exists do not update rows
     * already shown. This throws if inflateMenu was never called.
     */
    fun setItemVisibility(itemId: Int, isVisible: Boolean) {
        menuItems.find { it.itemId == itemId }?.isVisible = isVisible
    }

    fun setOnClickListener(listener: (item: Any, menuItem: MenuItem) -> Unit) {
        this.listener = listener
    }

    companion object {
        const val TAG = "StatsTooltipDialogFragment"

        @JvmStatic
        fun newInstance(): StatsTooltipDialogFragment =
            StatsTooltipDialogFragment()
    }

}
