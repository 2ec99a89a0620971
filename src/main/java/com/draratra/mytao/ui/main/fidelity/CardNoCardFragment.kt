/*
 * Screen that gets a fidelity card onto the device, either by fetching the one already tied to the
 * login or by taking a card number typed by the user. On open, a user with a stored profile or an
 * OAuth access token has their card fetched by login email; if one comes back, it is saved and the
 * screen moves on to card detail. A typed number goes one of two ways. A logged-in user first
 * tries linking it with the stored last name. Otherwise, or if that fails, a dialog asks for the
 * family name. Each success ends with AppPrefs.saveFidelityCard and navigation to card detail, and
 * progressSubject is toggled around the logged-in requests.
 */
package com.draratra.mytao.ui.main.fidelity

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.data.api.country.model.TAOLanguageType
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.card_no_card_fragment.*

class CardNoCardFragment : MainActivityBaseFragment() {
    // The card fetches touch the view and navigate, so they are disposed with the view.
    private var cardDisposable: Disposable? = null
    // Holds only the latest getCardByLogin subscription: each call replaces it, and onDestroyView
    // disposes whatever is held at that point.
    private var cardByLoginDisposable: Disposable? = null

    /*_______________________
    FRAGMENT CONFIGURATION
    ----------------------*/

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.club_menu_string)
    }

    override fun tagAnalytics() {
        // Records the screen view once per view creation, since onViewCreated calls it on every
        // view rebuild.
        AnalyticsManager.trackScreen(getString(R.string.screen_my_tao_community))
    }

    /*______________
    LIFECYCLE
    --------------*/

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These run after super.onViewCreated because init reads the synthetic view properties,
        // which only resolve once the layout is inflated.
        this.closeDrawer()
        this.initTitle()
        this.tagAnalytics()
        this.init()
    }

    override fun onDestroyView() {
        // Disposing before super drops any pending card result, so its callbacks cannot touch
        // views or the fragment manager after the view is gone.
        cardDisposable?.dispose()
        cardByLoginDisposable?.dispose()
        super.onDestroyView()
    }

    /*______________________
    INIT
    ----------------------*/

    fun init() {
        rlCardNoCardRoot.let {
            // Passes the root layout so keyboard handling is attached to the whole screen;
            // activity must be non-null here, which holds while the view exists.
            AppUtils.initKeyboardUI(this.activity!!, rlCardNoCardRoot)
        }

        // EXISTING CARD CONNECT
        mrlCardNoCardSignIn.setOnClickListener {
            // Analytics
            AnalyticsManager.trackEvent(
                getString(R.string.category_my_tao_community),
                getString(R.string.action_clic_login),
                "")

            // Navigation
            NavigationManager.goToAccount(this.fragmentManager!!, null)
        }

        // FIND CARD NUMBER GUIDE
        tvCardNoCardFindNumber.setOnClickListener {
            // Opens the guide screen; no input is read or validated for this action.
            NavigationManager.goToCardScanGuide(this.fragmentManager!!)
        }

        // DISCOVER FIDELITY PROGRAM
        mrlCardNoCardDiscover.let { rippleLayout ->
            // Behaviour
            rippleLayout.setOnClickListener {

                val clubPageUrl: String
                // Spanish gets the community path and any other language gets the club page path,
                // both appended to domainName. For example, a domainName of "d" with Spanish gives
                // "d/tao-my-community". If currentCountry is null, the else path is taken without
                // reading the language.
                clubPageUrl = if (AppPrefs.currentCountry!=null && AppPrefs.currentLang!!.languageType() == TAOLanguageType.SPANISH) {
                    String.format(AppPrefs.currentLang?.domainName+"/tao-my-community")
                } else {
                    String.format(AppPrefs.currentLang?.domainName+"/tape-a-l-oeil-le-club.html")
                }

                // The analytics screen name is handed to the web view screen, which tags it there
                // rather than here.
                NavigationManager.goToAccountWebview(
                    this.fragmentManager!!,
                    R.string.club_menu_string,
                    clubPageUrl,
                    getString(R.string.screen_my_tao_community_fid))
            }
        }

        // CARD NUMBER VALIDATE
        mrlCardNumberValidate.setOnClickListener {
            // Hide keyboard
            AppUtils.hideKeyboard(context!!, etCardNumber.windowToken)

            // Analytics
            AnalyticsManager.trackEvent(
                getString(R.string.category_my_tao_community),
                getString(R.string.action_clic_card_manual),
                "")

            // Trimming first means input of only spaces counts as empty and takes the "unknown
            // number" dialog path.
            val cardNumber = etCardNumber.text.trim().toString()

            // Notify the entered card number
            MelvarelUtils.notifyCardNumber(cardNumber)

            // An empty number never reaches the network; the user only sees a retry dialog.
            // notifyCardNumber above has already been called with the empty string by then.
            if (cardNumber.isEmpty()) {
                // Analytics
                AnalyticsManager.trackEvent(
                    getString(R.string.category_my_tao_community),
                    getString(R.string.action_card_manual_ko),
                    "")

                // Info dialog
                AlertDialog.Builder(context)
                    .setMessage(R.string.msg_card_number_unknown_string)
                    .setPositiveButton(R.string.i_try_again_string) { dialog, _ ->
                        run {
                            dialog.dismiss()
                        }
                    }
                    .show()
            } else {
                // With no stored user and no OAuth token there is no account to link to, so the
                // dialog only looks the card up (isLink = false). A logged-in user first tries
                // linking with the stored last name (none with only an OAuth token) and only sees
                // the dialog if that attempt fails.
                if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
                    showNameConfirmDialog(cardNumber, false)
                } else {
                    // The progress loader shown here is turned off first thing in both the success
                    // and the error callback. This subscription is not stored, so onDestroyView
                    // does not dispose it.
                    progressSubject.onNext(true)
                    UserManager.linkCardToAccount(
                        AppPrefs.loginEmail,
                        AppPrefs.userV2?.lastName,
                        cardNumber)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({

                            // Stop progress loader
                            progressSubject.onNext(false)

                            val linkCardDetails = it.result

                            // Anything other than a 200 code with a body sends the user to the
                            // family-name dialog in link mode. That dialog retries the same link
                            // call with a name the user types.
                            if (it.resultCode == 200 && linkCardDetails != null) {
                                // Both flags must hold. A card that exists but whose name does not
                                // match the stored last name still leads to the dialog, where the
                                // user can type a different name.
                                if (linkCardDetails.cardFound && linkCardDetails.matchOK) {

                                    // Analytics
                                    AnalyticsManager.trackEvent(
                                        getString(R.string.category_my_tao_community),
                                        getString(R.string.action_card_manual_ok),
                                        cardNumber)

                                    // The link only attaches the card to the account, so the card
                                    // data is fetched again by login before opening the detail
                                    // screen.
                                    getCardByLogin()
                                } else {
                                    showNameConfirmDialog(cardNumber, true)
                                }

                            } else {
                                showNameConfirmDialog(cardNumber, true)
                            }

                        }, {
                            // Stop progress loader
                            progressSubject.onNext(false)

                            AppLog.error("Error while linking card to account : ${it.localizedMessage}")
                            // The error can arrive after the fragment is detached; the isAdded
                            // check keeps getString and the Toast from running without a context.
                            if (isAdded) {
                                Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                            }
                        })
                }
            }
        }

        // SCAN CARD IMAGE
        mrlCardNoCardScan.let { rippleLayout ->
            // Behaviour
            rippleLayout.setOnClickListener {
                // Card scanning is handled on its own screen; this fragment only navigates there.
                NavigationManager.goToCardScan(this.fragmentManager!!)
            }
        }

        // A logged-in user already has an account, so the sign-in block is hidden. The next check
        // uses the same condition, inverted.
        if (AppPrefs.userV2 != null || AppPrefs.getOAuthLoggedInAuthToken?.access_token != null){
            llSignIn.visibility = View.GONE
        }

        if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
            // A user with no login has no card to fetch, so the loader is hidden at once. For
            // logged-in users it stays visible until the request below finishes.
            llCardDataLoader.visibility = View.GONE
        } else {
            // If this finds a card, the user never interacts with this screen: the card is saved
            // and the fragment navigates away. The loader is hidden only when no card comes back
            // or the call fails.
            cardDisposable = UserManager.getFidelityCardByLogin(AppPrefs.loginEmail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    // Stop progress
                    progressSubject.onNext(false)

                    if (it.resultCode == 200 && it.result != null) {
                        AppPrefs.saveFidelityCard(it.result)

                        // Check if this fragment was called from account menu
                        if (arguments!!.getBoolean(Constants.EXTRA.FROM_ACCOUNT)) {
                            NavigationManager.goToCardDetailFromAccount(this.fragmentManager!!)
                        } else {
                            NavigationManager.goToCardDetail(this.fragmentManager!!)
                        }
                    } else {
                        llCardDataLoader.visibility = View.GONE
                    }

                }, {
                    // Stop progress
                    progressSubject.onNext(false)

                    AppLog.error("Error while getting fidelity card data : ${it.localizedMessage}")

                    // Without an attached activity the Toast and view update are skipped;
                    // llCardDataLoader is read through the view, so it is only touched while
                    // attached.
                    if (activity != null) {
                        Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                        llCardDataLoader.visibility = View.GONE
                    }
                })

        }
    }

    // Fetches the card tied to the login email after a successful link, saves it, and opens card
    // detail. Unlike the fetch in init, it always uses goToCardDetail, whatever FROM_ACCOUNT
    // holds. The subscription is kept so onDestroyView can dispose it.
    fun getCardByLogin() {
        // Start progress
        progressSubject.onNext(true)

        cardByLoginDisposable = UserManager.getFidelityCardByLogin(AppPrefs.loginEmail)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                // Stop progress
                progressSubject.onNext(false)

                if (it.resultCode == 200 && it.result != null) {
                    AppPrefs.saveFidelityCard(it.result)
                    NavigationManager.goToCardDetail(this.fragmentManager!!)
                } else {
                    Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                }

            }, {
                // Stop progress
                progressSubject.onNext(false)

                AppLog.error("Error while getting card by login : ${it.localizedMessage}")
                Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Show 'Name confirmation' dialog informations
     * to link or get card data
     */
    fun showNameConfirmDialog(cardNumber: String, isLink: Boolean) {
        // 1. Create view
        val nameConfirmDialogLayout = layoutInflater.inflate(R.layout.card_name_confirm_dialog, null)

        // 2. Create dialog
        val nameConfirmDialog = AlertDialog.Builder(context).setView(nameConfirmDialogLayout).setCancelable(true).show()

        // 3. Confirm button
        nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).setOnClickListener {
            // The family name is read when the button is tapped, so it reflects the text at that
            // moment. Surrounding spaces are trimmed, but an empty name is still sent.
            val familyName = nameConfirmDialogLayout.findViewById<EditText>(R.id.etFamilyName).text.trim().toString()

            // Swapping the button for the spinner blocks a second tap while the request runs.
            // Every failure branch below swaps them back so the user can try again.
            it.visibility = View.GONE
            nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.VISIBLE

            // Link mode attaches the card to the logged-in account using the typed name, then
            // fetches by login. Lookup mode asks for the card by number and name directly, with no
            // account involved.
            if (isLink) {
                UserManager.linkCardToAccount(
                    AppPrefs.loginEmail,
                    familyName,
                    cardNumber)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A link result counts as success only with a 200 code, a body, and both
                        // cardFound and matchOK. Any other outcome keeps the dialog open for
                        // another try.
                        val linkCardDetail = it.result

                        if (it.resultCode == 200 && linkCardDetail != null) {

                            if (linkCardDetail.cardFound && linkCardDetail.matchOK) {
                                // Analytics
                                AnalyticsManager.trackEvent(
                                    getString(R.string.category_my_tao_community),
                                    getString(R.string.action_card_manual_ok),
                                    cardNumber)

                                // The keyboard is hidden before the dialog is dismissed, because
                                // the EditText's window token belongs to the dialog's window.
                                AppUtils.hideKeyboard(
                                    context!!,
                                    nameConfirmDialogLayout.findViewById<EditText>(R.id.etFamilyName).windowToken)
                                nameConfirmDialog.dismiss()

                                getCardByLogin()
                            } else {
                                // Analytics
                                AnalyticsManager.trackEvent(
                                    getString(R.string.category_my_tao_community),
                                    getString(R.string.action_card_manual_ko),
                                    "")

                                // The dialog stays open with its button restored, so a wrong
                                // family name can be corrected and resubmitted without retyping
                                // the card number.
                                nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).visibility = View.VISIBLE
                                nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.GONE
                                Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                            }

                        } else {
                            // Analytics
                            AnalyticsManager.trackEvent(
                                getString(R.string.category_my_tao_community),
                                getString(R.string.action_card_manual_ko),
                                "")

                            nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).visibility = View.VISIBLE
                            nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.GONE
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                        }

                    }, {
                        // When the fragment is no longer added, nothing is logged or shown, and
                        // the dialog is left in its loading state.
                        if (isAdded) {
                            AppLog.error("Error while getting fidelity card data : ${it.localizedMessage}")

                            nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).visibility = View.VISIBLE
                            nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.GONE
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                        }
                    })

            } else {

                // For users without a login, this call returns the card itself rather than a link
                // result, so no getCardByLogin follow-up is needed.
                UserManager.getFidelityCardById(
                    cardNumber,
                    familyName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        // The lookup only needs a 200 code and a body. There are no cardFound or
                        // matchOK flags to check on this path.
                        if (it.resultCode == 200 && it.result != null) {

                            // Analytics
                            AnalyticsManager.trackEvent(
                                getString(R.string.category_my_tao_community),
                                getString(R.string.action_card_manual_ok),
                                cardNumber)

                            // The card returned here is saved directly before navigating, and card
                            // detail is opened with goToCardDetail regardless of FROM_ACCOUNT.
                            AppPrefs.saveFidelityCard(it.result)
                            AppUtils.hideKeyboard(
                                context!!,
                                nameConfirmDialogLayout.findViewById<EditText>(R.id.etFamilyName).windowToken)
                            nameConfirmDialog.dismiss()
                            NavigationManager.goToCardDetail(this.fragmentManager!!)

                        } else {
                            // Analytics
                            AnalyticsManager.trackEvent(
                                getString(R.string.category_my_tao_community),
                                getString(R.string.action_card_manual_ko),
                                "")

                            // The dialog stays open with its controls restored, and the Toast
                            // tells the user this card number and name combination was not
                            // accepted.
                            nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).visibility = View.VISIBLE
                            nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.GONE
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                        }

                    }, {
                        // As in link mode, a detached fragment skips the log, the control reset
                        // and the Toast.
                        if (isAdded) {
                            AppLog.error("Error while getting fidelity card data : ${it.localizedMessage}")

                            nameConfirmDialogLayout.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).visibility = View.VISIBLE
                            nameConfirmDialogLayout.findViewById<ProgressBar>(R.id.pbNameConfirm).visibility = View.GONE
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                        }
                    })
            }
        }
    }

    override fun getLayout(): Int {
        // Supplies the layout whose synthetic view properties init relies on.
        return R.layout.card_no_card_fragment
    }

    companion object {
        /**
         * Stores fromAccount in the arguments bundle, which init reads through arguments!!.
         * Creating the fragment without this factory leaves arguments null, so that read would
         * throw.
         */
        fun newInstance(fromAccount: Boolean): CardNoCardFragment {
            val fragment = CardNoCardFragment()
            val bundle = Bundle()
            bundle.putBoolean(Constants.EXTRA.FROM_ACCOUNT, fromAccount)
            fragment.arguments = bundle
            return fragment
        }
    }
}
