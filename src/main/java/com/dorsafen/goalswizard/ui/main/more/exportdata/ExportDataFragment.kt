/*
 * Shows the export screen, which has a details text with an export address that depends on the
 * brand, a list of options taken from ExportDataViewModel, and a toggle between PDF and Excel
 * output. The chosen format is kept in the view model's export field, and the toggle rewrites that
 * field on each tap. The export menu item opens a confirmation dialog that names the user's email,
 * and confirming launches a coroutine that hands this fragment to exportDialogCoroutine.
 * showCompleteDialog shows a separate completion dialog and does nothing once the fragment has no
 * context.
 */
package com.dorsafen.goalswizard.ui.main.more.exportdata

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentExportDataBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExportDataFragment : BaseFragment(true) {
    /**
     * A fixed name for this screen, overriding the property that BaseFragment declares.
     */
    override val screenEventName: String get() {
        return "Export_Data"
    }

    private var _binding: FragmentExportDataBinding? = null
    private val binding get() = _binding!!
    /**
     * Scoped to this fragment and created on first access, so it outlives configuration changes
     * along with the fragment's ViewModelStore.
     */
    internal val exportDataViewModel: ExportDataViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.export_data)
        _binding = FragmentExportDataBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.ExportDataView)
        // Chooses one of two export addresses from ApplicationUtil.isGoalsWizard() and inserts it
        // into the export_ready_details text.
        val urlString = if(ApplicationUtil.isGoalsWizard()) "https://app.first-brand.example/settings/export/" else "https://app.second-brand.example/settings/export/"
        binding.exportTv.text = getString(R.string.export_ready_details, urlString)
        binding.exportOptionsRv.adapter = ExportDataOptionsAdapter(exportDataViewModel.dataSet)

        binding.exportFormatType.setOnClickListener {
            // The label on screen decides the next format: PDF switches to Excel, and any other
            // text switches to PDF, including an initial label that is not the PDF string.
            if (binding.exportFormatTv.text.toString() == resources.getString(R.string.pdf)) {
                binding.exportFormatTv.text = resources.getString(R.string.excel)
                exportDataViewModel.export = "export-excel"
            } else {
                binding.exportFormatTv.text = resources.getString(R.string.pdf)
                exportDataViewModel.export = "export-pdf"
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.back_export, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Back pops the navigation stack, while export only opens a confirmation dialog; nothing
        // is exported until the user confirms.
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }

            R.id.export -> {
                export()
            }
        }

        // Every item is reported as handled.
        return true
    }


    private fun export() {
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(
                getString(
                    R.string.confirm_export
                )
            )
            .setMessage(
                getString(
                    R.string.your_data_will_be_emailed_to_email,
                    exportDataViewModel.email
                )
            )
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .setPositiveButton(getString(R.string.confirm)) { _, _ ->
                GlobalScope.launch(Dispatchers.Main) {
                    // GlobalScope is not tied to the fragment's lifecycle, so this call can keep
                    // running after the fragment has gone.
                    exportDataViewModel.exportDialogCoroutine(this@ExportDataFragment)
                }
            }
            .create()
        alertDialog.show()

    }

    internal fun showCompleteDialog() {
        // Returns early when the fragment is detached, because requireContext below would throw
        // without a context.
        if (context == null)
            return

        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(getString(R.string.data_export))
            .setMessage(
                getString(
                    R.string.data_export_message
                )
            )
            .setPositiveButton(getString(R.string.ok)) { _, _ -> }
            .create()
        alertDialog.show()
    }
}
