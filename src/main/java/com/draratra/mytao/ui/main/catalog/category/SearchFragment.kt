/*
 * Shows a search field whose text, once at least three characters long, fetches suggestions and
 * lists them; tapping one opens a product or a category's product list, and the keyboard's search
 * action opens results for the typed text. onViewCreated attaches the adapter, sets up the toolbar
 * and analytics, and then calls init, which wires the clear button, the text watcher and the
 * editor action. The subscription for the latest request is kept in suggestionsDisposable, so a
 * newer query or onDestroyView cancels it. progressSubject is pushed true when a request starts
 * and false when it succeeds or fails.
 */
package com.draratra.mytao.ui.main.catalog.category

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.search.SearchManager
import com.draratra.mytao.data.api.search.model.SearchSuggestionsGroupModel
import com.draratra.mytao.ui.main.MainActivityBaseFragment
import com.draratra.mytao.utils.AppLog
import com.draratra.mytao.utils.AppUtils
import com.draratra.mytao.utils.NavigationManager
import com.draratra.mytao.utils.analytics.AnalyticsManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class SearchFragment : MainActivityBaseFragment() {

    companion object {

        /**
         * fromMenu defaults to true, and onViewCreated passes its negation to
         * refreshToolbarButton.
         */
        fun newInstance(fromMenu: Boolean = true): SearchFragment {
            val fragment = SearchFragment()
            fragment.fromMenu = fromMenu
            return fragment
        }
    }

    var fromMenu = true
    /**
     * Hides the keyboard and then picks a destination: a suggestion with both secondId and nameCom
     * opens as a product; failing that, one with a title opens as a category; any other suggestion
     * navigates nowhere. requestScannerFocus runs in every case.
     */
    internal val searchAdapter = SearchAdapter { suggestion ->
        AppUtils.hideKeyboard(context!!, requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).windowToken)
        if (suggestion.secondId != null && suggestion.nameCom != null) {
            // Every "_com" is removed and a slash is prefixed, so a secondId of "abc_com" gives
            // "/abc".
            val productPath = "/" + suggestion.secondId?.replace("_com","")
            NavigationManager.goToProductDetail(fragmentManager!!, suggestion, productPath)
        } else if (suggestion.title != null) {

            // The category facet carries the suggestion's title as name, categoryCode as value and
            // nbResults as count.
            val category = FacetValueModel()
            category.name = suggestion.title
            category.value = suggestion.categoryCode
            category.count = suggestion.nbResults
            NavigationManager.goToProductList(fragmentManager!!, null,FacetValueDTO(context!!, category))

        }
        requestScannerFocus()
    }

    override fun initTitle() {
        redToolbar()
        hideSearchButton()
        setTitle(R.string.search_for_string)
        configToolbarButtons()
    }

    override fun getLayout(): Int = R.layout.search_product_fragment

    override fun tagAnalytics() {
        AnalyticsManager.trackScreen(getString(R.string.screen_search))
    }


    /**
     * Holds the subscription to the newest suggestion request; it stays null until the first query
     * of three or more characters is sent.
     */
    private var suggestionsDisposable: Disposable? = null

    override fun onDestroyView() {
        // Disposing here keeps a late answer from changing the list or the progress state after
        // the view is gone.
        suggestionsDisposable?.dispose()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvSearchProduct = requireView().findViewById<RecyclerView>(R.id.rvSearchProduct)
        rvSearchProduct.adapter = searchAdapter
        initTitle()
        closeDrawer()
        tagAnalytics()
        // init calls requireView throughout, so it can only run once the view has been created.
        init()
        refreshToolbarButton(!fromMenu)
    }

    fun init() {
        requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).requestFocus()
        AppUtils.showKeyboard(context!!)

        // Emptying the field also fires afterTextChanged, but with length 0 that sends no request.
        requireView().findViewById<AppCompatImageButton>(R.id.ibSearchProductClear).setOnClickListener {
            AppUtils.hideKeyboard(context!!, requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).windowToken)
            requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).setText("")
        }

        requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Only text of three or more characters is queried: "ab" sends nothing, while
                // "abc" sends a request for "abc".
                if (requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).text != null && requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).text!!.length >= 3) {
                    progressSubject.onNext(true)
                    // Each answer replaces the whole list, so an older one still in flight is dropped.
                    suggestionsDisposable?.dispose()
                        suggestionsDisposable = SearchManager.getSearchSuggestions(requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).text.toString())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    // Results arrive on the main thread through observeOn, and
                                    // each answer clears the list before rebuilding it.
                                    searchAdapter.clear()

                                    var productsGroup: SearchSuggestionsGroupModel? = null
                                    var categoriesGroup: SearchSuggestionsGroupModel? = null
                                    var keyWordsGroup: SearchSuggestionsGroupModel? = null

                                    // Index names are compared in lower case, so a difference in
                                    // letter case still matches. If two groups share a name, the
                                    // later one wins, and groups with any other name are ignored.
                                    for (group in it.suggestions) {
                                        if (group.indexName.toLowerCase() == "3products") {
                                            productsGroup = group
                                        } else if (group.indexName.toLowerCase() == "categories") {
                                            categoriesGroup = group
                                        } else if (group.indexName.toLowerCase() == "1keywords") {
                                            keyWordsGroup = group
                                        }
                                    }

                                    // Keywords are listed first, then categories, then products
                                    if (keyWordsGroup != null) {
                                        for (suggestion in keyWordsGroup.suggestions) {
                                            searchAdapter.add(suggestion)
                                        }
                                    }

                                    if (categoriesGroup != null) {
                                        for (suggestion in categoriesGroup.suggestions) {
                                            searchAdapter.add(suggestion)
                                        }
                                    }

                                    if (productsGroup != null) {
                                        for (suggestion in productsGroup.suggestions) {
                                            searchAdapter.add(suggestion)
                                        }
                                    }
                                    // Progress is switched off only after every group has been
                                    // added.
                                    progressSubject.onNext(false)
                                },
                                { error ->
                                    AppLog.error(error.localizedMessage)
                                    // On failure the list keeps whatever it showed before, and
                                    // progress is switched off.
                                    progressSubject.onNext(false)
                                }
                            )
                }
            }
        })

        // The search action hides the keyboard and opens the results list for the field's text,
        // whatever its length. It returns true to consume the action; any other action returns
        // false, so default handling still runs.
        requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct).windowToken, 0)
                NavigationManager.goToSearchedProductsList(fragmentManager!!, requireView().findViewById<AppCompatEditText>(R.id.etSearchProduct)?.text.toString(), -1)
                true
            } else {
                false
            }
        }
    }
}
