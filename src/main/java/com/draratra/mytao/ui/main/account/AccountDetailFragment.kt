/*
 * Shows the signed-in account screen inside MainActivity and switches between the account home
 * menu and a gift card section, depending on the isGift flag. onViewCreated calls the title,
 * analytics, init and initGift steps in that order. init reads the fragment arguments, requests
 * credit notes and picks the visible section. It then binds the user, either from AppPrefs or,
 * when none is stored, from the user info web service. bindData points each menu row at a
 * NavigationManager destination built from the current language's domain. Three Rx disposables
 * hold the pending requests and are disposed in onDestroyView, and a nested AsyncTask downloads a
 * CSS file into app storage.
 */
package com.draratra.mytao.ui.main.account

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton

import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.BuildConfig
import com.draratra.mytao.R
import com.draratra.mytao.data.api.remoteconfig.TaoRemoteConfigManager
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.api.user.model.Credit
import com.draratra.mytao.data.api.user.model.TaoCustomerWsDTO
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.customListView.ExpandableHeightListView
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.account.adapter.CreditNoteAdapter
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.displayGiftNumberInfo
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.extension.getFileContent
import com.draratra.mytao.utils.extension.write

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.net.URL

/**
 * Fragment to display account detail (MainActivity host).
 */
class AccountDetailFragment : MainActivityBaseFragment() {

    /**
     * Deeplink read from the arguments in init; only its host is compared, against the basket
     * redirect string.
     */
    private var mUriCallBack: Uri? = null
    /**
     * Set from the arguments in init; when true, a successful user fetch in init also calls
     * MelvarelUtils.notifyLogin with the response's uid and mail.
     */
    private var mIsFromWebCreation: Boolean = false
    /**
     * Replaced in recuperateAssets only when the response carries at least one credit. While it is
     * empty, the asset row click keeps the list collapsed.
     */
    private var creditNotes: List<Credit> = emptyList()
    /**
     * Chooses in initView between the gift card section and the account home. It comes from the
     * arguments and is forced to true by a tap on the gift card row.
     */
    private var isGift = false
    /**
     * Kept so onDestroyView can dispose the requests; their callbacks call requireView, which
     * throws once the view is gone.
     */
    private var userDisposable: Disposable? = null
    private var refreshDisposable: Disposable? = null
    private var creditNotesDisposable: Disposable? = null

