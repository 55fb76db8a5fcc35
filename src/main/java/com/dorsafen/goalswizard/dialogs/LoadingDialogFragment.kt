package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * A wait indicator with a title and an optional subtitle, shown while a long request runs. The
 * user cannot close it; the screen dismisses it when the request ends. Title and subtitle may be
 * set before or while it shows.
 */
class LoadingDialogFragment : DialogFragment() {
    private var title: String = ""
    private var subTitle: String = ""
    private var titleView: TextView? = null
    private var subTitleView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, theme)
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        val padding = (24 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(padding, padding, padding, padding)
        }
        root.addView(ProgressBar(context))
        titleView = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 17f
        }
        subTitleView = TextView(context).apply {
            gravity = Gravity.CENTER
            textSize = 14f
        }
        root.addView(titleView)
        root.addView(subTitleView)
        updateTexts()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        titleView = null
        subTitleView = null
    }

    fun setTitle(title: String) {
        this.title = title
        updateTexts()
    }

    fun setSubTitle(subTitle: String) {
        this.subTitle = subTitle
        updateTexts()
    }

    private fun updateTexts() {
        titleView?.text = title
        subTitleView?.text = subTitle
        subTitleView?.visibility = if (subTitle.isEmpty()) View.GONE else View.VISIBLE
    }

    // One instance is kept per screen: a show while it is already added does nothing.
    override fun show(manager: FragmentManager, tag: String?) {
        if (!isAdded) super.show(manager, tag)
    }

    // A dismiss when it is not showing does nothing.
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }

    override fun dismissAllowingStateLoss() {
        if (isAdded) super.dismissAllowingStateLoss()
    }

    companion object {
        @JvmStatic
        fun newInstance(): LoadingDialogFragment = LoadingDialogFragment()
    }
}
