/*
 * Shows a two-column grid of products for one of three sources picked by the fragment arguments: a
 * category under a parent catalog, a search term, or a cross-selling product. onViewCreated reads
 * the arguments and sets the title and header, then getProducts asks CatalogManager or
 * SearchManager for the first page. The answer fills ProductAdapter and stores facets and totals,
 * then initFilters hands them to FilterManager. After that, filter changes replace the list
 * through filterChangeSubject and scrolling appends rows through loadNewPageSubject, both observed
 * on the main thread. category, searchCount, totalPages and facets are shared by these steps and
 * rewritten by each load, filter result and context-change event.
 */
package com.draratra.mytao.ui.main.catalog.products

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.catalog.FilterManager
import com.draratra.mytao.data.api.catalog.dto.ProductDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.catalog.model.FacetModel
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.catalog.model.ProductModel
import com.draratra.mytao.data.api.catalog.model.RelativeCategoryModel
import com.draratra.mytao.data.api.search.SearchManager
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.ui.main.catalog.filter.FiltersFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import com.draratra.mytao.utils.events.TaoContextChangedEvent
import com.draratra.mytao.utils.view.EndlessRecyclerViewScrollListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.product_list_fragment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels

/**
 * Every screen state is rebuilt in onViewCreated from the arguments, so one of the newInstance
 * factories must have set them; arguments is dereferenced with !! there.
 */
class ProductListFragment: MainActivityBaseFragment() {

    /**
     * Catalog the category belongs to; null for search and cross-selling lists. It is replaced
     * when a relative category is picked.
     */
    var parentCategory: CategoryModel? = null
    /**
     * Current category. It may arrive with an empty name and be swapped for a fully named value
     * from the response facets or from FilterManager.
     */
    var category: FacetValueModel? = null
    private var searchedTerms: String? = null
    /**
     * Total result count shown in the header. It starts as the count passed in the arguments, then
     * each response or filter result overwrites it.
     */
    var searchCount: Int? = null

    private var crossSellingProductCode: String? = null
    private var crossSellingProductName: String? = null


    /**
     * Created in onViewCreated after the layout manager exists; filter resets its paging state
     * whenever the list is replaced.
     */
    private lateinit var endlessScrollListener: EndlessRecyclerViewScrollListener

    /**
     * Page count from the last response, passed to FilterManager as numbersPage.
     */
    var totalPages: Int = 0

    override fun getLayout(): Int {
        return R.layout.product_list_fragment
    }

    /**
     * Title precedence is category name, then cross-selling product name, then search terms. Only
     * the search case hides the toolbar search button.
     */
    override fun initTitle() {
        redToolbar()
        // Copied into locals so the smart casts hold while the properties may change.
        val currentCategory = category
        val productName = crossSellingProductName
        if (currentCategory != null) {
            Log.d("TAO-Title", "category ${currentCategory.value} ${currentCategory.name}")
            currentCategory.name?.let { setTitle(it) }
        } else if (productName != null) {
            Log.d("TAO-Title", "product: $crossSellingProductName")
            setTitle(productName)
        } else {
            Log.d("TAO-Title", "search: $searchedTerms")
            hideSearchButton()
            searchedTerms?.let { setTitle(it) }
        }

        configToolbarButtons()
    }

    /**
     * Only category lists are tracked, as "/parentName/categoryName"; search and cross-selling
     * screens send nothing.
     */
    override fun tagAnalytics() {
        if(parentCategory != null && category != null){
            AnalyticsManager.trackScreen("/${parentCategory?.name}/${category?.name}")
        }
    }

