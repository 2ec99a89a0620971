/*
 * Shows the stored fidelity card's digit code as a CODE_128 barcode image, with the same digits as
 * text below it. onViewCreated closes the drawer and sets the red toolbar before init builds the
 * image. init reads the card from AppPrefs, encodes it using the display's size and rotates the
 * result a quarter turn before putting it into the layout's image view.
 */
package com.draratra.mytao.ui.main.fidelity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.draratra.mytao.R
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.view.BarcodeUtils

class CardBarcodeFragment : MainActivityBaseFragment(){

    override fun getLayout(): Int { return R.layout.card_barcode_fragment }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.club_menu_string)
    }

    override fun tagAnalytics() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()
        tagAnalytics()

        init()
    }

    /**
     * Needs an attached context, a created view and a stored fidelity card; each !! throws if one
     * is missing, so this runs only after super.onViewCreated.
     */
    fun init() {
        val fidelityCard = AppPrefs.fidelityCard
        val manager = context!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay

        val cardDigitCode = fidelityCard!!.cardDigitCode
        val barcode = BarcodeUtils.encodeBarcodeAsBitmap(cardDigitCode, BarcodeFormat.CODE_128, display.height, display.width)
        // Rotate the barcode so it fills the screen in portrait
        val matrix = Matrix()
        matrix.postRotate(90f)
        // Rotating by 90 swaps the bitmap's sides, e.g. a 1920 wide by 1080 tall barcode becomes
        // 1080 wide by 1920 tall.
        val newBarcode = Bitmap.createBitmap(barcode!!, 0, 0, barcode.width, barcode.height, matrix, true)
        view!!.findViewById<ImageView>(R.id.ivCardBarcode).setImageBitmap(newBarcode)
        val tvCardNumber = view!!.findViewById<TextView>(R.id.tvCardBarcodeNumber)
        tvCardNumber.text = fidelityCard.cardDigitCode
    }

    companion object {
        fun newInstance(): CardBarcodeFragment {
            return CardBarcodeFragment()
        }
    }

}
