/*
 * Shows the sign-in screen, turns a typed mail and password into a stored session, and sends the
 * user onward once signed in. Each of the three newInstance factories writes the FROM_CART flag
 * into the arguments Bundle. Two of them also add either a target URL or a deeplink Uri, and these
 * values decide where a successful login leads. Sign-in chains two RxJava calls: an OAuth password
 * login, then a user-info fetch. Both are observed on the main thread, with progressSubject
 * switched on before them and off again as each outcome branch finishes. A separate
 * forgotten-password dialog runs its own request, and both subscriptions are kept in fields so
 * onDestroyView can dispose them.
 */
package com.draratra.mytao.ui.main.account

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.balysv.materialripple.MaterialRippleLayout
import com.draratra.mytao.R
import com.draratra.mytao.TaoApp
import com.draratra.mytao.data.api.oauth.OAuthManager
import com.draratra.mytao.data.api.user.UserManager
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.MelvarelUtils
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.notification.NotificationCenterHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.apache.commons.validator.routines.EmailValidator
import retrofit2.HttpException

class AccountFragment : MainActivityBaseFragment() {

    /**
     * Deeplink Uri copied from the arguments in init. When it is non-null it overrides every other
     * post-login destination, including the cart.
     */
    private var mUriCallBack: Uri? = null
    /**
     * Holds the current sign-in step. It first holds the OAuth call, then is replaced by the
     * user-info call from inside that call's success handler, so onDestroyView disposes whichever
     * step is in flight.
     */
    private var loginDisposable: Disposable? = null
    /**
     * Holds the latest forgotten-password request; each submit from the dialog replaces it.
     */
    private var passwordDisposable: Disposable? = null

