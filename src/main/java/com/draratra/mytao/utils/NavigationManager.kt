/*
 * Navigation helper that turns every screen change into one of three actions: starting an activity
 * from a Context with FLAG_ACTIVITY_NEW_TASK, adding a newly built fragment to
 * R.id.mainActivityContainer through FragmentHelper.addFragment, or showing a dialog fragment on
 * an activity's supportFragmentManager. The object keeps no state of its own. The category-by-code
 * path writes MainActivity.categories and reads MainActivity.context with !!, so MainActivity must
 * have set its context before that call. findFacetWithCode is the lookup that lets a bare code be
 * resolved anywhere in the nested category and facet tree.
 */
package com.draratra.mytao.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.draratra.mytao.R
import com.draratra.mytao.data.api.catalog.CatalogManager
import com.draratra.mytao.data.api.catalog.dto.CategoryDTO
import com.draratra.mytao.data.api.catalog.dto.FacetValueDTO
import com.draratra.mytao.data.api.catalog.dto.ProductDTO
import com.draratra.mytao.data.api.catalog.model.CategoryModel
import com.draratra.mytao.data.api.catalog.model.FacetValueModel
import com.draratra.mytao.data.api.search.model.SearchSuggestionModel
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoModel
import com.draratra.mytao.ui.country.SelectCountryFragment
import com.draratra.mytao.ui.country.SelectLanguageFragment
import com.draratra.mytao.ui.ftu.FTUActivity
import com.draratra.mytao.ui.main.MainActivity
import com.draratra.mytao.ui.main.account.AccountCreateFragment
import com.draratra.mytao.ui.main.account.AccountDetailFragment
import com.draratra.mytao.ui.main.account.AccountFragment
import com.draratra.mytao.ui.main.account.AccountWebviewFragment
import com.draratra.mytao.ui.main.account.CardGiftDetailFragment
import com.draratra.mytao.ui.main.catalog.CatalogFragment
import com.draratra.mytao.ui.main.catalog.category.CategoryFragment
import com.draratra.mytao.ui.main.catalog.category.SearchFragment
import com.draratra.mytao.ui.main.catalog.productdetail.ProductDetailFragment
import com.draratra.mytao.ui.main.catalog.products.ProductListFragment
import com.draratra.mytao.ui.main.fidelity.CardBarcodeFragment
import com.draratra.mytao.ui.main.fidelity.CardDetailFragment
import com.draratra.mytao.ui.main.fidelity.CardNoCardFragment
import com.draratra.mytao.ui.main.fidelity.CardScanFragment
import com.draratra.mytao.ui.main.fidelity.CardScanGuideFragment
import com.draratra.mytao.ui.main.home.HomeWebViewFragment
import com.draratra.mytao.ui.main.lookbooks.LookBooksFragment
import com.draratra.mytao.ui.main.originalkids.OriginalKidsFragment
import com.draratra.mytao.ui.main.scan.ScanProductFragment
import com.draratra.mytao.ui.main.scan.ScanProductTutoFragment
import com.draratra.mytao.ui.main.settings.CountriesLanguagesFragment
import com.draratra.mytao.ui.main.settings.CustomerSupportFragment
import com.draratra.mytao.ui.main.settings.LegalFragment
import com.draratra.mytao.ui.main.settings.NotificationsFragment
import com.draratra.mytao.ui.main.settings.SettingsFragment
import com.draratra.mytao.ui.main.settings.UpdateFragment
import com.draratra.mytao.ui.main.socialwall.SocialWallFragment
import com.draratra.mytao.ui.main.socialwall.SocialWallPhotoDetailFragment
import com.draratra.mytao.ui.main.socialwall.SocialWallPhotoUploadFragment
import com.draratra.mytao.ui.main.stores.StoreDetailFragment
import com.draratra.mytao.ui.main.stores.StoresFragment
import com.draratra.mytao.ui.newlife.NewLifeActivity
import com.draratra.mytao.ui.notificationcenter.NotificationCenterFragment
import com.draratra.mytao.ui.splash.SplashActivity
import com.draratra.mytao.ui.webview.GenericWebViewFragment
import com.draratra.mytao.utils.fragment.FragmentHelper
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Declared as a Kotlin object, so there is a single instance and callers use
 * NavigationManager.goToX directly without creating or injecting anything.
 */
