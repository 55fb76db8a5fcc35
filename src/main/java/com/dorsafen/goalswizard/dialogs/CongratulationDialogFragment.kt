/*
 * Shows a congratulation message inside the BaseDialogFragment shell, with an optional icon,
 * title, body and name line. The base cancel button is hidden, and an OK button dismisses the
 * dialog. Values passed to show are kept in fields, saved to and restored from the instance state,
 * and applied to the views in onViewCreated. The layout is inflated in onCreate and handed to the
 * base class, so it is already set when the base onCreateView inserts it.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentManager
import com.dorsafen.goalswizard.databinding.FragmentCongratulationDialogBinding

class CongratulationDialogFragment : BaseDialogFragment() {
    private var _binding: FragmentCongratulationDialogBinding? = null
    private val binding get() = _binding!!
    private var iconId: Int? = null
    private var title: CharSequence? = null
    private var content: CharSequence? = null
    private var name: CharSequence? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            // The key is checked first because getInt returns 0 for a missing key, which would
            // turn an absent icon into resource id 0 instead of null.
            if (it.containsKey(KEY_ICON_ID)) iconId = it.getInt(KEY_ICON_ID)
            title = it.getCharSequence(KEY_TITLE)
            content = it.getCharSequence(KEY_CONTENT)
            name = it.getCharSequence(KEY_NAME)
        }
        showCancelButton(false)

        _binding = FragmentCongratulationDialogBinding.inflate(
            LayoutInflater.from(requireActivity())
        )

        super.setContentLayoutView(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The icon is written only when set, matching the containsKey check on restore; null text
        // values are stored as null.
        iconId?.let { outState.putInt(KEY_ICON_ID, it) }
        outState.putCharSequence(KEY_TITLE, title)
        outState.putCharSequence(KEY_CONTENT, content)
        outState.putCharSequence(KEY_NAME, name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconId?.let { binding.ivIcon.setImageResource(it) }
        title?.let { binding.tvTitle.text = it }
        content?.let { binding.tvContent.text = it }
        name?.let { binding.motivationTv.text = it }

        binding.btnOk.setOnClickListener { dismiss() }
    }

    fun dismissDialog() {
        dismiss()
    }

    fun show(
        manager: FragmentManager,
        tag: String?,
        @DrawableRes iconId: Int? = null,
        title: CharSequence? = null,
        content: CharSequence? = null,
        name: CharSequence? = null
    ) {
        // The fields are assigned after super.show and still take effect, because the show
        // transaction is committed asynchronously and onViewCreated reads them later.
        super.show(manager, tag)
        this.iconId = iconId
        this.title = title
        this.content = content
        this.name = name
    }

    companion object {
        private const val KEY_ICON_ID = "congratulation_icon_id"
        private const val KEY_TITLE = "congratulation_title"
        private const val KEY_CONTENT = "congratulation_content"
        private const val KEY_NAME = "congratulation_name"

        @JvmStatic
        fun newInstance(): CongratulationDialogFragment = CongratulationDialogFragment()
    }
}
