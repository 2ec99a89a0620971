/*
 * Shows the saved fidelity card: the holder's name, a CODE_128 barcode of the card digits, whether
 * the card is still valid, its points and a summary of its advantages. Everything runs once from
 * onViewCreated: init reads the card from AppPrefs and fills the views, then hands the points to
 * handleLoyaltyPoints and the advantage list to handleAdvantageCard. handleAdvantageCard tallies
 * the list into voucher and birthday totals and adds rows through addAdvantage. The screen's
 * buttons delete the card after a confirmation, open a renewal web view, or open an external
 * wallet page signed with a SHA-256 hash of the user id.
 */
package com.draratra.mytao.ui.main.fidelity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.google.zxing.BarcodeFormat
import com.draratra.mytao.R
import com.draratra.mytao.data.api.user.model.CardAdvantageModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.extension.fromHtml
import com.draratra.mytao.utils.extension.printHexBinary
import com.draratra.mytao.utils.view.BarcodeUtils

import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CardDetailFragment : MainActivityBaseFragment() {

    /**
     * Pieces joined into the points and advantage texts; DOUBLEPERCENT_SYMBOL is collapsed to
     * PERCENT_SYMBOL in string resources before String.format runs.
     */
    val SPACE = " "
    val MINUS_SIGN = "-"
    val PERCENT_SYMBOL = "%"
    val DOUBLEPERCENT_SYMBOL = "%%"

    /**
     * Six-character codes that handleAdvantageCard compares with each advantage's maCode: two
     * voucher codes, three birthday coupon codes and one birthday offer code.
     */
    val LOYALTY_COUPON = "100001"
    val LOYALTY_COUPON_SECOND = "100258"
    val BIRTHDAY_OFFER = "100003"
    val BIRTHDAY_COUPON = "100362"
    val BIRTHDAY_COUPON_SECOND = "100372"
    val BIRTHDAY_COUPON_THIRD = "100256"

    /**
     * Appended after birthday coupon values, so a value of 10 is shown as " 10€".
     */
    val EURO_SYMBOL = "€"

    val FR = "FR"
    val US = "US"

    // ***************************************** Override methods ***************************************** //

    override fun getLayout(): Int = R.layout.card_detail_fragment

    override fun tagAnalytics() {}

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.club_menu_string)
    }

    // ***************************************** Lifecycle methods ***************************************** //

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // init calls requireView, so it has to run here, after the base class has handled the
        // created view.
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()
        tagAnalytics()
        init()
    }

    fun init() {
        // The card must already be saved; if fidelityCard is null, the !! throws a
        // NullPointerException before any view is filled.
        val cardModel = AppPrefs.fidelityCard!!

        requireView().findViewById<TextView>(R.id.tvCardDetailName).text =
            "${cardModel.lastname?.capitalize()} ${cardModel.firstname?.capitalize()}"

        requireView().findViewById<TextView>(R.id.tvCardDetailBarcodeNumber).apply {
            text = cardModel.cardDigitCode
        }

        val manager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val density = resources.displayMetrics.density
        // The barcode is 200 dp tall, converted to pixels. For example, a density of 2.0 gives 400
        // px, while the width is the full display width in pixels.
        val barcodeHeight = (200 * density).toInt()
        requireView().findViewById<ImageView>(R.id.vBarcode).setImageBitmap(
            BarcodeUtils.encodeBarcodeAsBitmap(
                cardModel.cardDigitCode,
                BarcodeFormat.CODE_128,
                display.width,
                barcodeHeight
            )
        )

        //Expiry Date Card Detail
        val dateDetail = cardModel.expiryDate
        val currentDate = Date()
        // The expiry string is parsed as day/month/year. The parsed date is at midnight, so a card
        // expiring today is not after the current time and is shown as expired.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        dateDetail?.let {
            try {
                val expiration = dateFormat.parse(dateDetail)
                // Still valid: hide the expired text and the renew link, and show the end date in
                // the date_end_valid_string template.
                if (expiration.after(currentDate)) {
                    requireView().findViewById<TextView>(R.id.tvCardDetailExpirationText).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvCardDetailRenew).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvCardDetailExpirationDate).apply {
                        text = String.format(
                            getString(R.string.date_end_valid_string),
                            dateDetail
                        )
                        visibility = View.VISIBLE
                    }
                } else {
                    // Expired: show the expired text and the renew link, and hide the end date.
                    requireView().findViewById<TextView>(R.id.tvCardDetailExpirationText).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCardDetailRenew).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvCardDetailExpirationDate).visibility =
                        View.GONE
                }
            } catch (e: ParseException) {
                // An unparseable date is only logged, so the three views keep the visibility set
                // in the layout.
                e.printStackTrace()
            }
        }

        handleLoyaltyPoints(cardModel.points)
        handleAdvantageCard(cardModel.advantages)

        requireView().findViewById<AppCompatImageButton>(R.id.ibCardDetailDelete).apply {
            setOnClickListener {
                AlertDialog.Builder(context)
                    .setMessage(R.string.delete_card_prompt_string)
                    .setNegativeButton(R.string.cancel_string) { dialog: DialogInterface, id: Int ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.yes_string) { dialog: DialogInterface, id: Int ->
                        dialog.dismiss()
                        // Card data is cleared before navigating, so the no-card screen opens with
                        // the card already gone from AppPrefs.
                        AppPrefs.clearCardData()
                        NavigationManager.goToCardNoCard(
                            fragmentManager!!
                        )
                    }
                    .show()
            }
        }

        requireView().findViewById<TextView>(R.id.tvCardDetailRenew).setOnClickListener {
            // The address is built from the current language's domain name plus a fixed path and
            // opened in the in-app account web view.
            val url = "${AppPrefs.currentLang?.domainName}/my-account/benefits"
            val formattedUrl = String.format(url)
            NavigationManager.goToAccountWebview(
                fragmentManager!!,
                R.string.club_menu_string,
                formattedUrl,
                null
            )
        }

        requireView().findViewById<AppCompatImageButton>(R.id.ibCardDetailWallet)
            .setOnClickListener {
                // The wallet page is only opened while the fragment is attached to an activity,
                // because startActivity needs one.
                if (activity != null) {
                    val uid = AppPrefs.userV2?.originalUid
                    val md = MessageDigest.getInstance("SHA-256").apply {
                        // The signature is SHA-256 over the user's originalUid followed by a fixed
                        // suffix. Its hex form goes into the query string next to the same uid.
                        update(("$uid" + "<wallet-signature-secret>").toByteArray())
                    }
                    val hash = md.digest()
                    val i =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://loyalty.wallet.example/fr_FR/loyalty?user[identifier]=${AppPrefs.userV2?.originalUid}&signature=${hash.printHexBinary()}&channel=mytao&tag=android"
                            )
                        )
                    // The URI is opened with ACTION_VIEW, so the system picks which app handles
                    // the page.
                    startActivity(i)
                }
            }
    }

    private fun handleLoyaltyPoints(cardPoints: Int) {
        // The points row is shown only for a positive count, for example "120 points". Zero or a
        // negative count hides the row.
        if (cardPoints > 0) {
            requireView().findViewById<LinearLayout>(R.id.llCardTaoPoints).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvCardTaoPoints).text =
                "$cardPoints$SPACE${getString(R.string.points)}"
        } else
            requireView().findViewById<LinearLayout>(R.id.llCardTaoPoints).visibility = View.GONE
    }

    /**
     * A null list hides the advantages container. A non-null list, even an empty one, shows it and
     * is scanned once to count voucher and birthday coupons.
     */
    private fun handleAdvantageCard(advantagesList: List<CardAdvantageModel>?) {
        advantagesList?.let {
            requireView().findViewById<LinearLayout>(R.id.llCardDetailAdvantages).visibility =
                View.VISIBLE
            var localVoucherCouponTotal = 0
            var birthdayVoucherCouponTotal = 0
            // For both coupon kinds, the last non-null value and end date seen in the list are the
            // ones displayed, whatever order the list is in.
            var lastValueVoucher = 0
            var lastValueBirthdayVoucher = 0
            var voucherEndDate = ""
            var birthdayEndDate = ""
            var isLocalCoupon = false
            var isBirthdayVoucher = false
            advantagesList.forEach {
                if (it.maCode == null && it.code != null) {
                    // An advantage with no maCode takes it from the first six characters of its
                    // code. For example, a code starting "100258" is counted as a voucher. This
                    // writes back into the model object.
                    it.maCode = it.code?.take(6)
                }
                when {
                    it.maCode == LOYALTY_COUPON || it.maCode == LOYALTY_COUPON_SECOND -> {
                        localVoucherCouponTotal++
                        it.value?.let {
                            lastValueVoucher = it
                        }
                        it.endDateValid?.let {
                            voucherEndDate = it
                        }
                        isLocalCoupon = true
                    }
                    it.maCode == BIRTHDAY_COUPON || it.maCode == BIRTHDAY_COUPON_SECOND || it.maCode == BIRTHDAY_COUPON_THIRD -> {
                        birthdayVoucherCouponTotal++
                        it.value?.let { lastValueBirthdayVoucher = it }
                        it.endDateValid?.let { birthdayEndDate = it }
                        isBirthdayVoucher = true
                    }
                    // The birthday offer is written straight into the value text as a negative
                    // percentage, for example "-15%". A voucher summary later in the method
                    // replaces this text.
                    it.maCode == BIRTHDAY_OFFER -> requireView().findViewById<TextView>(R.id.tvCardValueAdvantages).text =
                        String.format(
                            getString(R.string.have_one_discount_birthday_string).replace(
                                DOUBLEPERCENT_SYMBOL,
                                PERCENT_SYMBOL
                            ),
                            "$MINUS_SIGN${it.value}$PERCENT_SYMBOL",
                            it.endDateValid
                        )
                }
            }
            // Voucher summaries are written into the single value text view, using the one-voucher
            // or x-voucher template depending on the count.
            if (isLocalCoupon) {
                requireView().findViewById<TextView>(R.id.tvCardValueAdvantages).visibility =
                    View.VISIBLE
                when {
                    localVoucherCouponTotal == 0 ->
                        requireView().findViewById<TextView>(R.id.tvCardValueAdvantages).text =
                            String.format(getString(R.string.have_not_voucher_string)).fromHtml()
                    localVoucherCouponTotal == 1 ->
                        requireView().findViewById<TextView>(R.id.tvCardValueAdvantages).text =
                            String.format(
                                getString(R.string.have_one_voucher_string).replace(
                                    DOUBLEPERCENT_SYMBOL,
                                    PERCENT_SYMBOL
                                ),
                                lastValueVoucher,
                                voucherEndDate
                            ).fromHtml()
                    else ->
                        requireView().findViewById<TextView>(R.id.tvCardValueAdvantages).text =
                            String.format(
                                getString(R.string.have_x_voucher_string).replace(
                                    DOUBLEPERCENT_SYMBOL,
                                    PERCENT_SYMBOL
                                ),
                                localVoucherCouponTotal,
                                lastValueVoucher,
                                voucherEndDate
                            ).fromHtml()
                }
            }
            // Birthday coupons get a separate row added to the advantages container, with the
            // count included when there is more than one.
            if (isBirthdayVoucher) {
                when {
                    birthdayVoucherCouponTotal == 0 -> addAdvantage(
                        String.format(getString(R.string.have_not_discount_birthday_string))
                    )
                    birthdayVoucherCouponTotal == 1 -> addAdvantage(
                        String.format(
                            getString(R.string.have_one_discount_birthday_string).replace(
                                DOUBLEPERCENT_SYMBOL,
                                PERCENT_SYMBOL
                            ),
                            "$SPACE$lastValueBirthdayVoucher$EURO_SYMBOL",
                            birthdayEndDate
                        )
                    )
                    else -> addAdvantage(
                        String.format(
                            getString(R.string.have_discount_birthday_string).replace(
                                DOUBLEPERCENT_SYMBOL,
                                PERCENT_SYMBOL
                            ),
                            birthdayVoucherCouponTotal,
                            "$SPACE$lastValueBirthdayVoucher$EURO_SYMBOL",
                            birthdayEndDate
                        )
                    )
                }
            }
        } ?: run {
            requireView().findViewById<LinearLayout>(R.id.llCardDetailAdvantages).visibility =
                View.GONE

        }
    }

    private fun addAdvantage(message: String) {
        // Each row is inflated with no parent and then appended, so rows add up on every call
        // rather than replacing earlier ones.
        val view = layoutInflater.inflate(R.layout.card_detail_advantage_item, null)
        view.findViewById<TextView>(R.id.tvAdvantageDetail).text = message.fromHtml()
        requireView().findViewById<LinearLayout>(R.id.llCardDetailAdvantages)
            .addView(view)
    }

    companion object {
        /**
         * Creates a fragment with no arguments, since everything it shows comes from AppPrefs.
         */
        fun newInstance() = CardDetailFragment()
    }
}