    /**
     * Runs each time the view is rebuilt, so it resets paging and the adapter before any request;
     * otherwise rows from the previous view would stay in the reused adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d("TapeALOeil-View", "onViewCreated")

        totalPages = 0

        productAdapter.clear()

        // The layout manager must be set before endlessScrollListener is built, because that
        // listener casts it to GridLayoutManager.
        productListFragmentRV?.layoutManager = GridLayoutManager(context, 2)


        productListFragmentRV?.adapter = productAdapter

        // Only the keys written by the matching newInstance are present; the others read back as
        // null, and getInt reads back as 0.
        arguments!!.apply {
            parentCategory = Parcels.unwrap(this.getParcelable(Constants.EXTRA.CATALOG))
            category = Parcels.unwrap(this.getParcelable(Constants.EXTRA.CATEGORY))
            searchedTerms = this.getString(Constants.EXTRA.SEARCHED_TERMS)
            // With no count in the arguments this is 0, so a cross-selling list shows "0" in the
            // header below.
            searchCount = this.getInt(Constants.EXTRA.SEARCHED_RESULTS_COUNT)


            crossSellingProductCode = this.getString(Constants.EXTRA.CROSS_SELLING_CODE)
            crossSellingProductName = this.getString(Constants.EXTRA.CROSS_SELLING_NAME)
        }

        // Title and analytics are set only after the arguments are read, since both depend on
        // category and searchedTerms.
        initTitle()
        tagAnalytics()

        // The count is shown only for non-category lists: search with 42 results shows "42", a
        // count of -1 shows "-", and a category list shows "-" until its response writes the real
        // total.
        headerFilterProductsSizeText.text = if (category == null) if (searchCount != -1) "" + searchCount else "-" else "-"

        loadApiData()

        // FilterManager is pre-initialised here and fully initialised later in initFilters, once
        // the first response has given facets and totals.
        FilterManager.preInit()

        // New rows are not appended here; they reach loadNewPage through
        // FilterManager.loadNewPageSubject, which initFilters subscribes to.
        endlessScrollListener = object: EndlessRecyclerViewScrollListener(productListFragmentRV.layoutManager as GridLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                productAdapter.apply {
                    // Paging starts only when the grid holds more than 10 items, so a first page
                    // of 8 never asks for more.
                    if(productAdapter.itemCount > 10){
                        progressSubject.onNext(true)
                        FilterManager.getNewPage()
                    }

                }
            }
        }
        // Added once per view; the RecyclerView is new after each onViewCreated, so listeners do
        // not pile up.
        productListFragmentRV.addOnScrollListener(endlessScrollListener)


        category?.also {
            AppLog.error(it.value)
        }
        searchedTerms?.let {
            AppLog.error(it)
        }
    }

    /**
     * Created with the fragment and kept across view rebuilds. The click path drops "_com" from
     * the product code, so "AB12_com" in category "Shoes" under "Women" gives "/Women/Shoes/AB12";
     * without both categories it is "/AB12".
     */
    internal val productAdapter: ProductAdapter = ProductAdapter { product ->
        val path = if (parentCategory != null && category != null) {
            "/${parentCategory!!.name}/${category!!.name}/${product.code.replace("_com", "")}"
        } else {
            "/${product.code.replace("_com", "")}"
        }
        // fragmentManager is dereferenced with !!, so clicks are only expected while the fragment
        // is attached.
        NavigationManager.goToProductDetail(fragmentManager!!, product, path)
    }

    /**
     * Reached from onViewCreated, and from loadSelectedRelativeCategory after it has cleared the
     * adapter.
     */
    override fun loadApiData() {
        super.loadApiData()
        getProducts()
    }

    /**
     * Held so getProducts and onDestroyView can end the first-page request.
     */
    private var productsDisposable: Disposable? = null

