/*
 * Shows a list of MenuItem data models through DisplayOptionsAdapter in a dialog, with an optional
 * bottom text action. Items arrive through menuItemsLiveData, so callers can supply them before or
 * after the dialog is shown, and each new list is handed to the adapter. setOnClickListener must
 * be called before onViewCreated, because the lateinit listener is read there. showBottomView and
 * setBottomViewOnClickListener must also come first, because showBottom is checked only once.
 */
package com.dorsafen.goalswizard.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.lifecycle.MutableLiveData

import com.dorsafen.goalswizard.adapters.DisplayOptionsAdapter
import com.dorsafen.goalswizard.databinding.FragmentDisplayOptionsDialogBinding
import com.dorsafen.goalswizard.datamodels.MenuItem

class DisplayOptionsDialogFragment : BaseDialogFragment()  {
    companion object {
        const val TAG = "DisplayOptionsDialogFragment"
        @JvmStatic
        fun newInstance(): DisplayOptionsDialogFragment {
            return DisplayOptionsDialogFragment()
        }
    }
    
    private var _binding : FragmentDisplayOptionsDialogBinding? = null
    private val binding get() = _binding!!
    
    var headerTitle: CharSequence = ""
    private lateinit var listener: ((MenuItem) -> Unit)
    private lateinit var listenerBottomView: (() -> Unit)
    /**
     * The observer in onViewCreated receives the latest value when it attaches, so a list set
     * early is not lost.
     */
    val menuItemsLiveData = MutableLiveData<List<MenuItem>>()
    private var showBottom: Boolean = false
    
    fun setOnClickListener(listener: ((MenuItem) -> Unit)) {
        this.listener = listener
    }
    
    fun setBottomViewOnClickListener(listener: (() -> Unit)) {
        this.listenerBottomView = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.showCancelButton(true)
        
        _binding = FragmentDisplayOptionsDialogBinding.inflate((LayoutInflater.from(requireActivity())))
        super.setContentLayoutView(binding.root)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // An empty title leaves the layout's own header text unchanged.
        if (headerTitle.isNotEmpty()) {
            binding.tvHeaderTitle.text = headerTitle
        }
        
        val adapter = DisplayOptionsAdapter(requireContext())
        binding.rvDisplayOptions.adapter = adapter
        // The adapter handles item taps itself; this fragment only passes the callback along.
        adapter.setOnClickListener(listener)
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed,
        // before _binding is cleared.
        menuItemsLiveData.observe(viewLifecycleOwner) {
            adapter.setDataSet(it)
        }
        // When showBottomView was not called, bottomTv keeps the visibility given in the layout.
        if (showBottom) {
            binding.bottomTv.visibility = View.VISIBLE
            binding.bottomTv.setOnClickListener {
                listenerBottomView()
            }
        }
    } 
    
    fun showBottomView() {
        this.showBottom = true
    }
}
