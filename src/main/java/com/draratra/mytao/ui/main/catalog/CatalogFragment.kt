/*
 * Shows the top-level catalog categories in a list and sends each tap to a web page, a subcategory
 * screen or a product list. When the view is created, it attaches MainCategoryAdapter to the
 * RecyclerView and calls loadApiData. loadApiData fills the adapter from the
 * MainActivity.categories cache, or, when that is null, from CatalogManager, and then stores the
 * result in the cache. A TaoContextChangedEvent empties both the list and the cache and reloads,
 * and the fragment receives that event only while it is registered on the EventBus, between
 * onStart and onStop.
 */
package com.draratra.mytao.ui.main.catalog

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.catalog.dto.CategoryDTO
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CatalogFragment : MainActivityBaseFragment() {

    private var categoriesDisposable: Disposable? = null

    /**
     * Tap handler with three cases, checked in order: a "link" type (in any case) whose model has
     * no possibleValues, then any item whose own possibleValues list is non-empty, and otherwise a
     * leaf. A "link" category whose model has values falls through to one of the later cases.
     */
    internal val catalogAdapter = MainCategoryAdapter {
        if (it?.model?.categoryType.equals("link", ignoreCase = true) && (it?.model?.possibleValues.isNullOrEmpty())) {
            // link categories without values open their web page
            it?.model?.webUrl?.let { url ->
                val webUrl = "${AppPrefs.currentLang?.domainName}$url"
                NavigationManager.goToGenericWebViewFragment(
                    fragmentManager!!,
                    it?.model?.name,
                    webUrl
                )
            }
        } else if ((it?.possibleValues?.size ?: 0) > 0)
            NavigationManager.goToCategory(fragmentManager!!, it)
        else {
            // A leaf has no subcategories, so it is wrapped as a single facet value, with the
            // title as its name and the code as its value, and passed on to the product list.
            val leafCategory = FacetValueModel()
            leafCategory.name = it?.title
            leafCategory.value = it?.code
            NavigationManager.goToProductList(
                fragmentManager!!,
                null,
                FacetValueDTO(MainActivity.context!!, leafCategory)
            )
        }

    }

    companion object {
        /**
         * The arguments are an empty Bundle, so the fragment reads no input.
         */
        fun newInstance(): CatalogFragment {
            val args = Bundle()
            val fragment = CatalogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun initTitle() {
        redToolbar()
        setTitle(R.string.menu_our_catalog_string)
    }
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // The answer of the categories request fills this view's list, so the request ends with it.
        categoriesDisposable?.dispose()
        super.onDestroyView()
    }
    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_catalog))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeDrawer()
        initTitle()
        tagAnalytics()
        // setup recycler
        val categoriesList =
            requireView().findViewById<RecyclerView>(R.id.catalogFragmentRV)
        categoriesList.adapter = catalogAdapter

        loadApiData()
    }

    override fun getLayout(): Int {
        return R.layout.catalog_fragment
    }

    /**
     * Both branches end by pushing false to progressSubject, including after a failed request, so
     * the loading state is closed on every outcome.
     */
    override fun loadApiData() {
        super.loadApiData()

        if (MainActivity.categories != null) {
            MainActivity.categories!!.forEach {
                Log.e(MainActivity::class.java.simpleName,  "CATEGORIES - In cache - " + it.name)
                catalogAdapter.add(CategoryDTO(context!!, it))
            }

            progressSubject.onNext(false)
        }
        else {
            // get list of main categories
            categoriesDisposable = CatalogManager.getMainCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    MainActivity.categories = response.categories
                    response.categories.forEach {
                        Log.e(MainActivity::class.java.simpleName,"CATEGORIES - Not in cache - " + it.name)
                        catalogAdapter.add(CategoryDTO(context!!, it))
                    }
                    progressSubject.onNext(false)
                }, { error ->
                    AppLog.error(error.localizedMessage)
                    progressSubject.onNext(false)
                })
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {
        // Order matters: the list is cleared so that old rows do not stay beside the new ones, and
        // the cache is nulled before loadApiData so that it takes the network branch.
        catalogAdapter.clear()
        MainActivity.categories = null
        loadApiData()
    }

}
