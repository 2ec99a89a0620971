/*
 * Holds the shared filter and paging state for one product listing, which is either a text search
 * or a category, and runs its requests. init or initFromSearch loads the color and size facet
 * values and the page counts. update then reloads page 1 with the selected colors and sizes, and
 * getNewPage fetches the following page. Responses arrive on the Android main thread and go out
 * through filterChangeSubject for a new result set or loadNewPageSubject for an added page.
 * callInProgressSubject reports when a request starts and ends. Only the latest request is held in
 * currentCall, and each new request or init disposes the one before it.
 */
package com.draratra.mytao.data.api.catalog

import android.content.Context
import android.util.Log

import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.catalog.model.DetailCategoryResponse
import com.draratra.mytao.data.api.catalog.model.FacetModel
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.catalog.model.ProductModel
import com.draratra.mytao.data.api.search.SearchManager
import com.draratra.mytao.utils.AppLog

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object FilterManager {
    private var totalResults = 0
    private var currentPage = 1
    /**
     * Starts at 0, so getNewPage makes no request until init or update has stored a page count.
     */
    private var totalPages = 0
    private var category: FacetValueModel? = null
    private var parentCategory: CategoryModel? = null
    /**
     * When non-null, requests go to SearchManager with this term, otherwise to CatalogManager with
     * parentCategory and category.
     */
    private var searchTerm: String? = null
    private var currentCall: Disposable? = null
    /**
     * allColors and allSizes hold every value the facet offers, while filteringColors and
     * filteringSizes hold the chosen subset whose models are sent with each request.
     */
    private var allColors = java.util.ArrayList<FacetValueDTO>()
    private var allSizes = java.util.ArrayList<FacetValueDTO>()
    private var filteringColors = java.util.ArrayList<FacetValueDTO>()
    private var filteringSizes = java.util.ArrayList<FacetValueDTO>()
    /**
     * While true, update does nothing; it is set only through setClearing, and clear and preInit
     * reset it to false.
     */
    private var clearing = false

    /**
     * filterChangeSubject replaces the whole list, loadNewPageSubject carries products to append,
     * and a failed request emits an empty list on the matching subject.
     */
    val filterChangeSubject = PublishSubject.create<java.util.ArrayList<ProductModel>>()
    val loadNewPageSubject = PublishSubject.create<java.util.ArrayList<ProductModel>>()
    val callInProgressSubject = PublishSubject.create<Boolean>()

    /**
     * Resets to page 1, discards both the offered and the selected facet values, and wraps each
     * possible value in a FacetValueDTO built with the given context.
     */
    private fun initFilter(context: Context, colorsFacet: FacetModel?, sizesFacet: FacetModel?, totalResults: Int, totalPages: Int) {
        this.totalResults = totalResults
        this.totalPages = totalPages
        currentPage = 1
        allColors.clear()
        allSizes.clear()
        filteringColors.clear()
        filteringSizes.clear()
        colorsFacet?.let {
            AppLog.error("colorsFacet ot null ${it.possibleValues.count()}")
            it.possibleValues.forEach { facetColor ->
                allColors.add(FacetValueDTO(context, facetColor))
            }
        }
        sizesFacet?.let {
            AppLog.error("sizesFacet not null ${it.possibleValues.count()}")
            it.possibleValues.forEach { facetSize ->
                allSizes.add(FacetValueDTO(context, facetSize))
            }
        }
        // Disposing here keeps a late response for the previous listing from reaching the
        // subjects.
        currentCall?.dispose()
    }

    /**
     * Clears category but leaves parentCategory unchanged, and a null searchTerm here sends later
     * requests down the category path.
     */
    fun initFromSearch(ctx: Context, searchTerm: String?, facetColor: FacetModel?, facetSize: FacetModel?, productCount: Int, numbersPage: Int) {
        category = null
        this.searchTerm = searchTerm
        initFilter(ctx, facetColor, facetSize, productCount, numbersPage)
    }

    /**
     * Clearing searchTerm makes update and getNewPage call CatalogManager.
     */
    fun init(ctx: Context, parent: CategoryModel?, category: FacetValueModel?, facetColor: FacetModel?, facetSize: FacetModel?, productCount: Int, numbersPage: Int) {
        this.parentCategory = parent
        this.category = category
        searchTerm = null
        initFilter(ctx, facetColor, facetSize, productCount, numbersPage)
    }

    fun update() {
        if (!clearing) {
            callInProgressSubject.onNext(true)
            currentPage = 1
            currentCall?.dispose()
            // Both backends get the same page and the models behind the selected colors and sizes;
            // getNewPage builds its request the same way.
            val searchProductsWithFilters: Observable<DetailCategoryResponse> = if (searchTerm != null) SearchManager.getSearchProductsWithFilters(searchTerm!!, currentPage, filteringColors.map { it.model }, filteringSizes.map { it.model })
            else CatalogManager.getDetailsCategory(parentCategory, category, currentPage, filteringColors.map { it.model }, filteringSizes.map { it.model })
            currentCall = searchProductsWithFilters.observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                totalResults = response.pagination.totalNumberOfResults
                totalPages = response.pagination.numberOfPages
                filterChangeSubject.onNext(response.products)
                currentCall = null
                // Resolve the current category from the category facet when it has no usable name
                if ((searchTerm == null && category?.name == null) || category?.name?.isEmpty() == true) {
                    val categoryFacet = response.facets.filter { it.isCategory }
                    if (categoryFacet.isNotEmpty()) {
                        val firstCategory = categoryFacet.first()
                        Log.d("StoreApp-Category", "category-facet: ${firstCategory.name}")
                        Log.d("StoreApp-Category", "category-facet: ${firstCategory.possibleValues.size}")
                        val newCategory = firstCategory.possibleValues.filter { it.value == category?.value }
                        val firstNewCategory = newCategory.firstOrNull()
                        if (firstNewCategory != null) {
                            Log.d("StoreApp-Category", "name: ${firstNewCategory.name}")
                            category = firstNewCategory
                        }
                    }
                }
                // Sent after the category lookup, so observers that react to the end of the call
                // already see the updated category.
                callInProgressSubject.onNext(false)
            }, { error ->
                error.printStackTrace()
                AppLog.error(error.localizedMessage)
                // An empty list tells observers to clear the listing, while totalResults and
                // totalPages keep their earlier values.
                filterChangeSubject.onNext(arrayListOf())
                currentCall = null
                callInProgressSubject.onNext(false)
            })
        }
    }

    /**
     * With currentPage 2 and totalPages 3, this moves to page 3 and fetches it. The next call
     * finds 3 < 3 false and emits an empty list without a request.
     */
    fun getNewPage() {
        AppLog.error("newPage ? $currentPage < $totalPages ? ${currentPage < totalPages}")
        if (currentPage < totalPages) {
            callInProgressSubject.onNext(true)
            currentPage++
            currentCall?.dispose()
            val searchProductsWithFilters: Observable<DetailCategoryResponse> =
                if (searchTerm != null) SearchManager.getSearchProductsWithFilters(searchTerm!!, currentPage, filteringColors.map { it.model }, filteringSizes.map { it.model })
                else CatalogManager.getDetailsCategory(parentCategory, category, currentPage, filteringColors.map { it.model }, filteringSizes.map { it.model })
            currentCall = searchProductsWithFilters.observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                if (response.products != null) loadNewPageSubject.onNext(response.products)
                else loadNewPageSubject.onNext(arrayListOf())
                currentCall = null
                callInProgressSubject.onNext(false)
            }, { error ->
                AppLog.error(error.localizedMessage)
                loadNewPageSubject.onNext(arrayListOf())
                currentCall = null
                callInProgressSubject.onNext(false)
            })
        } else loadNewPageSubject.onNext(arrayListOf())
    }

    /**
     * These accessors read or assign the fields directly, with no request and no check.
     */
    fun getTotalResults() = totalResults

    fun setTotalResults(totalResults: Int) {
        this.totalResults = totalResults
    }

    fun getCurrentPage() = currentPage

    fun setCurrentPage(currentPage: Int) {
        this.currentPage = currentPage
    }

    fun getTotalPages() = totalPages

    fun setTotalPages(totalPages: Int) {
        this.totalPages = totalPages
    }

    fun getParentCategory() = parentCategory

    fun setParentCategory(parentCategory: CategoryModel?) {
        this.parentCategory = parentCategory
    }

    fun getCategory() = category

    fun setCategory(category: FacetValueModel?) {
        this.category = category
    }

    fun getSearchTerm() = searchTerm

    fun setSearchTerm(searchTerm: String?) {
        this.searchTerm = searchTerm
    }

    fun getAllColors() = allColors

    /**
     * Replaces the list object, so a list obtained earlier from the getter no longer sees later
     * clears or adds; the same holds for the other list setters.
     */
    fun setAllColors(allColors: java.util.ArrayList<FacetValueDTO>) {
        this.allColors = allColors
    }

    fun getAllSizes() = allSizes

    fun setAllSizes(allSizes: java.util.ArrayList<FacetValueDTO>) {
        this.allSizes = allSizes
    }

    fun getFilteringColors() = filteringColors

    fun setFilteringColors(filteringColors: java.util.ArrayList<FacetValueDTO>) {
        this.filteringColors = filteringColors
    }

    fun getFilteringSizes() = filteringSizes

    fun setFilteringSizes(filteringSizes: java.util.ArrayList<FacetValueDTO>) {
        this.filteringSizes = filteringSizes
    }

    fun getCurrentCall() = currentCall

    fun setCurrentCall(currentCall: Disposable?) {
        this.currentCall = currentCall
    }

    fun getClearing() = clearing

    fun setClearing(clearing: Boolean) {
        this.clearing = clearing
    }

    /**
     * Resets the listing without starting a request; totalResults and parentCategory keep their
     * values.
     */
    fun preInit() {
        currentCall?.dispose()
        clearing = false
        currentPage = 1
        totalPages = 0
        allColors.clear()
        allSizes.clear()
        filteringColors.clear()
        filteringSizes.clear()
        category = null
        searchTerm = null
    }

    /**
     * Drops only the selected filters, keeps the offered facet values, and reloads page 1.
     * clearing is set to false before update is called so the reload is not skipped.
     */
    fun clear() {
        currentCall?.dispose()
        filteringColors.clear()
        filteringSizes.clear()
        clearing = false
        currentPage = 1
        update()
    }
}
