/*
 * Shows a dialog that lists goals by name and passes the tapped goal to a callback the caller
 * supplies. The caller must set the goal list and the click callback before the view is created,
 * because onViewCreated and the adapter read them and both lateinit fields throw if they are read
 * unset. onCreate inflates the binding and hands its root to the base class. onViewCreated wires
 * up the list, and onDestroyView clears the binding.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.databinding.FragmentSmartGoalOptionsDialogBinding
import com.dorsafen.goalswizard.databinding.ListItemSmartGoalOptionBinding
import com.dorsafen.goalswizard.wizard.database.models.Goal

class SmartGoalOptionsDialogFragment : BaseDialogFragment() {
    private var _binding: FragmentSmartGoalOptionsDialogBinding? = null
    /**
     * Non-null accessor for _binding; it throws if read before onCreate or after onDestroyView.
     */
    private val binding get() = _binding!!
    
    /**
     * Applied to the title view only when it is non-empty; otherwise the layout's own title text
     * stays.
     */
    var title: CharSequence = ""
    private var subTitle: CharSequence = ""

    fun setSubTitle(sub: CharSequence) {
        this.subTitle = sub
    }

    /**
     * Read by the adapter on every bind, so it must be set before the view is created.
     */
    private lateinit var dataSet: List<Goal>
    fun setDataSet(goals: List<Goal>) {
        dataSet = goals
    }

    private lateinit var listener: ((Goal) -> Unit)
    fun setOnClickListener(listener: (Goal) -> Unit) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        super.showCancelButton(false)

        // Inflate the layout for this fragment
        _binding = FragmentSmartGoalOptionsDialogBinding.inflate(LayoutInflater.from(requireActivity()))

        // The binding is inflated without a parent and its root goes to the base class here, so
        // the views exist before onViewCreated touches them.
        super.setContentLayoutView( binding.root )
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.goalOptionsRv.layoutManager = LinearLayoutManager(context)
        // The row count is fixed to the list size at this moment; calling setDataSet later with a
        // longer or shorter list does not change how many rows the adapter reports.
        binding.goalOptionsRv.adapter = ItemAdapter(dataSet.size)
        
        val dividerItemDecoration = DividerItemDecoration(
            requireContext(), DividerItemDecoration.VERTICAL
        )
        binding.goalOptionsRv.addItemDecoration(dividerItemDecoration)

        if (title.isNotEmpty()) {
            binding.tvTitle.text = title
        }
        // The subtitle view is made visible only when there is text, so an empty subtitle leaves
        // the view with whatever visibility the layout gives it.
        if (subTitle.isNotEmpty()) {
            binding.tvSubtitle.text = subTitle
            binding.tvSubtitle.visibility = View.VISIBLE
        }
    
        // Cancelling only dismisses; the goal callback is not invoked.
        binding.cancelAction.setOnClickListener{
            dismiss()
        }
    }

    private inner class ViewHolder(val binding: ListItemSmartGoalOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Each row shows only the goal's name in this text view.
         */
        val text: TextView = binding.diaryDayTv
    }

    private inner class ItemAdapter(private val mItemCount: Int) :
        RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val binding = ListItemSmartGoalOptionBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val text = dataSet[position].name
            holder.text.text = text

            // The callback receives the goal at the bound position and runs before the dialog
            // dismisses itself.
            holder.text.setOnClickListener {
                listener(dataSet[position])
                dismiss()
            }
        }

        override fun getItemCount(): Int {
            return mItemCount
        }
    }

    companion object {
        const val TAG = "SmartGoalOptionsDialogFragment"

        @JvmStatic
        fun newInstance() = SmartGoalOptionsDialogFragment()
    }
}
