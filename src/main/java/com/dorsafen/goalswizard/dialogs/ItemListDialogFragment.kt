/*
 * Shows a bottom sheet listing the entries of a string-array resource and reports which row was
 * tapped. onCreate loads two fonts and the strings into fields, and onViewCreated then builds the
 * list from them, so these fields must be set before the view is created. Each row is a ViewHolder
 * whose click passes its adapter position to the optional listener and then closes the sheet.
 */
package com.dorsafen.goalswizard.dialogs

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentItemListDialogBinding
import com.dorsafen.goalswizard.databinding.FragmentItemListDialogItemBinding
import com.dorsafen.goalswizard.ui.setTextAppearance

class ItemListDialogFragment : BottomSheetDialogFragment() {
    /**
     * Optional callback: clicks check isInitialized before invoking it, so without a listener a
     * tap only dismisses the sheet.
     */
    private lateinit var onItemClickListener: (position: Int) -> Unit

    fun setOnItemClickListener(listener: (position: Int) -> Unit) {
        onItemClickListener = listener
    }

    private lateinit var fontSFProTextSemiBold: Typeface
    private lateinit var fontSFProTextRegular: Typeface
    private lateinit var dataSet: Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fontSFProTextSemiBold = ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_semi_bold) ?: return
        fontSFProTextRegular = ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_regular) ?: return
        // This array is the single source for both the number of rows and each row's text.
        dataSet = resources.getStringArray(R.array.take_photo_options)

    }

    private var _binding: FragmentItemListDialogBinding? = null

    /**
     * Valid only after onCreateView has assigned _binding; earlier access throws a
     * NullPointerException.
     */
    private val binding: FragmentItemListDialogBinding
    get() = _binding!!


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentItemListDialogBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.list.layoutManager = LinearLayoutManager(context)
        // The row count comes from the loaded array, not from the fragment arguments. For example,
        // a five-entry array gives positions 0 to 4.
        binding.list.adapter = ItemAdapter(dataSet.size)
        binding.list.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
    }

    /**
     * Because mItemCount equals dataSet.size, every bound position is a valid index into dataSet.
     */
    private inner class ItemAdapter(private val mItemCount: Int) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            return ViewHolder(FragmentItemListDialogItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false))
        }

        /**
         * Both branches pick a font and a colour resource, and setTextAppearance turns the row
         * string into the styled text the TextView receives.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The item at position 3 is styled as a title, the rest as regular entries
            holder.text.text =  if (position == 3) {
                dataSet[position].setTextAppearance(fontSFProTextSemiBold, ContextCompat.getColor(requireContext(), R.color.rv_item_title_text_color), false)
            } else {
                dataSet[position].setTextAppearance(fontSFProTextRegular, ContextCompat.getColor(requireContext(), R.color.rv_item_date_text_color), false)
            }
        }

        override fun getItemCount() = mItemCount
    }

    inner class ViewHolder(val binding: FragmentItemListDialogItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val text: TextView = binding.text


        init {
            text.setOnClickListener {
                if (::onItemClickListener.isInitialized) {
                    // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the holder is not
                    // currently bound, so the listener can receive -1.
                    onItemClickListener.invoke(bindingAdapterPosition)
                }
                // Runs after the optional callback, so any tap closes the sheet whether or not a
                // listener was set.
                dismiss()
            }
        }

    }

    companion object {

        /**
         * Stores itemCount in the arguments bundle under ARG_ITEM_COUNT, where it stays across
         * fragment recreation.
         */
        fun newInstance(itemCount: Int): ItemListDialogFragment =
            ItemListDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ITEM_COUNT, itemCount)
                }
            }

        private const val ARG_ITEM_COUNT = "item_count"
    }
}
