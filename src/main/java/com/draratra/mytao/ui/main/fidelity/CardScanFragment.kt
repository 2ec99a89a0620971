/*
 * Scans a card code with the device camera and turns it into either a gift card lookup or a club
 * fidelity card saved in AppPrefs. The camera starts only once the permission is granted, and
 * `isCameraEnabled` then lets `onResume` and `onPause` start and stop it. Each decoded code goes
 * to `handleResult`. Gift mode navigates at once. Club mode checks that the code is all digits,
 * then either links the card to the logged-in account and loads it with `getCardByLogin`, or asks
 * for a family name in `showNameConfirmDialog`. After a result the scanner preview stays paused
 * until some path calls `resumeCameraPreview`.
 */
package com.draratra.mytao.ui.main.fidelity

import android.Manifest
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast

import com.balysv.materialripple.MaterialRippleLayout
import com.google.zxing.Result
import com.draratra.mytao.R
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.card_name_confirm_dialog.view.*
import kotlinx.android.synthetic.main.card_scan_fragment.*

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Registers itself as the scanner's result handler, so `scannerView` calls `handleResult` with
 * each decoded code.
 */
class CardScanFragment : MainActivityBaseFragment(), ZXingScannerView.ResultHandler {

    private lateinit var rxPermissions : RxPermissions
    /**
     * Read from the arguments in `onViewCreated`. It picks both the toolbar title and whether a
     * scan goes to gift card info or to the fidelity flow.
     */
    private var isGift = false
    /**
     * Set to true only inside the delayed block after the permission is granted. Until then
     * `onResume` and `onPause` leave the camera alone.
     */
    var isCameraEnabled = false
    // The card requests' callbacks touch the scanner view, so they are disposed with the view.
    private var linkDisposable: Disposable? = null
    private var cardDisposable: Disposable? = null
    /**
     * Holds the request started from the name dialog; each tap on validate replaces it with a new
     * one.
     */
    private var nameDisposable: Disposable? = null

    companion object {

        private const val ARG_IS_GIFT = "ARG_IS_GIFT"

        /**
         * The flag is stored in the arguments Bundle rather than a field, so `onViewCreated` can
         * read it back when the fragment is recreated.
         */
        fun newInstance(isGift: Boolean): CardScanFragment {

            val fragment = CardScanFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_GIFT,isGift)
            fragment.arguments = args

            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.card_scan_fragment
    }

    /**
     * Depends on `isGift`, which is why `onViewCreated` reads the arguments before calling this.
     */
    override fun initTitle() {

        redToolbar()
        if(!isGift) {
            setTitle(R.string.club_menu_string)
        } else {
            setTitle(R.string.menu_tao_gift_carte_string)
        }

    }

    override fun tagAnalytics() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, `isGift` keeps its default of false and the club flow is used.
        arguments?.let {
            isGift = it.getBoolean(ARG_IS_GIFT)
        }

        tagAnalytics()
        initTitle()

