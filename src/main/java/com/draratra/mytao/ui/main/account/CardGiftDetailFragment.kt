/*
 * Shows one gift card's details. The card number is read from the fragment arguments in
 * onViewCreated and used to request the card from UserManager. The result is written into text
 * views and a movement list. progressSubject is signalled true before the request, and both the
 * success and error paths signal false again. The subscription is kept in giftCardDisposable and
 * disposed in onDestroyView, so displayGiftCardInfo never runs after the view is gone.
 */
package com.draratra.mytao.ui.main.account

import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.draratra.mytao.R
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.api.user.model.GiftCardResponse
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.account.adapter.MovementAdapter
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.CardStatus
import com.draratra.mytao.utils.displayGiftNumberInfo
import com.draratra.mytao.utils.toFormattedDate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class CardGiftDetailFragment : MainActivityBaseFragment() {

    /**
     * Empty until onViewCreated copies it from the arguments; if the argument is absent it stays
     * empty, and that empty value is still sent to the request.
     */
    private var cardNumber = ""
    private var giftCardDisposable: Disposable? = null

    override fun tagAnalytics() {

    }

    companion object {
        private const val EUR_TEXT = "EUR"
        private const val EUR_SYMBOL = "€"
        private const val ARG_CARD_NUMBER = "ARG_CARD_NUMBER"
        private const val SPACE = " "

        /**
         * Stores the number in the arguments bundle rather than a field, since Android restores
         * fragment arguments when it recreates the fragment.
         */
        fun newInstance(cardNumber: String): CardGiftDetailFragment {
            val fragment = CardGiftDetailFragment()
            val args = Bundle()
            args.putString(ARG_CARD_NUMBER, cardNumber)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before recuperateGiftCardInfo, which reads cardNumber when it builds the
        // request.
        arguments?.let {
            cardNumber = it.getString(ARG_CARD_NUMBER, "")
        }

        recuperateGiftCardInfo()
        closeDrawer()
        initTitle()
        tagAnalytics()
    }

    override fun onDestroyView() {
        // Disposing here stops a late response from reaching requireView, which throws once the
        // view is destroyed.
        giftCardDisposable?.dispose()
        super.onDestroyView()
    }

    private fun recuperateGiftCardInfo() {
        progressSubject.onNext(true)
        giftCardDisposable = UserManager
            .getGiftCardById(cardNumber)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response: GiftCardResponse? ->
                progressSubject.onNext(false)
                if (response != null) {
                    displayGiftCardInfo(response)
                }
            }, { error: Throwable ->
                progressSubject.onNext(false)
                AppLog.error("Error while getting info gift card data : " + error.localizedMessage)
                Toast.makeText(
                    context,
                    getString(R.string.tao_gift_ws_card_error),
                    Toast.LENGTH_SHORT
                ).show()
            })
    }

    private fun displayGiftCardInfo(giftCard: GiftCardResponse?) {
        requireView().findViewById<TextView>(R.id.card_number).text = giftCard?.id
        // The status is upper-cased and matched against the CardStatus names, so "active" and
        // "ACTIVE" both get the active label. A status matching none of the four, or a null card,
        // leaves card_status unchanged.
        when (giftCard?.status?.toUpperCase()) {
            CardStatus.ACTIVE.toString() -> requireView().findViewById<TextView>(R.id.card_status).text = getString(R.string.active)
            CardStatus.CANCELLED.toString() -> requireView().findViewById<TextView>(R.id.card_status).text = getString(R.string.cancelled)
            CardStatus.USED.toString() -> requireView().findViewById<TextView>(R.id.card_status).text = getString(R.string.used)
            CardStatus.EXPIRED.toString() -> requireView().findViewById<TextView>(R.id.card_status).text = getString(R.string.expired)
        }
        val date = giftCard?.endDate?.toFormattedDate()
        // A missing end date gives the expiry label followed by a space and nothing else.
        requireView().findViewById<TextView>(R.id.card_expired_date).text = getString(R.string.expiry_date) + SPACE + (date ?: "")
        // Rewrites currency on the response object itself, so card_amount, card_sale and the
        // MovementAdapter below all show "€" instead of "EUR".
        if (giftCard?.currency == EUR_TEXT) {
            giftCard.currency = EUR_SYMBOL
        }
        requireView().findViewById<TextView>(R.id.card_amount).text = "${giftCard?.amountRemain} ${giftCard?.currency}"
        // Reads as the original amount, the currency, the fixed text TAO and the purchase store
        // name, separated by spaces.
        requireView().findViewById<TextView>(R.id.card_sale).text = "${giftCard?.amount} ${giftCard?.currency} TAO ${giftCard?.purchaseStoreName}"
        // The adapter gets the already converted currency and appends it to every row's amount.
        requireView().findViewById<ListView>(R.id.rc_movements).adapter = MovementAdapter(requireContext(), giftCard?.movements, giftCard?.currency)

        // These four click listeners are attached only after a non-null response is displayed, and
        // each passes the tapped view and its own explanatory string to displayGiftNumberInfo.
        requireView().findViewById<TextView>(R.id.tv_card_number_info_three).let { info ->
            info.setOnClickListener {
                requireContext().displayGiftNumberInfo(info, R.string.card_number_info)
            }
        }
        requireView().findViewById<TextView>(R.id.gift_card_status_info).let { info ->
            info.setOnClickListener {
                requireContext().displayGiftNumberInfo(info, R.string.card_status_info)
            }
        }
        requireView().findViewById<TextView>(R.id.gift_card_sale_info).let { info ->
            info.setOnClickListener {
                requireContext().displayGiftNumberInfo(info, R.string.card_sale_info)
            }
        }
        requireView().findViewById<TextView>(R.id.gift_card_movement_info).let { info ->
            info.setOnClickListener {
                requireContext().displayGiftNumberInfo(info, R.string.card_movement_info)
            }
        }
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_tao_gift_carte_string)
    }

    override fun getLayout(): Int {
        return R.layout.card_gift_detail_fragment
    }
}
