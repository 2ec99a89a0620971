/*
 * Shows one level of the catalog as a list of values and routes a tap on a value to a web page, a
 * deeper level of this same screen, or a product list. The arguments written by newInstance are
 * read back in onViewCreated, which then sets the title, tracks the screen and calls loadApiData.
 * loadApiData fills the adapter from a facet value's values, from a category's known values, or
 * from a detail request on the category, and on most paths it then sends false to progressSubject.
 * While the fragment is started, a context-change event empties the list, blanks the category name
 * and loads again.
 */
package com.draratra.mytao.ui.main.catalog.category

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.catalog.CategoryAdapter
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels

class CategoryFragment : MainActivityBaseFragment() {

    /**
     * The click handler does nothing when fragmentManager is null. The link test reads
     * model.possibleValues, but the choice between going deeper and showing products reads
     * dto.possibleValues.
     */
    private val categoryAdapter = CategoryAdapter({ dto ->
        if(fragmentManager != null){
            // Link entries without sub-values open the web page instead of navigating the catalog
            if (dto?.model?.categoryType.equals("link", true) && !(dto?.model?.possibleValues != null && !dto?.model?.possibleValues!!.isEmpty())) {
               dto?.model?.let {
                   it.webUrl?.let { webUrl ->
                       val url = AppPrefs.currentLang?.domainName + webUrl
                       NavigationManager.goToGenericWebViewFragment(fragmentManager!!, it.name, url)
                   }
               }
            } else {
                if (dto?.possibleValues != null && !dto?.possibleValues?.isEmpty()!!) {

                    // The current category is passed as the parent and dto as the chosen value, so
                    // the next CategoryFragment receives both.
                    NavigationManager.goToCategory(fragmentManager!!, category, dto)
                } else {

                    NavigationManager.goToProductList(fragmentManager!!, category, dto)
                }
            }
        }
    })

    /**
     * category and facetValue are filled from the arguments in onViewCreated. initTitle and
     * tagAnalytics check category first, while loadApiData checks facetValue first.
     */
    var category: CategoryModel? = null
    var facetValue: FacetValueModel? = null


    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means context events reach this fragment
        // only while it is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * If the chosen model has a null name, the title is left unchanged, but the toolbar buttons
     * are still configured.
     */
    override fun initTitle() {
        redToolbar()
        if (category != null) {

            if (category!!.name != null)
                setTitle(category!!.name)
        } else if (facetValue != null) {
            if (facetValue!!.name != null)
                setTitle(facetValue!!.name)
        }
        configToolbarButtons()
    }


    override fun tagAnalytics() {
        if (category != null) {
            // The tracked path is the name with a leading slash, so a category named Shoes is
            // tracked as "/Shoes".
            AnalyticsManager.trackScreen("/" + category!!.name)
        } else if (facetValue != null) {
            AnalyticsManager.trackScreen("/" + facetValue!!.name)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.category_fragment, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.categoryFragmentRV)?.adapter = categoryAdapter
        // The fragment must be created through newInstance, because arguments is asserted non-null
        // here. The one-argument factory stores no facet value, so facetValue stays null in that
        // case.
        category = Parcels.unwrap<CategoryModel>(arguments!!.getParcelable(Constants.EXTRA.CATEGORY))
        facetValue = Parcels.unwrap<FacetValueModel>(arguments!!.getParcelable(Constants.EXTRA.FACET_VALUE))
        // The title is set before any data loads. A name restored later from the detail response
        // calls initTitle again.
        initTitle()
        tagAnalytics()
        loadApiData()
        closeDrawer()
    }

    public override fun loadApiData() {
        super.loadApiData()

        // A facet value already holds its values, so no request is made. If context is null,
        // nothing is added and the progress signal is not sent.
        if(facetValue!=null) {
            AppLog.error("Facet value , déjà des valeurs...")
            val ctx: Context? = context

            if (ctx != null) {
                for (possibleValue in facetValue!!.possibleValues) {
                    categoryAdapter.add(FacetValueDTO(ctx, possibleValue))
                }
                progressSubject.onNext(false)
            }
        }
        else if (category != null) {
            // A non-null possibleValues list skips the request even when it is empty.
            if (category?.possibleValues != null) {

                AppLog.error("Déjà des valeurs...")
                val ctx: Context? = context

                if (ctx != null) {

                    category?.let { it->
                        it.possibleValues?.forEach {
                            categoryAdapter.add(FacetValueDTO(ctx, it))
                        }
                    }

                    progressSubject.onNext(false)
                }

            } else {
                AppLog.error("loadapiData au debut")

                category?.let { category->
                    CatalogManager.getDetailCategory(category)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ response ->
                                val ctx = context ?: return@subscribe

                                // An emptied name is restored from the matching value of the main category facet
                                if (category.name.length == 0) {
                                    // The name is recovered from the category facet with the
                                    // lowest priority, using the value whose text matches the
                                    // category code in any letter case, so the code SHOES matches
                                    // the value shoes.
                                    val categoryValue = response.facets
                                            .filter { it.isCategory() }
                                            .sortedBy { it.priority }[0]
                                            .possibleValues
                                            .filter { it.value.toLowerCase() == category.code.toLowerCase() }
                                            .first()
                                    if (categoryValue != null) {
                                        category.name = categoryValue.name
                                        initTitle()
                                    }
                                }
                                // Only category facets with priority above 1 are listed, and the
                                // one with the lowest priority is used. With priorities 1, 2 and
                                // 3, the values of the facet with priority 2 are shown.
                                response.facets.filter { it.isCategory() && it.priority > 1 }
                                        .let {
                                            if (it.isNotEmpty()) {
                                                it.sortedBy { it2 -> it2.priority }.get(0).possibleValues.forEach {
                                                    categoryAdapter.add(FacetValueDTO(ctx, it))
                                                }
                                            }
                                        }

                                progressSubject.onNext(false)
                            }, { error: Throwable ->
                                error.printStackTrace()
                                // On an error the list stays empty, and only the spinner is
                                // stopped.
                                Log.e(MainActivity::class.java.simpleName, error.localizedMessage)
                                progressSubject.onNext(false)
                            })
                }
            }
        }
        else{
            // With neither a category nor a facet value, only the spinner is stopped.
            progressSubject.onNext(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent) {
        categoryAdapter.clear()
        // The blanked name is refilled only on the request path of loadApiData, and only when the
        // category has no possibleValues.
        category?.name=""
        loadApiData()
    }


    companion object {

        fun newInstance(category: CategoryModel?): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putParcelable(Constants.EXTRA.CATEGORY, Parcels.wrap(category))
            fragment.arguments = args
            return fragment
        }


        /**
         * This factory stores both the parent category and the facet value. The parent is then
         * used for the title, and the facet value for the list.
         */
        fun newInstance(parentCategory: CategoryModel?, facetValue: FacetValueModel?): CategoryFragment {
            val fragment = CategoryFragment()
            val args = Bundle()
            args.putParcelable(Constants.EXTRA.CATEGORY, Parcels.wrap(parentCategory))
            args.putParcelable(Constants.EXTRA.FACET_VALUE, Parcels.wrap(facetValue))
            fragment.arguments = args
            return fragment
        }

    }



    /**
     * This returns the same layout that onCreateView inflates.
     */
    override fun getLayout(): Int {
        return R.layout.category_fragment
    }
}
