/*
 * Lets the user find a product either by scanning a barcode with the camera or by typing a code,
 * then opens the product's page in a web view. Camera permission is requested when the view is
 * created; once it is granted, the scanner starts and returns decoded codes through handleResult.
 * Typed input is debounced through a Runnable posted on the text field. Both paths pad the code to
 * 13 digits and ask ScanProductManager for the product. A 200 status with a result opens
 * goToProductWebview, and lookupDisposable keeps the latest request so onDestroyView can cancel
 * it.
 */
package com.draratra.mytao.ui.main.scan

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.draratra.mytao.R
import com.draratra.mytao.data.api.scan.ScanProductManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.extension.translate
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.product_scan_fragment.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScanProductFragment : MainActivityBaseFragment(), ZXingScannerView.ResultHandler {

    private lateinit var rxPermissions: RxPermissions

    /**
     * Set to true only after camera permission is granted; initTitle, onResume and onPause check
     * it before starting or stopping the scanner.
     */
    var isCameraEnabled = false

    /**
     * Holds the most recent product look-up, whether it came from the camera or the text field, so
     * onDestroyView can dispose it.
     */
    private var lookupDisposable: Disposable? = null

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_scan_product))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        tagAnalytics()
        initTitle()
        init()
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_scan_product_string)
        if (isCameraEnabled) {
            startCamera()
        }
    }

    override fun getLayout(): Int {
        return R.layout.product_scan_fragment
    }

    private fun init() {
        rlScanInfoTitle.setText(R.string.scan_barcode_scan_prompt_string)
        // 13 is the EAN-13 length: the filter cuts off longer input, and typedBarcodeLookup
        // left-pads shorter input back to 13.
        etBarCode.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(13))
        etBarCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A typed or hardware-scanned code is looked up once the field stays unchanged for
                // TIMER_COUNT ms; clearing the field looks nothing up.
                etBarCode.removeCallbacks(typedBarcodeLookup)
                if (!s.isNullOrEmpty()) etBarCode.postDelayed(typedBarcodeLookup, TIMER_COUNT)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Must be created before askPermissions, which runs here and again each time the
        // permission hint is tapped.
        rxPermissions = RxPermissions(this)
        askPermissions()

        ibScanProductInfo.setOnClickListener {
            rlScanInfo.visibility = View.VISIBLE
        }
        rlScanInfo.setOnClickListener {
            rlScanInfo.visibility = View.GONE
        }


        tvScanProductCameraPermissionInfo.setOnClickListener {
            askPermissions()
        }
    }

    private fun askPermissions() {
        // On grant, the hint is hidden and the scanner starts after 500 ms; on refusal the hint is
        // shown so the user can tap it to ask again.
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it) {
                        Handler().postDelayed(Runnable {
                            tvScanProductCameraPermissionInfo.visibility = View.GONE
                            isCameraEnabled = true
                            startCamera()
                        }, 500)

                    } else {
                        tvScanProductCameraPermissionInfo.visibility = View.VISIBLE
                    }
                }

    }

    /**
     * Restarts the scanner when the fragment returns, matching the stop in onPause.
     */
    override fun onResume() {
        super.onResume()
        if (isCameraEnabled) {
            startCamera()
        }

    }

    override fun onPause() {
        super.onPause()
        if (isCameraEnabled) {
            scanProductScanner.stopCamera()
        }
    }

    override fun onDestroyView() {
        // A pending look-up (and a typed code not yet looked up) would answer into this view.
        etBarCode?.removeCallbacks(typedBarcodeLookup)
        lookupDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Registers this fragment as the result handler before starting the camera, so decoded codes
     * reach handleResult.
     */
    fun startCamera(){
        scanProductScanner.setResultHandler(this)
        scanProductScanner.startCamera()
    }

    /**
     * QR codes carry a URL and skip the look-up. Other formats are sent to ScanProductManager, and
     * the failure branches call resumeCameraPreview so the scanner accepts another code.
     */
    override fun handleResult(result: Result) {
        if (result.barcodeFormat == BarcodeFormat.QR_CODE) {
            // go to QR
            goToProductWebview(result.text!!)
        } else {
            var ean = result.text
            // 12-digit UPC codes are padded to EAN-13
            if (ean.length == 12) {
                // For example, "036000291452" becomes "0036000291452".
                ean = "0" + ean
            }

            // Both outcomes clear progress again: success does it directly, errors do it through
            // showErrorDialog.
            progressSubject.onNext(true)
            lookupDisposable = ScanProductManager.getProductFromEan(ean!!).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                progressSubject.onNext(false)
                                // A product counts as found only for status 200 with a non-null
                                // result. TAO_DELESTAGE_STATUS_CODE skips the error toast and only
                                // resumes the preview.
                                if (it.resultCode == 200 && it.result != null) {
                                    AnalyticsManager.trackEvent(getString(R.string.category_scan_product),
                                            getString(R.string.action_scan_barcode_ok), it.result!!.code!!)
                                    goToProductWebview(it.result!!.url!!)
                                } else if (it.resultCode != Constants.TAO_DELESTAGE_STATUS_CODE) {
                                    showErrorDialog()
                                } else scanProductScanner.resumeCameraPreview(this)


                            },
                            {
                                showErrorDialog()
                            }
                    )
        }

    }

    /**
     * Shared failure path for both look-ups: it logs a KO event with an empty label, clears
     * progress and resumes the camera preview.
     */
    fun showErrorDialog() {
        AnalyticsManager.trackEvent(getString(R.string.category_scan_product),
                getString(R.string.action_scan_barcode_ko), "")
        progressSubject.onNext(false)
        scanProductScanner.resumeCameraPreview(this)
        Toast.makeText(context, getString(R.string.scan_fail_barcode_message_string), Toast.LENGTH_SHORT).show()
    }

    fun goToProductWebview(productUrl: String) {
        var url = productUrl
        // relative paths are resolved against the current language's domain
        if (productUrl.startsWith("/")) {
            url = AppPrefs.currentLang?.domainName + productUrl
        }
        NavigationManager.goToAccountWebview(fragmentManager!!, R.string.empty_string, url, null)
    }

    /**
     * Debounce delay, in ms, between the last edit of etBarCode and the look-up.
     */
    private val TIMER_COUNT = 500L

    /**
     * Posted on etBarCode, so it runs on the main thread. The field is disabled while the request
     * runs, and both completion paths enable it again.
     */
    private val typedBarcodeLookup = object : Runnable {

        override fun run() {
            progressSubject.onNext(true)

            etBarCode.isEnabled = false
            // Drops line breaks that hardware scanners can append, so they do not count towards
            // the 13 digits.
            val typedBarcode = etBarCode.text.toString().replace("\n", "").replace("\r", "").translate()

            var barcode = typedBarcode.trim()
            // left-pad with zeros to 13 digits
            while (barcode.length < 13) {
                // For example, "12345" becomes "0000000012345".
                barcode = "0" + barcode
            }

            lookupDisposable = ScanProductManager.getProductFromEan(barcode).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                progressSubject.onNext(false)
                                etBarCode.isEnabled = true
                                Log.d("TAO_RESPONSE", "Code: ${it?.resultCode}")
                                // Clearing fires afterTextChanged with empty text, which removes
                                // any pending look-up and schedules no new one.
                                etBarCode.text.clear()
                                if (it.resultCode == 200 && it.result != null) {
                                    hideKeyboard(etBarCode)
                                    AnalyticsManager.trackEvent(getString(R.string.category_scan_product),
                                            getString(R.string.action_scan_barcode_ok), it.result!!.code!!)
                                    goToProductWebview(it.result!!.url!!)
                                } else if (it.resultCode != Constants.TAO_DELESTAGE_STATUS_CODE) {
                                    showErrorDialog()
                                }

                            },
                            {
                                etBarCode.isEnabled = true
                                showErrorDialog()
                            }
                    )
        }
    }

}