    companion object {
        /**
         * Used when sign-in is opened from the cart. With fromCart true, a successful login leads
         * to the cart web view, because this factory never sets a deeplink callback that would
         * take priority.
         */
        fun newInstance(fromCart: Boolean): AccountFragment {
            return AccountFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(Constants.EXTRA.FROM_CART, fromCart)
                }
            }
        }

        /**
         * Sets FROM_CART to false so that, after login, the URL branch is the first one that can
         * match in the navigation when.
         */
        fun newInstance(url: String): AccountFragment {
            return AccountFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(Constants.EXTRA.FROM_CART, false)
                    putString(Constants.EXTRA.URL, url)
                }
            }
        }

        /**
         * Stores the Uri under MainActivity.BUNDLE_DEEPLINK_CALLBACK. After login it is fired as
         * an ACTION_VIEW intent instead of any in-app navigation.
         */
        fun newInstance(deeplinkCallback: Uri): AccountFragment {
            return AccountFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(Constants.EXTRA.FROM_CART, false)
                    putParcelable(MainActivity.BUNDLE_DEEPLINK_CALLBACK, deeplinkCallback)
                }
            }
        }
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_my_account_string)
    }

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_account))
    }

    /**
     * init relies on requireView and on the widgets of getLayout's layout, so it runs here, after
     * super.onViewCreated, once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()
        tagAnalytics()
        init()
    }

    /**
     * Disposing before super drops pending sign-in and password callbacks. Otherwise they would
     * touch views, context and fragmentManager after the view is gone.
     */
    override fun onDestroyView() {
        loginDisposable?.dispose()
        passwordDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Binds listeners to the widgets of the current view, so it has to run again for every new
     * view. The first step sets up keyboard handling on the root layout.
     */
    fun init() {
        // Init keyboard
        AppUtils.initKeyboardUI(activity!!, requireView().findViewById(R.id.llAccountRoot))
        // With no arguments, mUriCallBack stays null. The create-account and post-login paths
        // still call arguments!!, so every instance is expected to come from a newInstance
        // factory.
        arguments?.let {
            mUriCallBack = it.getParcelable(MainActivity.BUNDLE_DEEPLINK_CALLBACK)
        }
        // Create account button
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountCreate).setOnClickListener {
            // Tag analytics account create button
            AnalyticsManager.trackEvent(
                context!!.getString(R.string.category_account),
                context!!.getString(R.string.action_login_clic_create_account),
                ""
            )
            // Passes on the same FROM_CART flag that decides this screen's own post-login route.
            NavigationManager.goToAccountCreate(
                fragmentManager!!,
                arguments!!.getBoolean(Constants.EXTRA.FROM_CART)
            )
        }
        // Sign in button
        requireView().findViewById<MaterialRippleLayout>(R.id.mrlAccountSignIn).setOnClickListener {
            // The whole sign-in runs only while the fragment still has a context; a click after
            // detaching does nothing.
            context?.let {
                // Tag analytics sign in button
                AnalyticsManager.trackEvent(
                    TaoApp.app.getString(R.string.category_account),
                    TaoApp.app.getString(R.string.action_login_clic_login),
                    ""
                )
                // Both fields are read as-is, without trimming or an emptiness check. The mail is
                // format-checked only after the server has accepted the login.
                val accountMail =
                    requireView().findViewById<EditText>(R.id.etAccountMail).text.toString()
                val accountPassword =
                    requireView().findViewById<EditText>(R.id.etAccountPassword).text.toString()

                AppLog.debug("Login start for account $accountMail")
                // Display loader
                progressSubject.onNext(true)
                // Step one's success value is the OAuth token. Previous user data is cleared with
                // false before the token is saved. Then the user-info request reuses
                // loginDisposable, so only the latest step is held for disposal.
                loginDisposable = OAuthManager.postOAuthLoggedInPassword(accountMail, accountPassword)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(
                        {
                            // Clear previous user data
                            AppPrefs.clearUserData(TaoApp.app, false)
                            // Save API token
                            AppPrefs.saveOAuthLoggedInAuthToken(it)

                            // Retrieve user information
                            loginDisposable = UserManager.getUserInfo().observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                    { user ->
                                        if (user != null) {
                                            // A non-null user is still rejected when the typed
                                            // mail fails EmailValidator. For example, if the
                                            // server accepted an identifier such as abc without an
                                            // @, this branch clears user data with true, hides the
                                            // loader and shows the format dialog.
                                            AppLog.debug("User information retrieved for account $accountMail")
                                            // Verify user email validity
                                            if (!EmailValidator.getInstance().isValid(accountMail)) {
                                                // User data remove
                                                AppPrefs.clearUserData(TaoApp.app, true)

                                                // Disable loader
                                                progressSubject.onNext(false)

                                                AppLog.error("Auth canceled : incorrect email format")

                                                // Tag analytics sign in KO
                                                AnalyticsManager.trackEvent(
                                                    TaoApp.app.getString(R.string.category_account),
                                                    TaoApp.app.getString(R.string.action_connexion_ko),
                                                    ""
                                                )
                                                // Show error dialog
                                                val builder =
                                                    AlertDialog.Builder(this@AccountFragment.context)
                                                // The dialog is cancelable, and its only button just
                                                // cancels it, so the user stays on the sign-in form
                                                // to try again.
                                                builder.setMessage(R.string.incorrect_email_format_error)
                                                    .setCancelable(true)
                                                    .setNegativeButton(R.string.return_string) { dialog, _ ->
                                                        dialog.cancel()
                                                    }
                                                val alertDialog = builder.create()
                                                alertDialog.setTitle(R.string.msg_error_string)
                                                alertDialog.show()
                                            } else {
                                                // Save user information
                                                AppPrefs.saveUserV2(user)

                                                // Save user login
                                                AppPrefs.saveLoginEmail(accountMail)
                                                // Mail and password are stored before
                                                // MelvarelUtils.notifyLogin receives originalUid,
                                                // which is asserted non-null there.
                                                AppPrefs.saveLoginPassword(accountPassword)

                                                // Login Melvarel
                                                MelvarelUtils.notifyLogin(
                                                    user.originalUid!!,
                                                    accountMail
                                                )

                                                // Disable loader
                                                progressSubject.onNext(false)

                                                // Flag guest device notifications to current connected user
                                                NotificationCenterHelper.flagGuestNotificationsToCurrentUser()

                                                // isAdded guards the context!! used for the action
                                                // string below; the category string comes from the
                                                // application object and needs no guard.
                                                if (isAdded) {
                                                    // Tag analytics sign in OK
                                                    AnalyticsManager.trackEvent(
                                                        TaoApp.app.getString(R.string.category_account),
                                                        context!!.getString(R.string.action_connexion_ok),
                                                        ""
                                                    )
                                                }

                                                // Navigate to next screen
                                                if (fragmentManager != null) {
                                                    // Destination priority is the deeplink callback
                                                    // first, then FROM_CART, then a URL argument, and
                                                    // otherwise account detail. For example,
                                                    // newInstance(url) gives FROM_CART false plus a URL
                                                    // key, so the second when branch is taken.
                                                    if (mUriCallBack != null) {
                                                        // Deeplink callback navigation
                                                        val i =
                                                            Intent(Intent.ACTION_VIEW, mUriCallBack)
                                                        // If activity is already null, the intent is skipped
                                                        // and no navigation happens.
                                                        activity?.startActivity(i)
                                                    } else {
                                                        when {
                                                            arguments!!.getBoolean(Constants.EXTRA.FROM_CART) -> {
                                                                // Navigation from cart
                                                                val webviewUrl =
                                                                    String.format(AppPrefs.currentLang?.domainName + "/cart")
                                                                // The cart URL is the current language's domainName
                                                                // with /cart appended. String.format gets no
                                                                // arguments here, so it only passes the concatenated
                                                                // text through.
                                                                NavigationManager.goToAccountWebview(
                                                                    fragmentManager!!,
                                                                    R.string.menu_cart_string,
                                                                    webviewUrl,
                                                                    this.getString(R.string.screen_cart)
                                                                )
                                                            }
                                                            // containsKey is checked before getString. The let
                                                            // skips navigation when the stored value is null,
                                                            // which leaves the user on this screen.
                                                            arguments!!.containsKey(Constants.EXTRA.URL) -> // Navigation to given URL
                                                                arguments!!.getString(Constants.EXTRA.URL)
                                                                    ?.let {
                                                                        NavigationManager.goToAccountWebviewFromHome(
                                                                            fragmentManager!!,
                                                                            R.string.app_name,
                                                                            it,
                                                                            ""
                                                                        )
                                                                    }
                                                            else -> // Account detail navigation
                                                                NavigationManager.goToAccountDetail(
                                                                    fragmentManager!!,
                                                                    null,
                                                                    false,
                                                                    false
                                                                )
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Disable loader
                                            progressSubject.onNext(false)

                                            // A null user after a successful token step is
                                            // reported with the same toast as an HTTP 400 login
                                            // failure.
                                            AppLog.error("Error while retrieving user information for account : incorrect data")

                                            // Tag analytics connexion KO
                                            AnalyticsManager.trackEvent(
                                                TaoApp.app.getString(R.string.category_account),
                                                TaoApp.app.getString(R.string.action_connexion_ko),
                                                ""
                                            )

                                            // API error, toast display
                                            Toast.makeText(
                                                this@AccountFragment.context,
                                                TaoApp.app.getString(R.string.my_account_email_or_password_error_string),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    },
                                    { throwable ->
                                        AppLog.error(
                                            "Error while retrieving user information for account " + accountMail + " : " + throwable.localizedMessage
                                        )
                                        // Failures of the user-info step only log and hide the
                                        // loader; no message is shown to the user.
                                        progressSubject.onNext(false)
                                    })
                        },
                        { throwable ->
                            if (throwable is HttpException) {
                                // Only HTTP 400 from the OAuth step is reported to the user as a
                                // wrong mail or password. Other status codes are logged, and
                                // non-HTTP errors only hide the loader.
                                if (throwable.code() == 400) {
                                    // Disable loader
                                    progressSubject.onNext(false)

                                    AppLog.error("Error while retrieving user information for account : incorrect data")

                                    // Tag analytics connexion KO
                                    AnalyticsManager.trackEvent(
                                        TaoApp.app.getString(R.string.category_account),
                                        TaoApp.app.getString(R.string.action_connexion_ko),
                                        ""
                                    )

                                    // API error, toast display
                                    Toast.makeText(
                                        this@AccountFragment.context,
                                        TaoApp.app.getString(R.string.my_account_email_or_password_error_string),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    AppLog.error(
                                        "Error while retrieving user information for account " + accountMail + " : " + throwable.localizedMessage
                                    )
                                    progressSubject.onNext(false)
                                }
                            } else {
                                // Disable loader on non HTTP errors too
                                progressSubject.onNext(false)
                            }
                        })
            }
        }
        // Forgot password button
        requireView().findViewById<TextView>(R.id.tvForgottenPassword).setOnClickListener {
            // Tag analytics
            AnalyticsManager.trackEvent(
                this.getString(R.string.category_account),
                this.getString(R.string.action_login_clic_password),
                ""
            )
            // Show forgotten password dialog
            showPasswordForgottenDialog()
        }
    }

    /**
     * Show password forgotten dialog
     */
    internal fun showPasswordForgottenDialog() {
        // Inflated with a null parent, so the layout root's own layout params are not applied; the
        // view becomes the dialog's content.
        val dialogView = layoutInflater.inflate(R.layout.account_password_dialog, null)
        AlertDialog.Builder(context).setTitle(R.string.forgotten_password_string)
            .setMessage(R.string.msg_enter_email_forgot_pass).setView(dialogView)
            .setPositiveButton(R.string.validate_string) { d, _ ->
                context?.let {
                    // Only a blank or whitespace-only mail is rejected here. The request gets the
                    // untrimmed text, and the server's model.result decides the outcome.
                    val email = dialogView.findViewById<EditText>(R.id.etDialogMail).text.toString()
                    // Verify if email not empty for password forgotten WS
                    if (email.trim().isNotEmpty()) {
                        // Display loader
                        progressSubject.onNext(true)
                        // The outer dialog is dismissed right after this call, so the result is
                        // shown in a new dialog once the response arrives.
                        passwordDisposable = UserManager.passwordForgotten(email)
                            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                                { model ->
                                    if (model.result == 1) {
                                        // A result of 1 is treated as success. Any other value,
                                        // including 0, shows the invalid-mail dialog with a retry
                                        // option.
                                        AlertDialog.Builder(context).setTitle(R.string.password_sent_string)
                                            .setMessage(String.format(getString(R.string.msg_email_sent_string), email))
                                            .setPositiveButton(R.string.finish_string) { d2, _ ->
                                                d2.dismiss()
                                            }
                                            .setCancelable(true).show()
                                    } else {
                                        AlertDialog.Builder(context).setTitle(R.string.caution_string)
                                            .setMessage(String.format(getString(R.string.msg_email_is_invalid_string), email))
                                            .setPositiveButton(R.string.try_again_string) { dialogInterface, _ ->
                                                showPasswordForgottenDialog()
                                                // Retry reopens a fresh forgotten-password dialog
                                                // with an empty field and dismisses this one.
                                                dialogInterface.dismiss()
                                            }
                                            .setNegativeButton(android.R.string.cancel) { d2, _ ->
                                                d2.dismiss()
                                            }
                                            .setCancelable(true).show()
                                    }
                                    // Disable loader
                                    progressSubject.onNext(false)
                                },
                                { throwable ->
                                    progressSubject.onNext(false)
                                    // The loader is always reset first, but the toast is skipped
                                    // when the fragment has been detached in the meantime.
                                    if (this@AccountFragment.context != null && isAdded) {
                                        AppLog.error("Error while calling password forgotten WS : " + throwable.localizedMessage)
                                        // Show network error message
                                        Toast.makeText(
                                            this@AccountFragment.context,
                                            getString(R.string.my_account_password_forgotten_network_error_string),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                })
                    }
                    // Hide keyboard
                    AppUtils.hideKeyboard(context!!, dialogView.findViewById<EditText>(R.id.etDialogMail).windowToken)
                }
                // Validate closes the dialog even for a blank mail, in which case no request is
                // sent.
                d.dismiss()
            }
            .setNegativeButton(android.R.string.cancel) { d, _ ->
                // Hide keyboard
                AppUtils.hideKeyboard(context!!, dialogView.findViewById<EditText>(R.id.etDialogMail).windowToken)
                // Cancel only hides the keyboard and closes the dialog; no request or analytics
                // event happens.
                d.dismiss()
            }
            .setCancelable(true).show()
        // Request focus and show keyboard
        dialogView.findViewById<EditText>(R.id.etDialogMail).requestFocus()
        // Shows the keyboard for the field focused just above. Both dialog buttons hide it again
        // using that field's window token.
        AppUtils.showKeyboard(context!!)
    }

    /**
     * Layout for this screen; it must contain every id that init and the sign-in handler look up
     * through requireView.
     */
    override fun getLayout(): Int {
        return R.layout.account_fragment
    }
}
