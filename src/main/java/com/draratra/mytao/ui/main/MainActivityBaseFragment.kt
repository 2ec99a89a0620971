/*
 * Base class for screens hosted inside MainActivity. Subclasses supply the layout, title and
 * analytics hooks, and onCreateView inflates getLayout(). onViewCreated subscribes to
 * progressSubject, so each true or false pushed onto it shows or hides the activity's progress
 * indicator on the main thread; onDestroyView ends that subscription. The toolbar, drawer and
 * scanner helpers forward to MainActivity and do nothing while the fragment is detached.
 */
package com.draratra.mytao.ui.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.draratra.mytao.R
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

abstract class MainActivityBaseFragment : Fragment() {

    abstract fun initTitle()
    abstract fun tagAnalytics()
    abstract fun getLayout(): Int
    /**
     * A BehaviorSubject replays its latest value to a new subscriber, so a flag pushed before the
     * view exists is still applied once onViewCreated subscribes.
     */
    val progressSubject = BehaviorSubject.create<Boolean>()!!
    /**
     * Assigned only in onViewCreated; onDestroyView disposes it, so a view must have been created
     * before the view is destroyed.
     */
    private lateinit var disposable: Disposable

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayout(), container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Progress calls touch activity views, so results are observed on the main thread; an
        // error is only logged and ends this subscription.
        disposable = progressSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { flag ->
                    if (flag) showProgress() else hideProgress()
                },
                { throwable ->
                    AppLog.error(throwable.localizedMessage)
                }
            )
    }


    protected fun setTitle(titleRes: Int) { mainActivity()?.findViewById<TextView>(R.id.mainActivityToolbarTitle)?.setText(titleRes) }
    protected fun setTitle(title: String) { mainActivity()?.findViewById<TextView>(R.id.mainActivityToolbarTitle)?.setText(title) }
    /**
     * Requires an attached MainActivity whose layout has the toolbar title view, otherwise the !!
     * throws.
     */
    protected fun hasEmptyTitle() = mainActivity()?.findViewById<TextView>(R.id.mainActivityToolbarTitle)?.text!!.isEmpty()

    open fun showProgress() { mainActivity()?.showProgress() }
    protected open fun hideProgress() { mainActivity()?.hideProgress() }


    fun closeDrawer() { mainActivity()?.findViewById<DrawerLayout>(R.id.mainActivityDrawerLayout)?.closeDrawer(GravityCompat.START) }

    fun redToolbar() { mainActivity()?.redToolbar() }
    fun closeToolbar(clickListener: View.OnClickListener) { mainActivity()?.closeToolbar(clickListener) }
    fun hideStoresButton() { mainActivity()?.hideStoresButton() }
    fun hideSearchButton() { mainActivity()?.hideSearchButton() }
    fun hideCardButton() { mainActivity()?.hideCardButton() }
    fun hideCartButton() { mainActivity()?.hideCartButton() }
    fun hideCloseButton() { mainActivity()?.hideCloseButton() }
    fun hideSearchButtonRight() { mainActivity()?.hideSearchButtonRight() }
    fun hideCatalogButton() { mainActivity()?.hideCatalogButton() }
    fun hideScanButton() { mainActivity()?.hideScanButton() }






    /**
     * Init titles toolbar
     */
    fun homeToolbar() { mainActivity()?.homeToolbar() }

    /**
     * Hides the right search, catalog and scan buttons together.
     */
    fun configToolbarButtons() {
        hideSearchButtonRight()
        hideCatalogButton()
        hideScanButton()
    }



    /**
     * When the activity is present, not finishing and offline, a toast is shown and no progress is
     * emitted. In every other case, including a detached fragment, progress true is pushed.
     * Overrides that call super still continue after the early return.
     */
    open fun loadApiData() {
        if (activity != null && ! activity!!.isFinishing) {
            if (!AppUtils.isConnectInternet(activity!!)){
                Toast.makeText(activity, "no connection", Toast.LENGTH_SHORT).show()
                return
            }
        }
        progressSubject.onNext(true)
    }

    /**
     * Returns null while detached; the plain cast throws if the host is some other activity,
     * unlike the safe casts used by the scanner helpers below.
     */
    fun mainActivity() = if (activity != null) activity as MainActivity else null

    /**
     * Progress is hidden on pause so the indicator is not left showing for a screen that is no
     * longer in front.
     */
    override fun onPause() {

        //resume the scanner
        requestScannerFocus()

        // Hide the progress explicitly while the fragment is paused.
        hideProgress()

        super.onPause()
    }

    override fun onDestroyView() {
        disposable.dispose() // Stop listening to progress updates once the view that subscribed is gone
        super.onDestroyView()
    }



    fun hideKeyboard(view: View) {
        // The cast fails if the fragment is detached, because a null service cannot be cast to
        // InputMethodManager.
        val inputManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    fun requestScannerFocus() { (activity as? MainActivity)?.requestScannerFocus() }
    fun refreshToolbarButton(backstackEnable: Boolean) { (activity as? MainActivity)?.refreshToolbarButton(backstackEnable) }
}
