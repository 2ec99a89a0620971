/*
 * Reads the scanned text from the activity's scanner field, strips line breaks, translates it and
 * pads it to a 13-character code. It then looks the product up, with the outcome handled on the
 * main thread by ScanResultConsumer or ScanErrorConsumer.
 */
package com.draratra.mytao.ui.main

import android.util.Log

import com.draratra.mytao.data.api.scan.ScanProductManager
import com.draratra.mytao.utils.extension.translate

import io.reactivex.android.schedulers.AndroidSchedulers

class ScanRunnable(val activity: MainActivity) : Runnable {
    override fun run() {
        // Disabled so no new input arrives during the lookup; both consumers enable it again.
        activity.scanner?.isEnabled = false
        val ean = activity.scanner?.text.toString().replace("\n", "").replace("\r", "")
            .translate()
        var eanStringCode = ean.trim()
        // Pad the code with leading zeros up to 13 digits
        while (eanStringCode.length < 13) {
            eanStringCode = "0$eanStringCode"
        }
        Log.d("MYTAO_SCAN", "TRANSLATION: $eanStringCode")
        ScanProductManager.getProductFromEan(eanStringCode)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                ScanResultConsumer(this),
                ScanErrorConsumer(this)
            )
    }
}
