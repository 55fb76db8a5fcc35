/*
 * Lets the user rename or delete a Tag in a dialog. newInstance posts the tag into tagLiveData,
 * and the observer copies its name into etName. Save, cancel and delete share one click listener
 * that branches on the view id. Every outcome dismisses the dialog, except a blank name on save or
 * a tag that has not arrived yet.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentEditTagDialogBinding
import com.dorsafen.goalswizard.wizard.database.models.Tag

class EditTagDialogFragment : BaseDialogFragment() {
    companion object {
        const val TAG = "EditTagDialogFragment"
        @JvmStatic
        fun newInstance(tag: Tag): EditTagDialogFragment {
            // postValue delivers the tag later on the main thread, so the observer fills etName
            // once it lands.
            return EditTagDialogFragment().apply { tagLiveData.postValue(tag) }
        }
    }

    private var _binding : FragmentEditTagDialogBinding? = null
    private val binding get() = _binding!!

    private val tagLiveData = MutableLiveData<Tag>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passes false because the layout has its own tvCancel button.
        showCancelButton(false)

        _binding = FragmentEditTagDialogBinding.inflate(LayoutInflater.from(requireActivity()))
        setContentLayoutView(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tagLiveData.observe(viewLifecycleOwner) {
            binding.etName.setText(it?.name)
        }

        val clickListener = View.OnClickListener {
            // Until the posted tag arrives, every click is ignored and the dialog stays open.
            val nonNullTag = tagLiveData.value ?: return@OnClickListener

            when(it.id) {
                R.id.tv_save -> {
                    val name = binding.etName.text.toString()
                    // Empty or whitespace-only input leaves the tag unchanged and the dialog open.
                    if (name.isBlank() || name.length <= 0)
                        return@OnClickListener
                    nonNullTag.name = binding.etName.text.toString()
                    // The name is assigned to the same Tag object that was passed to newInstance,
                    // then stored through save.
                    nonNullTag.save()
                }
                R.id.tv_delete -> {
                    nonNullTag.delete()
                }
            }
            // tv_cancel matches no branch, so cancel only gets here and closes the dialog without
            // changes.
            dismiss()
        }

        binding.tvSave.setOnClickListener(clickListener)
        binding.tvCancel.setOnClickListener(clickListener)
        binding.tvDelete.setOnClickListener(clickListener)
    }
}
