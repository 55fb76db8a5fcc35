/*
 * Shows a list of text items in a bottom sheet and reports which row was tapped. newInstance
 * stores the items in the fragment arguments, onCreate reads them back, and the inner ItemAdapter
 * binds one row per item into a RecyclerView with vertical dividers. Each row's text view passes
 * its adapter position to the listener set through setOnItemClickListener. That listener is kept
 * only in a field, so it must be set on the instance that is shown. For example, items ["Edit",
 * "Delete"] give two rows, and tapping the second calls the listener with 1.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorsafen.goalswizard.databinding.FragmentItemListDialogBinding
import com.dorsafen.goalswizard.databinding.FragmentItemListDialogItemBinding

class BottomListDialogFragment : BottomSheetDialogFragment() {
    private var _binding: FragmentItemListDialogBinding? = null
    private val binding get() = _binding!!
    private var dataSet: Array<CharSequence>? = null
    private var onItemClickListener: ((position: Int) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The literal key must match ARG_DATA used by newInstance; with no arguments the list is
        // empty rather than null.
        dataSet = arguments?.getCharSequenceArray("data") ?: emptyArray()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentItemListDialogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.list.layoutManager = LinearLayoutManager(context)
        binding.list.adapter = ItemAdapter()
        val divider = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
        binding.list.addItemDecoration(divider)

    }

    fun setOnItemClickListener(listener: (position: Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Unlike the base dialog's own flag, this relies on isAdded, so a call made while the
        // fragment is already attached to a manager is ignored.
        if (!this.isAdded) {
            super.show(manager, tag)
        }
    }

    inner class ViewHolder(val binding: FragmentItemListDialogItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val text: TextView = binding.text

        init {
            this@ViewHolder.text.setOnClickListener {
                // bindingAdapterPosition is read at click time, so it reflects the row's current
                // position; RecyclerView gives NO_POSITION (-1) if the holder is not bound at that
                // moment.
                onItemClickListener?.invoke(bindingAdapterPosition)
            }
        }
    }

    private inner class ItemAdapter : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {

            return ViewHolder(
                FragmentItemListDialogItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // getOrNull skips binding rather than throwing when the position falls outside the
            // array.
            dataSet?.getOrNull(position)?.let { holder.text.text = it }
        }


        override fun getItemCount(): Int = dataSet?.size ?: 0

    }

    companion object {

        private const val ARG_DATA = "data"

        fun newInstance(data: Array<CharSequence>): BottomListDialogFragment {
            return BottomListDialogFragment().apply {
                arguments = Bundle().apply {
                    putCharSequenceArray(ARG_DATA, data)
                }
            }
        }
    }
}
