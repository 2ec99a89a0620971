/*
 * Shows the product-scan tutorial screen; its OK button stores that the tutorial has been seen and
 * then opens the product scanner. It uses the red toolbar with the scan title, and tagAnalytics is
 * empty, so this screen tracks nothing.
 */
package com.draratra.mytao.ui.main.scan

import android.os.Bundle
import android.view.View

import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.NavigationManager

import kotlinx.android.synthetic.main.scan_product_tutorial_fragment.*

class ScanProductTutoFragment : MainActivityBaseFragment() {

    companion object {
        fun newInstance() = ScanProductTutoFragment()
    }

    override fun tagAnalytics() {

    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_scan_product_string)
        configToolbarButtons()
    }

    override fun getLayout(): Int {
        return R.layout.scan_product_tutorial_fragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        initTitle()
        init()
    }

    fun init() {
        // The flag is stored before navigating, so it is set by the time the scanner screen opens.
        mrlScanTutoOk.setOnClickListener {
            AppPrefs.setFlagHasSeenScanProductTutorial()
            NavigationManager.goToScanProduct(fragmentManager!!)
        }
    }

}