object NavigationManager {

//    activities

    fun goToMainActivity(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this run with a non-Activity Context such as the application
        // context; Android throws when such a context starts an activity without this flag.
        context.startActivity(MainActivity.newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun goToFtu(context: Context) {
        context.startActivity(FTUActivity.newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun goToHome(fragmentManager: FragmentManager) {
        // Top-level destinations such as home, catalog, stores, social wall and settings pass
        // true, true as the two flags, while drill-down screens below pass false, true;
        // FragmentHelper decides what each flag does.
        FragmentHelper.addFragment(fragmentManager, HomeWebViewFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToCatalog(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CatalogFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToCategory(fragmentManager: FragmentManager, categoryCode : String){
        // Categories are fetched again on every call, and results are observed on the main thread
        // because the callback performs fragment transactions, which must run on the UI thread.
        CatalogManager.getMainCategories().observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { categoriesResponse ->
                    MainActivity.categories = categoriesResponse.categories
                    // The loop does not stop at a match: each top-level category whose own code
                    // matches, or whose facet tree contains the code, triggers its own navigation.
                    MainActivity.categories?.forEach {
                        if(it.code.equals(categoryCode, true)) {
                            // Matching ignores case, so a categoryCode of "women" would match a
                            // top-level code "WOMEN" and open CategoryFragment for that whole
                            // category.
                            goToCategory(fragmentManager, CategoryDTO(MainActivity.context!!, it))
                        } else {
                            // For categories whose code differs, the code is searched through the
                            // category's possibleValues, which are dereferenced with !! and so are
                            // expected to be non-null here.
                            val categoryItem = findFacetWithCode(categoryCode, it.possibleValues!!)
                            if (categoryItem != null) {
                                // A found facet with children opens another category level and
                                // takes the top-level category as its parent; a leaf facet opens
                                // the product list directly, with a null parent.
                                val hasSubCategories = !categoryItem?.possibleValues.isNullOrEmpty()
                                if (hasSubCategories) {
                                    goToCategory(fragmentManager, it, FacetValueDTO(MainActivity.context!!, categoryItem!!))
                                } else {
                                    goToProductList(fragmentManager, null, FacetValueDTO(MainActivity.context!!, categoryItem!!))
                                }
                            }
                        }
                    }
                },
                { error ->
                    AppLog.error(error.localizedMessage)
                })
    }

    /**
     * A null DTO is passed through as a null model, so CategoryFragment receives null rather than
     * the call failing here.
     */
    fun goToCategory(fragmentManager: FragmentManager, categoryItem : CategoryDTO?){
        FragmentHelper.addFragment(fragmentManager, CategoryFragment.newInstance(categoryItem?.model), R.id.mainActivityContainer, false, true)
    }

    fun goToCategory(fragmentManager: FragmentManager, categoryParent : CategoryModel? ,facetValueItem : FacetValueDTO?){
        FragmentHelper.addFragment(fragmentManager, CategoryFragment.newInstance(categoryParent, facetValueItem?.model), R.id.mainActivityContainer, false, true)
    }

    /**
     * categoryParent may be null, as in the leaf branch of goToCategory by code.
     */
    fun goToProductList(fragmentManager: FragmentManager, categoryParent : CategoryModel? ,categoryItem : FacetValueDTO?){
        FragmentHelper.addFragment(fragmentManager, ProductListFragment.newInstance(categoryParent, categoryItem?.model),
            R.id.mainActivityContainer, false, true)
    }

    fun goToSearchedProductsList(fragmentManager: FragmentManager, searchedTerms : String, resultsCount : Int) {
        // Chooses the ProductListFragment.newInstance overload that takes (String, Int) for search
        // results; the cross-selling method below uses the (String, String) overload, so argument
        // types alone choose the list mode.
        FragmentHelper.addFragment(fragmentManager, ProductListFragment.newInstance(searchedTerms, resultsCount), R.id.mainActivityContainer, false, true)
    }

    fun goToCrossSellingProductsList(fragmentManager: FragmentManager, crossSellingProductCode : String, crossSellingProductName : String) {
        FragmentHelper.addFragment(fragmentManager, ProductListFragment.newInstance(crossSellingProductCode, crossSellingProductName), R.id.mainActivityContainer, false, true)
    }

    fun goToProductDetail(fragmentManager: FragmentManager, productDTO : ProductDTO?, trackingScreenName: String){
        FragmentHelper.addFragment(fragmentManager, ProductDetailFragment.newInstance(productDTO?.model, trackingScreenName), R.id.mainActivityContainer, false, true)
    }

    fun goToProductDetail(fragmentManager: FragmentManager, suggestion: SearchSuggestionModel?, trackingScreenName: String) {
        // Same destination as the ProductDTO overload, built from a search suggestion instead of a
        // full product model.
        FragmentHelper.addFragment(fragmentManager, ProductDetailFragment.newInstance(suggestion, trackingScreenName), R.id.mainActivityContainer, false, true)
    }

    fun goToStores(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, StoresFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToSocialWall(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, SocialWallFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToLookBooks(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, LookBooksFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToOriginalKids(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, OriginalKidsFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToNewLife(context: Context){
        context.startActivity(NewLifeActivity.newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun goToNewLife(context: Context, path: String){
        // The path string is handed to NewLifeActivity's intent factory; the overload without a
        // path uses the factory's default intent.
        context.startActivity(NewLifeActivity.newIntent(context, path).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun goToHolyOwly(context: Context){
        // Builds exactly the same intent as goToNewLife(context), so both entry points open the
        // same activity in the same state.
        context.startActivity(NewLifeActivity.newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun goToSocialWallPhotoDetail(fragmentManager: FragmentManager, photoModel: SocialWallPhotoModel) {
        // The photo model goes into the fragment's factory, so the detail screen depends on the
        // caller's already loaded model rather than on a lookup.
        FragmentHelper.addFragment(fragmentManager, SocialWallPhotoDetailFragment.newInstance(photoModel), R.id.mainActivityContainer, false, true)
    }

    fun goToSocialWallPhotoUpload(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, SocialWallPhotoUploadFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToStoreDetail(fragmentManager: FragmentManager, storeName: String, storeUrl: String) {
        FragmentHelper.addFragment(fragmentManager, StoreDetailFragment.newInstance(storeName, storeUrl), R.id.mainActivityContainer, false, true)
    }

    fun goToSettings(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, SettingsFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    //settings

    fun goToSettingCountriesLanguages(fragmentManager: FragmentManager){
        FragmentHelper.addFragment(fragmentManager, CountriesLanguagesFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToSettingNotifications(fragmentManager: FragmentManager){
        FragmentHelper.addFragment(fragmentManager, NotificationsFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToSettingLegal(fragmentManager: FragmentManager){
        FragmentHelper.addFragment(fragmentManager, LegalFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToSettingUpdate(fragmentManager: FragmentManager){
        FragmentHelper.addFragment(fragmentManager, UpdateFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    //customer support

    fun goToSettingCustomerSupport(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CustomerSupportFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToCustomerSupportWebview(fragmentManager: FragmentManager, titleResId : Int, url: String, tracking: String?) {
        FragmentHelper.addFragment(fragmentManager, AccountWebviewFragment.newInstance(titleResId, url, tracking) , R.id.mainActivityContainer, false, true)
    }

    //account

    fun goToAccount(fragmentManager: FragmentManager, deeplinkCallback: Uri?) {
        // With no deep link the plain entry is used, with false marking it as not coming from the
        // cart; with a deep link the Uri overload carries the callback to the fragment.
        if (deeplinkCallback == null) {
            FragmentHelper.addFragment(fragmentManager, AccountFragment.newInstance(false) , R.id.mainActivityContainer, true, true)
        } else {
            FragmentHelper.addFragment(fragmentManager, AccountFragment.newInstance(deeplinkCallback) , R.id.mainActivityContainer, true, true)
        }
    }

    fun goToAccountFromCart(fragmentManager: FragmentManager) {
        // Same account screen, but with true signalling that the cart opened it.
        FragmentHelper.addFragment(fragmentManager, AccountFragment.newInstance(true) , R.id.mainActivityContainer, true, true)
    }

    fun goToAccountFromCartAndGoBackUrl(fragmentManager: FragmentManager, url: String) {
        // This newInstance overload takes a String url, so it is told apart from the Uri and
        // Boolean overloads only by argument type.
        FragmentHelper.addFragment(fragmentManager, AccountFragment.newInstance(url) , R.id.mainActivityContainer, true, true)
    }

    fun goToAccountCreate(fragmentManager: FragmentManager, fromCart: Boolean) {
        // fromCart is forwarded so account creation knows whether it started from the cart.
        FragmentHelper.addFragment(fragmentManager, AccountCreateFragment.newInstance(fromCart) , R.id.mainActivityContainer, false, true)
    }

    fun goToAccountDetail(fragmentManager: FragmentManager, deeplinkCallback: Uri?, fromWebCreation: Boolean, isGift: Boolean) {
        // Mirrors goToAccount: the Uri overload is used only when a deep link callback exists, and
        // fromWebCreation and isGift are passed in both branches.
        if (deeplinkCallback == null) {
            FragmentHelper.addFragment(fragmentManager, AccountDetailFragment.newInstance(fromWebCreation, isGift) , R.id.mainActivityContainer, true, true)
        } else {
            FragmentHelper.addFragment(fragmentManager, AccountDetailFragment.newInstance(deeplinkCallback, fromWebCreation, isGift) , R.id.mainActivityContainer, true, true)
        }
    }

    fun goToAccountWebview(fragmentManager: FragmentManager, titleResId : Int, url: String, tracking: String?) {
        FragmentHelper.addFragment(fragmentManager, AccountWebviewFragment.newInstance(titleResId, url, tracking) , R.id.mainActivityContainer, false, true)
    }

    fun goToAccountWebviewFromHome(fragmentManager: FragmentManager, titleResId : Int, url: String, tracking: String?) {
        // Two transactions in a row: home is added first with the top-level flags, then the
        // webview is added on top of it, so the webview appears over home.
        FragmentHelper.addFragment(fragmentManager, HomeWebViewFragment.newInstance(), R.id.mainActivityContainer, true, true)
        FragmentHelper.addFragment(fragmentManager, AccountWebviewFragment.newInstance(titleResId, url, tracking) , R.id.mainActivityContainer, false, true)
    }

    // cards

    fun goToCardNoCard(fragmentManager: FragmentManager) {
        // The Boolean tells CardNoCardFragment whether it was opened from the account screen; that
        // entry below also uses false instead of true as the first flag.
        FragmentHelper.addFragment(fragmentManager, CardNoCardFragment.newInstance(false) , R.id.mainActivityContainer, true, true)
    }

    fun goToCardNoCardFromAccount(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CardNoCardFragment.newInstance(true) , R.id.mainActivityContainer, false, true)
    }

    fun goToCardScanGuide(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CardScanGuideFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToCardDetail(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CardDetailFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToCardDetailFromAccount(fragmentManager: FragmentManager) {
        // popBackStackImmediate synchronously removes the current top back stack entry before the
        // detail is added, so the detail takes the place of the calling screen instead of stacking
        // on it; with an empty back stack nothing is popped.
        fragmentManager.popBackStackImmediate()
        FragmentHelper.addFragment(fragmentManager, CardDetailFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }


    fun goToCardBarcode(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, CardBarcodeFragment.newInstance(), R.id.mainActivityContainer, false, true)
    }

    fun goToCardScan(fragmentManager: FragmentManager, isGift: Boolean = false) {
        // isGift defaults to false, so plain card scans can omit it and gift card scans pass true.
        FragmentHelper.addFragment(fragmentManager, CardScanFragment.newInstance(isGift), R.id.mainActivityContainer, false, true)
    }

    fun goToGiftCardInfo(fragmentManager: FragmentManager, cardNumber: String) {
        // The card number is given straight to the gift card detail screen.
        FragmentHelper.addFragment(fragmentManager, CardGiftDetailFragment.newInstance(cardNumber), R.id.mainActivityContainer, false, true)
    }

    // scan

    fun goToScanTutorial(fragmentManager: FragmentManager) {
        FragmentHelper.addFragment(fragmentManager, ScanProductTutoFragment.newInstance(), R.id.mainActivityContainer, true, true)
    }

    fun goToScanProduct(fragmentManager: FragmentManager) {
        // This fragment is created with its constructor and gets no arguments, unlike the others,
        // which come from newInstance factories.
        FragmentHelper.addFragment(fragmentManager, ScanProductFragment(), R.id.mainActivityContainer, true, true)
    }

    //seach product

    fun goToSearchProduct(fragmentManager: FragmentManager, fromMenu: Boolean = true) {
        // fromMenu defaults to true and is forwarded to SearchFragment so it knows whether the
        // menu opened it.
        FragmentHelper.addFragment(fragmentManager, SearchFragment.newInstance(fromMenu) , R.id.mainActivityContainer, false, true)
    }

//    Notifiaction center

    fun goToNotificationCenter(fragmentManager: FragmentManager, fromMenu: Boolean = true){
        FragmentHelper.addFragment(fragmentManager, NotificationCenterFragment.newInstance() , R.id.mainActivityContainer, true, true)
    }

//    web view

    fun goToGenericWebViewFragment(fragmentManager: FragmentManager, title: String?, url: String?) {
        // Both title and url may be null; handling null is left to GenericWebViewFragment.
        FragmentHelper.addFragment(fragmentManager, GenericWebViewFragment.newInstance(title, url) , R.id.mainActivityContainer, false, true)
    }

    //    popups

    fun showDelestage() {
        // Both activities are told to show the overlay through static calls, so whichever one is
        // running can display it without this code knowing which is in front.
        MainActivity.showDelestage()
        SplashActivity.showDelestage()
    }

    fun hideDelestage() {
        MainActivity.hideDelestage()
        SplashActivity.hideDelestage()
    }

    fun showSelectCountry(activity: FragmentActivity) {
        // The dialog tag is the literal text "javaClass", not a class name, and the language
        // dialog uses the same tag.
        SelectCountryFragment.newInstance().show(activity.supportFragmentManager, "javaClass")
    }

    fun showSelectLanguage(activity: FragmentActivity) {
        SelectLanguageFragment.newInstance().show(activity.supportFragmentManager, "javaClass")
    }


    //Utilities

    // Depth-first search of the facet tree for a case-insensitive code match
    fun findFacetWithCode(code :String, facetList: List<FacetValueModel>) : FacetValueModel? {
        // Stays null when no facet at any depth matches, and an empty list returns null at once.
        var categoryItem : FacetValueModel? = null
        for (facetModel in facetList) {
            // A node's own code is checked before its children, and codes are compared ignoring
            // case.
            if (facetModel.code.equals(code,true)) {
                categoryItem = facetModel
                break
            } else if ( !facetModel.possibleValues.isNullOrEmpty()) {
                // Recursion goes one level deeper per nesting level, and an earlier sibling's
                // whole subtree is searched before later siblings; for example, with [A(children
                // [B]), C] and code "c", A fails, the search in [B] returns null, and then C
                // matches.
                categoryItem = findFacetWithCode(code, facetModel.possibleValues!!)
                // The loop stops at the first match found deeper in the tree; otherwise it goes on
                // to the next sibling.
                if (categoryItem != null) break
            }
        }
        // Only the first match in this depth-first order is returned, even if the same code
        // appears more than once in the tree.
        return categoryItem
    }

}