        init()
    }

    fun init() {

        // Called from `onViewCreated`, so the synthetic view references used below already point
        // at the inflated layout.
        rxPermissions = RxPermissions(this)
        askCameraPermission()

        // GESTION DE L'AFFICHAGE DU RLSCANINFO
        ibInfo.setOnClickListener {
            rlScanInfo.visibility = View.VISIBLE
        }

        rlScanInfo.setOnClickListener {
            rlScanInfo.visibility = View.GONE
        }

        // Tapping the info text asks for the permission again, so a user who refused can still
        // enable scanning.
        tvCardScanCameraPermissionInfo.setOnClickListener {
            askCameraPermission()
        }
    }

    private fun askCameraPermission() {

        // The request emits true when the camera permission is granted; otherwise only the
        // permission info text is shown.
        rxPermissions
            .request(Manifest.permission.CAMERA)
            .subscribe { granted ->

                if (granted) {

                    // The scanner is configured and started 500 ms after the grant, not inside the
                    // callback. Because `isCameraEnabled` is set here, an `onPause` within those
                    // 500 ms does not stop the camera.
                    Handler().postDelayed({
                        tvCardScanCameraPermissionInfo.visibility = View.GONE
                        isCameraEnabled = true
                        scannerView.setFormats(ZXingScannerView.ALL_FORMATS)
                        scannerView.setResultHandler(this)
                        scannerView.startCamera()
                    }, 500)

                } else {
                    tvCardScanCameraPermissionInfo.visibility = View.VISIBLE
                }
            }

    }

    override fun onResume() {
        super.onResume()

        // Each resume reapplies all formats and this handler before restarting the camera that
        // `onPause` stopped.
        if(isCameraEnabled) {
            scannerView.setFormats(ZXingScannerView.ALL_FORMATS)
            scannerView.setResultHandler(this)
            scannerView.startCamera()
        }
    }

    override fun onPause() {
        super.onPause()

        if(isCameraEnabled) {
            scannerView.stopCamera()
        }
    }

    /**
     * The subscriptions are disposed before the view is torn down, so none of their callbacks
     * reach `scannerView` or `dialogView` afterwards.
     */
    override fun onDestroyView() {
        linkDisposable?.dispose()
        cardDisposable?.dispose()
        nameDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * The raw text is passed to `MelvarelUtils` before any check, in both gift and club mode.
     */
    override fun handleResult(result: Result) {

        val cardNumber = result.text
        MelvarelUtils.notifyCardNumber(cardNumber)

        if(isGift) {

            // Gift mode skips the digit check and navigates with whatever text was decoded.
            NavigationManager.goToGiftCardInfo(fragmentManager!!, cardNumber)

        } else {

            // Vérification format QRCODE
            if(cardNumber.isEmpty() || !cardNumber.matches("^[0-9]*$".toRegex())) {

                // Reached for an empty code or one with any non-digit, e.g. "12A4"; "0012345"
                // would pass. When the fragment is not added, it returns without resuming, so the
                // preview stays paused.
                if (isAdded) {
                    AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ko), "")
                    Toast.makeText(context, getString(R.string.msg_card_number_wrong_format_string), Toast.LENGTH_SHORT).show()
                    scannerView.resumeCameraPreview(this)
                }

                return
            }

                // A user counts as logged out only when there is no `userV2` and no OAuth access
                // token. Such users get the name dialog without linking. Everyone else has the
                // card linked with the stored email and last name.
                if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
                    // ONLY FOR NOT LOGGED IN CUSTOMER
                    showNameConfirmDialog(cardNumber, false)
                } else {

                    // Shows progress; both callbacks hide it first.
                    progressSubject.onNext(true)

                    // Pour les clients connectés, on link la carte directement à leur compte au scan du code carte
                    linkDisposable = UserManager.linkCardToAccount(AppPrefs.loginEmail, AppPrefs.userV2?.lastName, cardNumber)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ cardLinkResponse ->
                            progressSubject.onNext(false)
                            // Success needs all four: code 200, a non-null result, `cardFound` and
                            // `matchOK`. Anything else opens the dialog with `link` set to true,
                            // so the user can type a family name for a second link attempt.
                            if (cardLinkResponse.resultCode == 200 && cardLinkResponse.result != null && cardLinkResponse.result!!.cardFound && cardLinkResponse.result!!.matchOK) {
                                if (isAdded) {
                                    AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ok), cardNumber)
                                    getCardByLogin()
                                }
                            } else {
                                // The preview stays paused while the dialog is open. It resumes on
                                // cancel or when a dialog request fails.
                                showNameConfirmDialog(cardNumber, true)
                            }
                        },
                            { error ->
                                progressSubject.onNext(false)
                                scannerView.resumeCameraPreview(this)
                                AppLog.error("Error while linking card to account : ${error.localizedMessage}")
                                Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                            }
                        )
                }
            }
    }

    /**
     * Loads the card for the stored last name after a successful link. It is called from both
     * `handleResult` and the dialog. On code 200 with a result it saves the card and opens card
     * detail; any other outcome resumes scanning and shows an error toast.
     */
    internal fun getCardByLogin() {
        progressSubject.onNext(true)

        cardDisposable = UserManager.getFidelityCardByLogin(AppPrefs.userV2?.lastName)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                    progressSubject.onNext(false)
                    if(it.resultCode == 200 && it.result != null) {
                        AppPrefs.saveFidelityCard(it.result)

                        NavigationManager.goToCardDetail(fragmentManager!!)
                    } else {
                        scannerView.resumeCameraPreview(this)
                        Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                    }

                },{
                    progressSubject.onNext(false)
                    scannerView.resumeCameraPreview(this)
                    AppLog.error("Error while getting card by login : ${it.localizedMessage}")
                    Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                })
    }

    private fun showNameConfirmDialog(cardNumber: String, link: Boolean) {

        val dialogView = layoutInflater.inflate(R.layout.card_name_confirm_dialog,null)
        // The cancel listener runs only when the user cancels. The `dismiss()` calls below do not
        // trigger it, so those paths resume the preview themselves where needed.
        val dialog = AlertDialog.Builder(context).setView(dialogView).setOnCancelListener { scannerView.resumeCameraPreview(this) }.show()

        dialogView.findViewById<MaterialRippleLayout>(R.id.mrlFamilyNameValidate).setOnClickListener {

            // The name is trimmed. The validate button is swapped for a progress bar until a
            // response arrives, and every failure path swaps them back.
            val familyName : String = dialogView.etFamilyName.text.trim().toString()
            dialogView.mrlFamilyNameValidate.visibility = View.GONE
            dialogView.pbNameConfirm.visibility = View.VISIBLE

            // `link` is true for a logged-in user whose automatic link failed, and false for a
            // logged-out user, whose card is fetched by number and name.
            if(link) {

                // LINK CARD TO CUSTOMER ACCOUNT
                nameDisposable = UserManager.linkCardToAccount(AppPrefs.loginEmail, familyName, cardNumber)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ cardLinkResponse ->

                        if (isAdded) {
                            // Same four-part success test as the automatic link. The whole
                            // response is handled only while the fragment is added; when it is
                            // not, the dialog keeps its progress bar.
                            if (cardLinkResponse.resultCode == 200 && cardLinkResponse.result != null && cardLinkResponse.result!!.cardFound && cardLinkResponse.result!!.matchOK) {
                                AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ok), cardNumber)
                                AppUtils.hideKeyboard(context!!, dialogView.etFamilyName.windowToken)
                                dialog.dismiss()
                                getCardByLogin()

                            } else {

                                AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ko), "")
                                // On a mismatch the dialog stays open with the button restored, so
                                // the name can be corrected, while the preview resumes behind it.
                                scannerView.resumeCameraPreview(this)
                                Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                                dialogView.mrlFamilyNameValidate.visibility = View.VISIBLE
                                dialogView.pbNameConfirm.visibility = View.GONE
                            }
                        }
                    },
                        { error ->
                            AppLog.error("Error while getting fidelity card data : ${error.localizedMessage}")
                            scannerView.resumeCameraPreview(this)
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                            dialogView.mrlFamilyNameValidate.visibility = View.VISIBLE
                            dialogView.pbNameConfirm.visibility = View.GONE
                        }
                    )

            } else {

                // GET CARD DATA AND SAVE IN PREFS
                nameDisposable = UserManager.getFidelityCardById(cardNumber, familyName)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({

                        if(it.resultCode == 200 && it.result != null) {
                            AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ok), cardNumber)
                            AppPrefs.saveFidelityCard(it.result)

                            AppUtils.hideKeyboard(context!!, dialogView.etFamilyName.windowToken)
                            dialog.dismiss()
                            NavigationManager.goToCardDetail(fragmentManager!!)

                        } else {
                            AnalyticsManager.trackEvent(getString(R.string.category_my_tao_community), getString(R.string.action_scan_card_ko), "")
                            // Unlike the link branch, a failure here closes the dialog, so the
                            // user goes back to scanning.
                            dialog.dismiss()
                            scannerView.resumeCameraPreview(this)
                            Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                            dialogView.mrlFamilyNameValidate.visibility = View.VISIBLE
                            dialogView.pbNameConfirm.visibility = View.GONE
                        }

                }, {

                    // A request error is handled the same way as a response without code 200 or a
                    // result, except that no analytics event is sent.
                    AppLog.error("Error while getting fidelity card data : ${it.localizedMessage}")
                    dialog.dismiss()
                    scannerView.resumeCameraPreview(this)
                    Toast.makeText(context, getString(R.string.tao_club_ws_card_error), Toast.LENGTH_SHORT).show()
                    dialogView.mrlFamilyNameValidate.visibility = View.VISIBLE
                    dialogView.pbNameConfirm.visibility = View.GONE
                })
            }

        }
    }
}