    private fun getProducts() {
        // A category loads the category details from page 1. Without a category, a search runs
        // only when no cross-selling code is set, and searchedTerms must then be non-null. With a
        // cross-selling code nothing is requested here. A new load ends the one still in flight,
        // whose rows would be appended to the same list.
        productsDisposable?.dispose()
        category?.also{
            productsDisposable = CatalogManager
                .getDetailsCategory(parentCategory, it, 1, ArrayList(), ArrayList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response ->
                        searchCount = response.pagination.totalNumberOfResults
                        // Stored for initFilters, which passes it to FilterManager.
                        totalPages = response.pagination.numberOfPages
                        headerFilterProductsSizeText?.text = ""+searchCount

                        // A total of 0 swaps the grid for the empty message; views are
                        // null-checked because the answer can arrive after the view is gone.
                        if (searchCount != 0) {
                            noProductTV?.visibility = View.GONE
                            productListFragmentRV?.visibility = View.VISIBLE
                        } else {
                            noProductTV?.visibility = View.VISIBLE
                            productListFragmentRV?.visibility = View.GONE
                        }

                        // Rows are appended, not replaced; callers clear the adapter beforehand
                        // when a fresh list is wanted.
                        response.products.forEach {
                            productAdapter.add(ProductDTO(this.context!!, it))
                        }

                        Log.d("TAO-Title", "category name: ${category?.name}")
                        // Without a category name, take the matching value from the category facets
                        if (category?.name.isNullOrEmpty()) {
                            Log.d("TAO-Title", "ok 1")
                            if (response.facets.filter { it.isCategory }.isNotEmpty()) {
                                Log.d("TAO-Title", "ok 2")
                                // Each category facet is searched for the value matching the
                                // current category's value, and the first match becomes the
                                // category and retitles the screen.
                                response.facets.filter { it.isCategory }.forEach { categoryFacet ->
                                    categoryFacet.possibleValues.firstOrNull { it.value == category?.value }?.also {
                                        category = it
                                        initTitle()
                                    }
                                }
                            }
                        }

                        // Must be set before initFilters below, which reads facets with !! to find
                        // the color and size facets.
                        facets = response.facets

                        progressSubject.onNext(false)

                        initTitle()

                        // The header shows the parent catalog name and opens a dialog listing the
                        // response's relative categories.
                        if (!response.relativeCategories.isNullOrEmpty()) {
                            tvHeaderRelativeCategories.visibility = View.VISIBLE
                            tvHeaderRelativeCategories.text = parentCategory?.name
                            tvHeaderRelativeCategories.setOnClickListener {
                                RelativeCategoriesFragment.newInstance(response.relativeCategories)
                                    .show(childFragmentManager, "javaClass")
                            }
                        } else {
                            tvHeaderRelativeCategories.visibility = View.GONE
                        }

                        // Called after every successful first-page load, so FilterManager is
                        // reinitialised with the newest facets and counts.
                        initFilters()
                    },
                    {
                        // On failure only the progress indicator is hidden; the list and header
                        // keep their previous state.
                        it.printStackTrace()
                        AppLog.error(it.localizedMessage)
                        progressSubject.onNext(false)
                    }
                )
        } ?: run {

            // Cross-selling lists send no request here, so they stay empty unless other code adds
            // rows.
            if (crossSellingProductCode == null) {
                productsDisposable = SearchManager
                    .getSearchProducts(searchedTerms!!)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { response ->
                            searchCount = response.pagination.totalNumberOfResults
                            totalPages = response.pagination.numberOfPages
                            headerFilterProductsSizeText?.text = ""+searchCount

                            if (searchCount != 0) {
                                noProductTV?.visibility = View.GONE
                                productListFragmentRV?.visibility = View.VISIBLE
                            } else {
                                noProductTV?.visibility = View.VISIBLE
                                productListFragmentRV?.visibility = View.GONE
                            }

                            response.products.forEach {
                                productAdapter.add(ProductDTO(this.context!!, it))
                            }

                            // Unlike the category branch, the title is not refreshed here, since
                            // search titles come from searchedTerms.
                            facets = response.facets

                            progressSubject.onNext(false)

                            initFilters()
                        },
                        {
                            it.printStackTrace()
                            AppLog.error(it.localizedMessage)
                            progressSubject.onNext(false)
                        }
                    )
            }
        }
    }

    /**
     * Facets from the last response, searched by code in initFilters.
     */
    var facets: ArrayList<FacetModel>? = ArrayList()


    /**
     * Facet codes for category lists.
     */
    private val FACET_ID_COLORS = "color"
    private val FACET_ID_SIZES = "size"
    /**
     * Facet codes for search lists; initFilters picks this pair when searchedTerms is set.
     */
    private val FACET_ID_COLORS_SEARCH = "coloris_base_com"
    private val FACET_ID_SIZES_SEARCH= "codesize_com"

    /**
     * Receives a full filtered list from FilterManager and replaces the grid with it, unlike
     * loadNewPage, which appends.
     */
    private fun filter(list: java.util.ArrayList<ProductModel>) {
        context?.also{ ctx ->
            if(category?.name.isNullOrEmpty()) {
                // Same name recovery as in getProducts: an empty category name is replaced by
                // FilterManager's category, which also updates the title.
                FilterManager.getCategory()?.also {
                    category = it
                    initTitle()
                }
            }
            // Cleared before adding so the filtered list replaces the old rows.
            productAdapter.clear()

            Log.d("TapeALOeil-Filter", "item count: ${list.size}")

            list.forEach {
                productAdapter.add(ProductDTO(ctx, it))
            }

            // Scrolling to the top and resetting the listener make paging restart from the new
            // list's first page.
            productListFragmentRV.apply {
                this.layoutManager?.apply {
                    this.scrollToPosition(0)
                    endlessScrollListener.resetState()
                }
            }

            // The header total comes from FilterManager after filtering, not from the list size,
            // which may hold only one page.
            searchCount = FilterManager.getTotalResults()
            Log.d("TapeALOeil-Filter", "total: $searchCount")

            headerFilterProductsSizeText?.text = ""+searchCount
            // A total of 0 hides the grid and shows the empty message, the same rule as in
            // getProducts.
            noProductTV?.visibility = if (searchCount != 0) View.GONE else View.VISIBLE
            productListFragmentRV?.visibility = if (searchCount != 0) View.VISIBLE else View.GONE

            progressSubject.onNext(false)

        }
    }

    /**
     * Appends a further page without touching the header count or the scroll position.
     */
    private fun loadNewPage(list: java.util.ArrayList<ProductModel>) {
        context?.also { ctx ->

            list.forEach {
                productAdapter.add(ProductDTO(ctx, it))
            }



            progressSubject.onNext(false)
        }
    }

    /**
     * Events are received only between onStart and onStop, so a context change while stopped is
     * not handled.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Holds the FilterManager subscriptions; it outlives view rebuilds and is disposed only in
     * onDestroy.
     */
    private var disposable: CompositeDisposable? = CompositeDisposable()

    override fun onDestroyView() {
        // The first page's answer fills this view; onViewCreated asks for it again.
        productsDisposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Ends the filter and page subscriptions for good once the fragment itself goes away.
     */
    override fun onDestroy() {
        disposable?.dispose()
        super.onDestroy()
    }

    override fun showProgress() {
        super.showProgress()
        headerFilterProgress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        super.hideProgress()
        headerFilterProgress.visibility = View.GONE
    }

    /**
     * Search lists use the search facet codes and the search term; all other lists use the
     * category facet codes with parent and category. A missing facet passes null, and a null
     * searchCount passes 0.
     */
    fun initFilters(){

        Log.d("TapeALOeil-Method", "initFilters")

        // initFromSearch is chosen whenever searchedTerms is non-null, even when a category is
        // also set.
        searchedTerms?.also { term ->
            FilterManager.initFromSearch(
                ctx = this.context!!,
                searchTerm = term,
                facetColor = facets!!.firstOrNull { it.code == this.FACET_ID_COLORS_SEARCH },
                facetSize = facets!!.firstOrNull { it.code == this.FACET_ID_SIZES_SEARCH },
                productCount = searchCount ?: 0,
                numbersPage = totalPages)
        } ?: run {
            FilterManager.init(
                ctx = this.context!!,
                parent = parentCategory,
                category = category,
                facetColor = facets!!.firstOrNull { it.code == this.FACET_ID_COLORS },
                facetSize = facets!!.firstOrNull { it.code == this.FACET_ID_SIZES },
                productCount = searchCount ?: 0,
                numbersPage = totalPages)
        }

        // Cleared first because initFilters runs after every load; without it each call would add
        // another subscription and rows would be added more than once.
        disposable?.clear()
        disposable?.add(FilterManager.filterChangeSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(::filter))

        disposable?.add(FilterManager.loadNewPageSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(::loadNewPage))

        // The filter sheet is shown on the activity's fragment manager, not the child manager used
        // for the relative-categories dialog.
        tvHeaderFilterBy.setOnClickListener {
            FiltersFragment.newInstance().show(activity!!.supportFragmentManager, "javaClass")
        }
    }

    /**
     * Fetches the main categories, stores them in MainActivity.categories, and looks for the
     * selected value in each parent's possible values. A parent with a match becomes
     * parentCategory, its match becomes category, and the list reloads from page 1.
     */
    fun loadSelectedRelativeCategory(selectedRelCat: RelativeCategoryModel) {
        CatalogManager
            .getMainCategories()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    MainActivity.categories = response.categories
                    // The search covers every parent and does not stop at the first match.
                    MainActivity.categories?.forEach { parentCat ->
                        NavigationManager.findFacetWithCode(selectedRelCat.value, parentCat.possibleValues)?.also { cat ->

                            parentCategory = parentCat
                            category = cat

                            productAdapter.clear()
                            loadApiData()
                        }
                    }
                },
                {
                    AppLog.error(it.localizedMessage)
                }
            )
    }

    /**
     * Runs on the main thread because it touches the adapter and header views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTaoContextChanged(event: TaoContextChangedEvent){
        // The rows are cleared without a new request here.
        productAdapter.clear()
        // Blanking the names makes the next load or filter result fetch a fresh category name from
        // the facets or FilterManager, through the empty-name checks in getProducts and filter.
        category?.name = ("")
        FilterManager.getCategory()?.name = ("")
        FilterManager.update()
        tvHeaderProducts.setText(R.string.products_string)
        tvHeaderFilterBy.setText(R.string.filter_by_string)
    }
    /**
     * Three factories, one per list source; each writes only its own argument keys, which
     * onViewCreated reads back.
     */
    companion object {
        /**
         * No search count is written, so searchCount reads as 0 until the category response sets
         * it.
         */
        fun newInstance(categoryParent: CategoryModel?, category: FacetValueModel?): ProductListFragment {
            val fragment = ProductListFragment()
            val arguments = Bundle()
            arguments.putParcelable(Constants.EXTRA.CATALOG, Parcels.wrap(categoryParent))
            arguments.putParcelable(Constants.EXTRA.CATEGORY, Parcels.wrap(category))
            fragment.arguments = arguments
            return fragment
        }


        /**
         * A resultsCount of -1 makes the header show "-" instead of a number.
         */
        fun newInstance(searchedTerms: String, resultsCount: Int): ProductListFragment {
            val fragment = ProductListFragment()
            val arguments = Bundle()
            arguments.putString(Constants.EXTRA.SEARCHED_TERMS, searchedTerms)
            arguments.putInt(Constants.EXTRA.SEARCHED_RESULTS_COUNT, resultsCount)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Only the code and name are stored; getProducts sends no request for this kind of list.
         */
        fun newInstance(crossSellingProductCode: String, crossSellingProductName: String): ProductListFragment {
            val fragment = ProductListFragment()
            val arguments = Bundle()
            arguments.putString(Constants.EXTRA.CROSS_SELLING_CODE, crossSellingProductCode)
            arguments.putString(Constants.EXTRA.CROSS_SELLING_NAME, crossSellingProductName)
            fragment.arguments = arguments
            return fragment
        }
    }
}
