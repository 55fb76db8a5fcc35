/*
 * Shows the app name from ApplicationUtil and a version line built from Wizard.instance's version
 * name and code. A single back menu item pops the navigation stack. The binding exists only
 * between onCreateView and onDestroyView. screenEventName passes the name "About" to BaseFragment.
 */
package com.dorsafen.goalswizard.ui.main.more.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentAboutBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.Wizard

/** More ▸ About: the app's name and version. */
class AboutFragment : BaseFragment(true) {
    private var _binding: FragmentAboutBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override val screenEventName: String = "About"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this call onCreateOptionsMenu is not called and the back item never appears.
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.about)
        _binding = FragmentAboutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.aboutAppNameTv.text = ApplicationUtil.string.appName()
        // The about_version format takes two arguments in this order: the version name, then the
        // version code.
        binding.aboutVersionTv.text = getString(R.string.about_version, Wizard.instance.versionName, Wizard.instance.versionCode)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Reports every item as handled, not only back.
        return true
    }
}