    override fun getLayout(): Int
        = R.layout.account_detail_fragment

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_my_account_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_account_connected))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()                                                                                       // Initialize toolbar's title
        tagAnalytics()
        // init runs before initGift, so the section chosen from the arguments is already visible
        // when the gift listeners are attached.
        init()
        initGift()
    }

    /**
     * Disposing first stops pending web service callbacks from touching views during teardown.
     */
    override fun onDestroyView() {
        userDisposable?.dispose()
        refreshDisposable?.dispose()
        creditNotesDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * The gift card row is visible only when remote config enables gift cards for the country. A
     * tap on it switches to the gift section through initView without fetching anything.
     */
    private fun initGift() {
        if (TaoRemoteConfigManager.giftCardEnabledByCountry) {
            requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountCarteTAO).visibility = View.VISIBLE
        } else {
            requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountCarteTAO).visibility = View.GONE
        }
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountCarteTAO).setOnClickListener {
            isGift = true
            initView()
        }

        requireView().findViewById<TextView>(R.id.tv_scan_card).setOnClickListener {
            // fragmentManager!! throws if the fragment is no longer attached when the label is
            // tapped.
            NavigationManager.goToCardScan(fragmentManager!!, true)
        }

        requireView().findViewById<TextView>(R.id.tv_card_number).setOnClickListener {
            // Reveals the card indication block; nothing in this class hides it again.
            requireView().findViewById<LinearLayout>(R.id.ll_indicate_card).visibility = View.VISIBLE
        }

        requireView().findViewById<TextView>(R.id.tv_card_number_info).setOnClickListener {
            requireContext().displayGiftNumberInfo(requireView().findViewById(R.id.tv_card_number_info), R.string.card_number_info)
        }

        requireView().findViewById<TextView>(R.id.tv_card_number_info_two).setOnClickListener {
            requireContext().displayGiftNumberInfo(requireView().findViewById(R.id.tv_card_number_info_two), R.string.card_number_info)
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrl_gift_number_validate).setOnClickListener {
            // Navigation happens only when the entered text has exactly 13 characters, so 12 or 14
            // characters make the tap do nothing and show no message.
            if (requireView().findViewById<EditText>(R.id.et_gift_card_number).text.length == 13) {
                NavigationManager.goToGiftCardInfo(fragmentManager!!, requireView().findViewById<EditText>(R.id.et_gift_card_number).text.toString())
            }
        }

    }

    fun init() {

        // Read once here; the subscribe lambda below captures this local and replaces it with the
        // web service answer before binding.
        var userModel: TaoCustomerWsDTO? = AppPrefs.userV2

        // Started before the arguments are read; it returns at once when there is neither a stored
        // user nor an OAuth access token.
        recuperateAssets()

        val args = arguments
        if (args != null) {
            mUriCallBack = args.getParcelable(MainActivity.BUNDLE_DEEPLINK_CALLBACK)
            // Only a callback whose host equals the basket redirect string is opened with
            // ACTION_VIEW; other hosts start nothing here.
            if (mUriCallBack != null && mUriCallBack!!.host == getString(R.string.deeplink_redirect_to_basket)) {
                // Automatically start basket Intent if user just connect through basket
                val intent = Intent(Intent.ACTION_VIEW, mUriCallBack)
                activity?.startActivity(intent)
            }

            // getBoolean yields false for a missing key, so both flags default to off.
            mIsFromWebCreation = args.getBoolean(ARGS_FROM_WEB_CREATION)
            isGift = args.getBoolean(ARG_IS_GIFT)
        }

        // Runs before any user data arrives, so the correct section is visible while the request
        // is pending.
        initView()

        // With no stored user, the views are bound only once the web service answers. A null
        // answer or an error still binds (with null).
        if (userModel == null) {
            // We get user information with userInfo WS with user's key
            userDisposable = UserManager.getUserInfo()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ userModelResponse ->
                        if (userModelResponse != null) {
                            AppLog.debug("User information retrieved for account")
                            // Saving the user makes the next init take the direct bindData path
                            // and lets the recuperateAssets guard pass.
                            AppPrefs.saveUserV2(userModelResponse)
                            userModel = userModelResponse

                            if (mIsFromWebCreation) {
                                MelvarelUtils.notifyLogin(userModelResponse.originalUid!!, userModelResponse.mail!!)
                            }

                            bindData(userModel)
                        } else {
                            AppLog.error("Error while retrieving user information for account : incorrect data")
                            bindData(userModel)
                        }
                    }) { throwable ->
                        AppLog.error("Error while retrieving user information for account : incorrect data")
                        AppLog.error("Error while retrieving user information for account : " + throwable.localizedMessage)
                        bindData(userModel)
                    }
        } else {
            // A stored user is bound at once and no request is made.
            bindData(userModel)
        }
    }

    /**
     * In gift mode the account header is shown only if a stored user or an OAuth access token
     * exists, so a guest with neither sees just the gift card block. Outside gift mode the header
     * and home are shown and the gift block is hidden.
     */
    private fun initView() {
        if (isGift) {
            if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) {
                requireView().findViewById<View>(R.id.ll_header_account).visibility = View.GONE
            } else {
                requireView().findViewById<View>(R.id.ll_header_account).visibility = View.VISIBLE
            }
            requireView().findViewById<View>(R.id.ll_gift_card).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_home).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.ll_header_account).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_home).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.ll_gift_card).visibility = View.GONE
        }
    }

    /**
     * Bind user data to layout's view.
     */
    private fun bindData(userModel: TaoCustomerWsDTO?) {
        // Only the non-null parts are joined, each with its first character uppercased. For
        // example, lastName "ab" and firstName "cd" give "Ab Cd", lastName alone gives "Ab", and a
        // null user gives an empty name.
        requireView().findViewById<TextView>(R.id.tvConnectedUserName).text = listOfNotNull(userModel?.lastName?.capitalize(), userModel?.firstName?.capitalize()).joinToString(" ")
        // The birth date is shown as the raw string, and a null clears the text.
        requireView().findViewById<TextView>(R.id.tvConnectedBirthday).text = (userModel?.birthDate)


        // This listener captures the userModel passed in, so logout notification happens only when
        // that bound user was non-null. User data is cleared first, then the fragment navigates to
        // the account screen with no callback.
        requireView().findViewById<AppCompatImageButton>(R.id.ibConnectedLogout).setOnClickListener {
            if (userModel != null) {
                MelvarelUtils.notifyLogout(userModel.originalUid!!, AppPrefs.loginEmail)
            }
            // On logout we clear user data
            AppPrefs.clearUserData(context!!, true)
            // Then we go back to AccountFragment in home mode
            NavigationManager.goToAccount(fragmentManager!!, null)
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountOrders).setOnClickListener {
            // The page address is the current language's domain followed by a fixed path; it opens
            // in the account web view with its own title and analytics screen name.
            val url = java.lang.String.format(AppPrefs.currentLang?.domainName + "/my-account/orders")
            NavigationManager.goToAccountWebview(fragmentManager!!, R.string.my_account_connected_commandes_string, url, getString(R.string.screen_account_orders))
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountInfo).setOnClickListener {
            val url = java.lang.String.format(AppPrefs.currentLang?.domainName + "/my-account/profile")
            NavigationManager.goToAccountWebview(fragmentManager!!, R.string.menu_my_account_string, url, getString(R.string.screen_account_info))
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountBenefits).setOnClickListener {
            val url = java.lang.String.format(AppPrefs.currentLang?.domainName + "/my-account/benefits")
            NavigationManager.goToAccountWebview(fragmentManager!!, R.string.menu_my_account_string, url, getString(R.string.screen_account_info))
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountFavorite).setOnClickListener {
            // AppPrefs is read again at click time, so a favorite store saved after binding is
            // still used.
            val userModelAux = AppPrefs.userV2
            if (userModelAux?.preferredStoreId != null) {
                // The %s placeholder receives preferredStoreId as the id query value.
                val url: String = java.lang.String.format(AppPrefs.currentLang?.domainName + "/store-finder/detailStoreMobile?id=%s", userModelAux.preferredStoreId)
                NavigationManager.goToStoreDetail(fragmentManager!!, getString(R.string.menu_my_account_string), url)
            } else {
                // Without a preferred store, a dialog offers either the store list or a plain
                // dismiss.
                AlertDialog.Builder(context)
                        .setTitle(R.string.msg_have_no_favorite_store_string)
                        .setMessage(R.string.msg_choose_favorite_store_string)
                        .setPositiveButton(R.string.choose_store_string) { dialog, _ ->
                            NavigationManager.goToStores(fragmentManager!!)
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.return_string) { dialog, _ -> dialog.dismiss() }
                        .show()
            }

        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountSizes).setOnClickListener {
            val url = java.lang.String.format(AppPrefs.currentLang?.domainName + "/guide-tailles")
            NavigationManager.goToAccountWebview(fragmentManager!!, R.string.menu_my_account_string, url, getString(R.string.screen_account_guide))
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountRefunds).setOnClickListener {
            val url = java.lang.String.format(AppPrefs.currentLang?.domainName + "/echange")
            NavigationManager.goToAccountWebview(fragmentManager!!, R.string.menu_my_account_string, url, getString(R.string.screen_account_return))
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountSupport).setOnClickListener({
            // Opens a separate customer support web view on the domain's contact path instead of
            // the account web view.
            NavigationManager.goToCustomerSupportWebview(fragmentManager!!, R.string.customer_support_string,
                    AppPrefs.currentLang?.domainName + "/contact", getString(R.string.screen_parameters_customer_service))
        })

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountCard).setOnClickListener {
            // The event is tracked with an empty label before navigating.
            AnalyticsManager.trackEvent(getString(R.string.category_account_connected), getString(R.string.action_account_fid), "");
            NavigationManager.goToCardNoCardFromAccount(fragmentManager!!)
        }

        requireView().findViewById<MaterialRippleLayout>(R.id.mrlUpdateCSS).setOnClickListener {
            // The progress bar is passed in so the task itself shows it before downloading and
            // hides it afterwards.
            UpdateCSSTask(context!!, BuildConfig.CSS_URL, requireView().findViewById(R.id.updateLoader)).execute()
        }

        handleAssetClick()

        val mrlUpdateCSS = requireView().findViewById<MaterialRippleLayout>(R.id.mrlUpdateCSS)
        // The row is hidden on every bind, after its listener has been attached.
        mrlUpdateCSS.visibility = View.GONE
    }

    private fun handleAssetClick() {
        // The toggle below opens or closes this list and swaps the chevron icon to match.
        requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).isExpanded = true
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountAsset).setOnClickListener {
            // An empty credit list always collapses. Otherwise the click toggles, and every
            // expansion builds a new CreditNoteAdapter from the latest creditNotes.
            if (creditNotes.isEmpty()) {
                requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.icon_my_asset).setImageResource(R.drawable.ic_chevron_right_black)
            } else if (requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).visibility == View.GONE) {
                requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).visibility = View.VISIBLE
                requireView().findViewById<ImageView>(R.id.icon_my_asset).setImageResource(R.drawable.ic_chevron_down_black)
                requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).adapter = CreditNoteAdapter(requireContext(), creditNotes)
            } else {
                requireView().findViewById<ExpandableHeightListView>(R.id.lv_credit_note).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.icon_my_asset).setImageResource(R.drawable.ic_chevron_right_black)
            }
        }
    }

    /**
     * Refreshes the stored user and the name and birthday labels. The progress indicator is
     * switched off on success, on a null answer and on error alike.
     */
    override fun loadApiData() {
        super.loadApiData()

        val email = AppPrefs.loginEmail
        val password = AppPrefs.loginPassword

        // We get user information with userInfo WS with it retrieve from login
        refreshDisposable = UserManager.getUserInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userModel ->

                    progressSubject.onNext(false)

                    if (userModel != null) {
                        AppLog.debug("User information retrieved for account " + email)
                        AppPrefs.saveUserV2(userModel)

                        // Here the name is plain concatenation without capitalizing, unlike
                        // bindData.
                        requireView().findViewById<TextView>(R.id.tvConnectedUserName).text = userModel.lastName + " " +
                                userModel.firstName
                        requireView().findViewById<TextView>(R.id.tvConnectedBirthday).text = userModel.birthDate
                    } else {
                        AppLog.error("Error while retrieving user information for account : incorrect data")
                    }
                }) { throwable ->
                    AppLog.error("Error while retrieving user information for account " + email +
                            " : " + throwable.localizedMessage)
                    progressSubject.onNext(false)
                }
    }

    /**
     * Asks for credit notes only for a known or token-holding user. A non-empty credit list shows
     * the asset row and is stored. A null or empty list hides the row.
     */
    private fun recuperateAssets() {
        if (AppPrefs.userV2 == null && AppPrefs.getOAuthLoggedInAuthToken?.access_token == null) return
        creditNotesDisposable = UserManager.getCreditNotesByLogin()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ creditNoteResponse ->

                    progressSubject.onNext(false)
                    if (creditNoteResponse.credits != null && creditNoteResponse.credits.isNotEmpty()) {
                        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountAsset).visibility = View.VISIBLE
                        creditNotes = creditNoteResponse.credits
                    } else {
                        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountAsset).visibility = View.GONE
                    }
                }) { throwable ->
                    progressSubject.onNext(false)
                    AppLog.error("Error while getting credits notes : " + throwable.localizedMessage)
                    // The toast is shown only while the fragment still has an activity.
                    if (activity != null) {
                        Toast.makeText(context, getString(R.string.tao_credit_note_ws_error), Toast.LENGTH_SHORT).show()
                    }
                }
    }

    /**
     * Fetches text from url with getFileContent on a background thread, then writes it into the
     * app's files directory on the main thread. A null or empty result leaves the existing file
     * untouched and shows a reading error. Otherwise the file named by config_css_filename is
     * deleted, recreated and written, and the Boolean from write picks the success or writing
     * error toast. The loader becomes INVISIBLE in every case.
     */
    class UpdateCSSTask(val context: Context, val url: String, val loader: ProgressBar) : AsyncTask<Void, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            loader.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void): String? {
            return URL(url).getFileContent()
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            when {
                result.isNullOrEmpty() -> Toast.makeText(context, R.string.css_update_error_online_reading, Toast.LENGTH_SHORT).show()
                else -> {
                    val cssFile = File(context.filesDir, context.getString(R.string.config_css_filename))
                    if (cssFile.exists()) cssFile.delete()

                    cssFile.createNewFile()

                    when {
                        cssFile.write(result) -> Toast.makeText(context, R.string.css_update_success, Toast.LENGTH_SHORT).show()
                        else -> Toast.makeText(context, R.string.css_update_error_local_writing, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            loader.visibility = View.INVISIBLE
        }
    }

    companion object {
        /**
         * Argument keys shared by both factories and by init.
         */
        const val ARGS_FROM_WEB_CREATION = "ARGS_FROM_WEB_CREATION"
        const val ARG_IS_GIFT = "ARG_IS_GIFT"

        /**
         * New instance of [AccountDetailFragment].
         *
         *
         * Can specify that we have come from a register through Web.
         */
        fun newInstance(fromWebCreation: Boolean, isGift: Boolean): AccountDetailFragment {
            // Both flags are stored even when false, so init reads explicit values.
            val args = Bundle()
            args.putBoolean(ARGS_FROM_WEB_CREATION, fromWebCreation)
            args.putBoolean(ARG_IS_GIFT, isGift)
            val fragment = AccountDetailFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * New instance of [AccountDetailFragment].
         *
         *
         * We give an [Uri] deeplink callback to use.
         */
        fun newInstance(deeplinkCallback: Uri, fromWebCreation: Boolean, isGift: Boolean): AccountDetailFragment {
            val args = Bundle()
            // Same as the other factory, plus the deeplink under MainActivity's key so init can
            // open the basket after login.
            args.putParcelable(MainActivity.BUNDLE_DEEPLINK_CALLBACK, deeplinkCallback)
            args.putBoolean(ARGS_FROM_WEB_CREATION, fromWebCreation)
            args.putBoolean(ARG_IS_GIFT, isGift)
            val fragment = AccountDetailFragment()
            fragment.arguments = args

            return fragment
        }
    }

}
