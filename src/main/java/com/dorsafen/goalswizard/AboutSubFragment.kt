/*
 * Shows the three subscription prices, each read from the fragment arguments under its product id
 * and formatted into its own string resource. A back item in the options menu pops the navigation
 * stack. The binding exists only between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.dorsafen.goalswizard.databinding.FragmentAboutSubBinding
import com.dorsafen.goalswizard.ui.BaseFragment

/** The upgrade page's "learn more": each subscription with the price the store gave (arguments keyed by product id). */
class AboutSubFragment : BaseFragment(true) {
    private var _binding: FragmentAboutSubBinding? = null
    /**
     * Throws if read while _binding is null, which is before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(R.string.about_subscriptions)
        _binding = FragmentAboutSubBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Null arguments or a product id with no entry give an empty string, so the text still
        // formats, just with no price.
        val price = { sku: String -> arguments?.getString(sku).orEmpty() }
        binding.aboutSubProMonthTv.text = getString(R.string.about_sub_pro_month, price(ApplicationUtil.string.subscriptionProVersion1M))
        binding.aboutSubProYearTv.text = getString(R.string.about_sub_pro_year, price(ApplicationUtil.string.subscriptionProVersion1Y))
        binding.aboutSubPremiumTv.text = getString(R.string.about_sub_premium, price(ApplicationUtil.string.subscriptionPremiumVersion))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding keeps the fragment from holding on to the destroyed view.
        _binding = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) navController?.popBackStack()
        // Returns true for any item, not only back.
        return true
    }
}
