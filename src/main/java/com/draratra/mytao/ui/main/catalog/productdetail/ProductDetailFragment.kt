/*
 * Shows a product page in a web view, built from either a product model or a search suggestion
 * passed in the fragment arguments. Each newInstance factory stores its object, wrapped with
 * Parceler, together with a tracking screen name. onViewCreated unwraps that object into the
 * product or suggestion field, then reports the screen, sets the toolbar title and loads the page,
 * in that order. Both the title and the URL prefer the product and fall back to the suggestion.
 */
package com.draratra.mytao.ui.main.catalog.productdetail

import android.os.Bundle
import android.view.View

import com.draratra.mytao.data.api.catalog.dto.ProductDTO
import com.draratra.mytao.data.api.catalog.model.ProductModel
import com.draratra.mytao.data.api.search.model.SearchSuggestionModel
import com.draratra.mytao.data.prefs.AppPrefs
import com.draratra.mytao.ui.webview.WebViewFragment
import com.draratra.mytao.utils.Constants
import com.draratra.mytao.utils.analytics.AnalyticsManager

import org.parceler.Parcels

class ProductDetailFragment : WebViewFragment() {
    companion object {
        fun newInstance(
            productModel: ProductModel?,
            trackingScreenName: String
        ): ProductDetailFragment {
            val fragment = ProductDetailFragment()
            val args = Bundle()
            // TRACKING is always set here because tagAnalytics reads it with !! and would throw without
            // it.
            args.putString(Constants.EXTRA.TRACKING, trackingScreenName)
            // The key is stored even when productModel is null, so onViewCreated's containsKey
            // check still takes the product branch.
            args.putParcelable(Constants.EXTRA.PRODUCT, Parcels.wrap(productModel))
            fragment.arguments = args
            return fragment
        }

        fun newInstance(
            suggestion: SearchSuggestionModel?,
            trackingScreenName: String
        ): ProductDetailFragment {
            val fragment = ProductDetailFragment()
            val args = Bundle()
            args.putString(Constants.EXTRA.TRACKING, trackingScreenName)
            args.putParcelable(Constants.EXTRA.SEARCH_SUGGESTION, Parcels.wrap(suggestion))
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * No custom CSS file is supplied for this screen.
     */
    override fun getCustomCSSFile(): String? {
        return null
    }

    var product: ProductDTO? = null
    var suggestion: SearchSuggestionModel? = null

    /**
     * The product title is used, as an empty string when it is null. The suggestion's nameCom is
     * used only when there is no product. If that is null too, no title is set, and the toolbar
     * buttons are configured either way.
     */
    override fun initTitle() {
        redToolbar()

        product?.let {
            setTitle(it.title.orEmpty())
        } ?: run {
            suggestion?.nameCom?.let {
                setTitle(it)
            }
        }

        configToolbarButtons()
    }

    override fun tagAnalytics() {
        /** Analytics */
        AnalyticsManager.trackScreen(arguments!!.getString(Constants.EXTRA.TRACKING)!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fields must be filled before tagAnalytics, initTitle and loadApiData below, since all of
        // them read product or suggestion.
        if (arguments!!.containsKey(Constants.EXTRA.PRODUCT)) {
            // The context must be attached at this point, because context!! throws otherwise.
            product = ProductDTO(
                context!!, Parcels.unwrap<ProductModel>(
                    arguments!!.getParcelable(Constants.EXTRA.PRODUCT)
                )
            )
        }
        if (arguments!!.containsKey(Constants.EXTRA.SEARCH_SUGGESTION)) {
            suggestion = Parcels.unwrap(arguments!!.getParcelable(Constants.EXTRA.SEARCH_SUGGESTION))
        }

        /** Analytics */
        tagAnalytics()

        /** Title */
        initTitle()

        /** Webview */
        loadApiData()
    }

    /**
     * A product's url is loaded as it is. A suggestion's address is the current language's
     * domainName with seoUrlCom appended, so the suggestion holds only the path part.
     */
    override fun loadApiData() {
        super.loadApiData()
        product?.let {
            loadWebView(it.url)
        } ?: run {
            suggestion?.let {
                loadWebView(AppPrefs.currentLang?.domainName + it.seoUrlCom)
            }
        }
    }
}
