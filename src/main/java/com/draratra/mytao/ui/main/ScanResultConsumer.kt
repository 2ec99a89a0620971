/*
 * Handles the product lookup result started by ScanRunnable. It re-enables and clears the scanner
 * field, then tracks a scan event and opens the product webview on success. Otherwise it shows the
 * error dialog.
 */
package com.draratra.mytao.ui.main

import android.util.Log

import com.draratra.mytao.R
import com.draratra.mytao.data.api.scan.model.ScanProductResponseModel
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.analytics.AnalyticsManager

import io.reactivex.functions.Consumer

class ScanResultConsumer(private val runnable: ScanRunnable) : Consumer<ScanProductResponseModel> {
    override fun accept(scanProductResponse: ScanProductResponseModel?) {
        runnable.activity.scanner?.isEnabled = true
        // The response must be non-null or the !! throws; by then the scanner has already been
        // re-enabled.
        Log.d("TAO_RESPONSE", "Code: ${scanProductResponse!!.resultCode}")
        runnable.activity.scanner?.text?.clear()
        // Success needs both status 200 and a non-null result; both the result's code and url are
        // then required non-null by !!.
        if (scanProductResponse.resultCode == 200 &&
            scanProductResponse.result != null
        ) {
            AnalyticsManager.trackEvent(
                runnable.activity.getString(R.string.category_scan_product),
                runnable.activity.getString(R.string.action_scan_barcode_ok),
                scanProductResponse.result.code!!
            )
            runnable.activity.goToProductWebview(scanProductResponse.result.url!!)
        } else if (scanProductResponse.resultCode != Constants.TAO_DELESTAGE_STATUS_CODE) {
            runnable.activity.showErrorDialog()
        }
    }
}
