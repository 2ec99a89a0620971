/*
 * Robolectric tests of catalog browsing, product lists, filters and search in MainActivity, run
 * against the server behind StandIn. Shop helpers open the app, wait for screens, lists and
 * conditions, and tap rows by text. allProducts is the usual starting point: it walks from the
 * catalog to the all-products list and waits for its count, and codes reads product codes from the
 * adapter so rows off screen count too. pageTwoCalls counts second-page requests from a recorded
 * request index, and filterChip finds a chip in the filter sheet. The link-category tests put
 * categories straight onto MainActivity.Companion and clear them in finally blocks.
 */
package com.draratra.mytao.catalog;

import static com.draratra.mytao.catalog.Shop.rows;
import static com.draratra.mytao.catalog.Shop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.catalog.dto.ProductDTO;
import com.draratra.mytao.data.api.catalog.model.CategoryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.api.search.model.SearchSuggestionModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.catalog.CatalogFragment;
import com.draratra.mytao.ui.main.catalog.category.CategoryFragment;
import com.draratra.mytao.ui.main.catalog.category.SearchAdapter;
import com.draratra.mytao.ui.main.catalog.category.SearchFragment;
import com.draratra.mytao.ui.main.catalog.filter.ColorView;
import com.draratra.mytao.ui.main.catalog.filter.SizeView;
import com.draratra.mytao.ui.main.catalog.productdetail.ProductDetailFragment;
import com.draratra.mytao.ui.main.catalog.products.ProductAdapter;
import com.draratra.mytao.ui.main.catalog.products.ProductListFragment;
import com.draratra.mytao.ui.webview.GenericWebViewFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.draratra.mytao.utils.events.TaoContextChangedEvent;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import org.apmem.tools.layouts.FlowLayout;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * French labels of the top categories, in the order the catalog is expected to list them.
     */
    private static final List<String> TOP_FR = Arrays.asList("Femme", "Homme", "Enfant", "Tous les produits", "Lookbook");

    private static CatalogFragment catalog(MainActivity a) {
        NavigationManager.INSTANCE.goToCatalog(a.getSupportFragmentManager());
        return Shop.top(a, CatalogFragment.class);
    }

    /**
     * Waits until the row texts equal the expected list exactly, order included, then returns the
     * list for tapping.
     */
    private static RecyclerView catalogRows(CatalogFragment f, List<String> expected) {
        RecyclerView rv = Shop.list(f, R.id.catalogFragmentRV);
        Shop.until("rows " + expected, () -> rows(rv, R.id.categoryItemTextView).equals(expected));
        return rv;
    }

    /** "All products" (14 products, pages of 12) from the catalog, once its count is shown. */
    private static ProductListFragment allProducts(MainActivity a) {
        Shop.tapRow(catalogRows(catalog(a), TOP_FR), R.id.categoryItemTextView, "Tous les produits");
        ProductListFragment list = Shop.top(a, ProductListFragment.class);
        TextView count = list.requireView().findViewById(R.id.headerFilterProductsSizeText);
        // Waiting on the header count ensures the list answer has arrived before tests read the
        // adapter.
        Shop.until("count 14", () -> count.getText().toString().equals("14"));
        return list;
    }

    private static List<String> codes(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Reads the adapter's items rather than bound views, so rows not laid out are included.
        for (ProductDTO p : ((ProductAdapter) rv.getAdapter()).getItems()) out.add(p.getCode());
        return out;
    }

    private static long pageTwoCalls(int from) {
        List<String> r = StandIn.server().requests();
        // Looks only at requests made since index from and counts those for the tout category that
        // ask for page=2: if three requests were added and one of them asks for page 2, the result
        // is 1.
        return r.subList(from, r.size()).stream().filter(l -> l.contains("/categories/tout?") && l.contains("page=2")).count();
    }

    private static View filterChip(MainActivity a, int flowId, String value) {
        // Waits until the filter sheet, found by the tag javaClass, exists and has a view, then
        // takes the requested flow layout from it.
        FlowLayout flow = waitFor(() -> {
            Fragment sheet = a.getSupportFragmentManager().findFragmentByTag("javaClass");
            return sheet != null && sheet.getView() != null ? (FlowLayout) sheet.requireView().findViewById(flowId) : null;
        });
        for (int i = 0; i < flow.getChildCount(); i++) {
            View v = flow.getChildAt(i);
            // Matches on the value in the chip's model, not on its shown text; a child that is
            // neither a ColorView nor a SizeView throws a ClassCastException.
            String chip = v instanceof ColorView ? ((ColorView) v).getDto().getModel().getValue() : ((SizeView) v).getDto().getModel().getValue();
            // Returns the chip's toggle, the view that takes the click.
            if (chip.equals(value)) return v.findViewById(v instanceof ColorView ? R.id.colorViewToggle : R.id.sizeViewToggle);
        }
        // No chip with that value fails the test straight away instead of waiting.
        throw new AssertionError("no filter " + value);
    }

    /** The search screen, from the toolbar's search button. */
    private static SearchFragment searchScreen(MainActivity a) {
        a.findViewById(R.id.mainActivitySearch).performClick();
        return Shop.top(a, SearchFragment.class);
    }

    @Test
    public void catalogListsTheStandInsTopCategories() {
        catalogRows(catalog(Shop.open()), TOP_FR);
    }

    @Test
    public void categoryShowsItsSubCategoriesWithCounts() {
        MainActivity a = Shop.open();
        // The Enfant category is expected to show two sub-categories with product counts 2 and 3.
        Shop.tapRow(catalogRows(catalog(a), TOP_FR), R.id.categoryItemTextView, "Enfant");
        RecyclerView rv = Shop.list(Shop.top(a, CategoryFragment.class), R.id.categoryFragmentRV);
        Shop.until("sub-categories", () -> rows(rv, R.id.categoryItemTextView).equals(Arrays.asList("Bébé", "Fille")));
        assertEquals(Arrays.asList("2", "3"), rows(rv, R.id.categoryItemValueTextView));
    }

    @Test
    public void productListShowsCountAndFirstPageFiltersByColourAndLoadsPageTwoOnce() {
        MainActivity a = Shop.open();
        // Recorded before the list opens, so pageTwoCalls covers every request this test makes.
        int from = StandIn.server().requests().size();
        ProductListFragment list = allProducts(a);
        RecyclerView rv = Shop.list(list, R.id.productListFragmentRV);
        List<String> firstPage = new ArrayList<>();
        // %02d pads the index to two digits: i = 1 gives p1001_com and i = 12 gives p1012_com.
        for (int i = 1; i <= 12; i++) firstPage.add(String.format("p10%02d_com", i));
        assertEquals(firstPage, codes(rv).subList(0, 12));
        assertEquals("Robe fleurie en viscose", rows(rv, R.id.productItemTitle).get(0));

        // Scrolling to the last row asks for the next page; 14 is 12 from the first page plus the
        // 2 that remain.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Shop.until("page two", () -> rv.getAdapter().getItemCount() == 14);
        // Scrolling to the end again and settling must not ask for page 2 a second time, so
        // exactly one such request is expected.
        rv.scrollToPosition(13);
        Shop.settle();
        assertEquals(14, rv.getAdapter().getItemCount());
        assertEquals(1, pageTwoCalls(from));

        list.requireView().findViewById(R.id.tvHeaderFilterBy).performClick();
        // Filtering by red leaves three products, and the header count follows the filtered list.
        filterChip(a, R.id.filtersFragmentFlowColors, "rouge").performClick();
        Shop.until("red products", () -> codes(rv).equals(Arrays.asList("p1004_com", "p1009_com", "p1014_com")));
        assertEquals("3", ((TextView) list.requireView().findViewById(R.id.headerFilterProductsSizeText)).getText().toString());
    }

    @Test
    public void threeLettersShowGroupedSuggestionsAndTheSearchKeyListsMatches() {
        MainActivity a = Shop.open();
        SearchFragment search = searchScreen(a);
        RecyclerView rv = Shop.list(search, R.id.rvSearchProduct);
        TextView field = search.requireView().findViewById(R.id.etSearchProduct);
        // Two letters come first, then three; only the three-letter text is expected to query
        // suggestions.
        field.setText("ro");
        field.setText("rob");
        // keywords, then categories, then products
        Shop.until("7 suggestions", () -> rv.getAdapter().getItemCount() == 7);
        // The first three rows are the keyword followed by two categories.
        assertEquals(Arrays.asList("robe", "Robes", "Robes fille"), rows(rv, R.id.categoryItemTextView).subList(0, 3));
        // Takes the path as the second space-separated part of each request line and checks that
        // no suggestion request was made for the two-letter text.
        assertTrue(StandIn.server().requests().stream().noneMatch(l -> l.split(" ")[1].endsWith("/suggest/ro")));

        // The search key on the field opens a results list whose header count matches its four
        // products.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ProductListFragment results = Shop.top(a, ProductListFragment.class);
        RecyclerView found = Shop.list(results, R.id.productListFragmentRV);
        Shop.until("4 results", () -> found.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("p1001_com", "p1002_com", "p1011_com", "p1014_com"), codes(found));
        assertEquals("4", ((TextView) results.requireView().findViewById(R.id.headerFilterProductsSizeText)).getText().toString());
    }

    @Test
    public void aKeywordSuggestionListsTheProductsOfItsCategory() {
        MainActivity a = Shop.open();
        SearchFragment search = searchScreen(a);
        RecyclerView rv = Shop.list(search, R.id.rvSearchProduct);
        ((TextView) search.requireView().findViewById(R.id.etSearchProduct)).setText("imp");
        // Typing imp brings up the imprimé keyword suggestion; tapping it lists the two products
        // of its category.
        Shop.tapRow(rv, R.id.categoryItemTextView, "imprimé");
        RecyclerView found = Shop.list(Shop.top(a, ProductListFragment.class), R.id.productListFragmentRV);
        Shop.until("2 products", () -> found.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("p1003_com", "p1004_com"), codes(found));
    }

    @Test
    public void aProductOpensItsPage() {
        MainActivity a = Shop.open();
        RecyclerView rv = Shop.list(allProducts(a), R.id.productListFragmentRV);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0)).itemView.performClick();
        ProductDetailFragment page = Shop.top(a, ProductDetailFragment.class);
        // The product page loads the site domain followed by /p/ and the product code.
        assertEquals(Shop.DOMAIN + "/p/p1001_com", shadowOf((android.webkit.WebView) page.requireView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aReloadedListStillAddsTheNextPageOnce() {
        MainActivity a = Shop.open();
        ProductListFragment list = allProducts(a);
        RecyclerView rv = Shop.list(list, R.id.productListFragmentRV);
        // Loads page two first, then goes back to the top, so the reload starts from a list that
        // already holds both pages.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        Shop.until("page two", () -> rv.getAdapter().getItemCount() == 14);
        rv.scrollToPosition(0);
        Shop.settle();
        // a second load of the same list, as MainActivity.hideDelestage makes after an outage
        int from = StandIn.server().requests().size();
        list.loadApiData();
        // Waits until a new request has gone out and the count differs from 14, which shows the
        // list was reset by the reload.
        Shop.until("reload", () -> StandIn.server().requests().size() > from && rv.getAdapter().getItemCount() != 14);
        Shop.settle();
        int before = rv.getAdapter().getItemCount();
        rv.scrollToPosition(before - 1);
        Shop.until("next page", () -> rv.getAdapter().getItemCount() > before);
        Shop.settle();
        // Exactly the two products of page two must be added; before = 12 gives 14, while a page
        // added twice would give 16.
        assertEquals(before + 2, rv.getAdapter().getItemCount());
    }

    @Test
    public void filteringDownToNothingShowsNoProduct() {
        MainActivity a = Shop.open();
        ProductListFragment list = allProducts(a);
        list.requireView().findViewById(R.id.tvHeaderFilterBy).performClick();
        filterChip(a, R.id.filtersFragmentFlowColors, "rouge").performClick();
        // Red together with size 38 leaves no product.
        filterChip(a, R.id.filtersFragmentFlowSizes, "38").performClick();
        TextView count = list.requireView().findViewById(R.id.headerFilterProductsSizeText);
        Shop.until("count 0", () -> count.getText().toString().equals("0"));
        // With nothing to show, the empty-list text is visible and the list itself is gone.
        assertEquals(View.VISIBLE, list.requireView().findViewById(R.id.noProductTV).getVisibility());
        assertEquals(View.GONE, list.requireView().findViewById(R.id.productListFragmentRV).getVisibility());
        // The chip is looked up again and must still be checked after the empty result.
        assertTrue(((ToggleButton) filterChip(a, R.id.filtersFragmentFlowSizes, "38")).isChecked());
    }

    @Test
    public void crossedOutPriceIsStruckThrough() {
        MainActivity a = Shop.open();
        RecyclerView rv = Shop.list(allProducts(a), R.id.productListFragmentRV);
        View row = waitFor(() -> rv.findViewHolderForAdapterPosition(0)).itemView; // p1001, discounted
        TextView price = row.findViewById(R.id.productItemPriceInt);
        TextView crossed = row.findViewById(R.id.productItemPriceCrossInt);
        // Expected texts are the row's formatted current price and its crossed-out former price.
        assertEquals("29,99 €", price.getText().toString());
        assertEquals("39,99 €", crossed.getText().toString());
        assertEquals(Paint.STRIKE_THRU_TEXT_FLAG, crossed.getPaintFlags()); // assigned, not added to the text's other flags
    }

    @Test
    public void aSuggestionWithNeitherTitleNorNameClearsTheRecycledRow() {
        // Builds the adapter without any screen, with one full suggestion and one that has only a
        // category code.
        Gson gson = new Gson();
        SearchAdapter adapter = new SearchAdapter(s -> Unit.INSTANCE);
        adapter.setItems(new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"title\":\"robe\",\"nrResults\":4}", SearchSuggestionModel.class),
                gson.fromJson("{\"categoryCode\":\"femme\"}", SearchSuggestionModel.class))));
        // A plain FrameLayout serves as the parent and 0 as the view type.
        SearchAdapter.SearchViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding the full row first and then the bare one into the same holder shows whether the
        // earlier texts are left behind.
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.categoryItemTextView)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.categoryItemValueTextView)).getText().toString());
    }

    @Test
    public void catalogReloadsInTheNewLanguageAfterAContextChange() {
        MainActivity a = Shop.open();
        CatalogFragment f = catalog(a);
        catalogRows(f, TOP_FR);
        // Saving English and posting the context-changed event on the default EventBus makes the
        // open catalog fetch its rows again in the new language.
        AppPrefs.INSTANCE.saveLang(new LanguageModel("English", "en", Shop.DOMAIN, "tao_fr"));
        EventBus.getDefault().post(new TaoContextChangedEvent(true));
        catalogRows(f, Arrays.asList("Women", "Men", "Kids", "All products", "Lookbook"));
    }

    @Test
    public void theFilterSheetStillCountsAndStopsItsSpinnerAfterTheAppComesBack() {
        // Uses the activity controller so the test can drive the life cycle itself.
        ActivityController<MainActivity> app = Shop.start();
        MainActivity a = app.get();
        ProductListFragment list = allProducts(a);
        RecyclerView rv = Shop.list(list, R.id.productListFragmentRV);
        list.requireView().findViewById(R.id.tvHeaderFilterBy).performClick();
        // The chip, the sheet and its count are captured before the app goes to the background, so
        // the same view objects must keep updating afterwards.
        View red = filterChip(a, R.id.filtersFragmentFlowColors, "rouge");
        View sheet = a.getSupportFragmentManager().findFragmentByTag("javaClass").requireView();
        TextView count = sheet.findViewById(R.id.headerFilterProductsSizeText);
        // Pause, stop, restart and resume stand for the app leaving and coming back while the
        // sheet stays open.
        app.pause().stop(); // the app in the background, the sheet open
        app.restart().resume();

        red.performClick();
        Shop.until("red products", () -> codes(rv).equals(Arrays.asList("p1004_com", "p1009_com", "p1014_com")));
        Shop.until("sheet count 3", () -> count.getText().toString().equals("3"));
        // Clearing the filters brings the sheet count back to all 14 products, and its progress
        // view must end up gone.
        sheet.findViewById(R.id.filtersFragmentClearBtn).performClick();
        Shop.until("sheet count 14", () -> count.getText().toString().equals("14"));
        Shop.until("spinner hidden", () -> sheet.findViewById(R.id.headerFilterProgress).getVisibility() == View.GONE);
    }

    /** A link category ("Été", path /c/%C3%A9t%C3%A9) and a category ("Mode") whose one value is a link (path /c/soldes%20%C3%A9t%C3%A9). */
    private static CatalogFragment catalogWithLinks(MainActivity a) {
        Gson gson = new Gson();
        // Sets the categories straight on MainActivity.Companion, parsed with Gson, so the catalog
        // shows these two entries.
        MainActivity.Companion.setCategories(new ArrayList<>(Arrays.asList(
                gson.fromJson("{\"code\":\"ete\",\"name\":\"Été\",\"categoryType\":\"link\",\"webUrl\":\"/c/%C3%A9t%C3%A9\"}", CategoryModel.class),
                gson.fromJson("{\"code\":\"mode\",\"name\":\"Mode\",\"subCategories\":[{\"code\":\"soldes\",\"value\":\"soldes\",\"name\":\"Soldes\","
                        + "\"categoryType\":\"link\",\"webUrl\":\"/c/soldes%20%C3%A9t%C3%A9\"}]}", CategoryModel.class))));
        return catalog(a);
    }

    private static String loadedPage(MainActivity a) {
        // Returns the last URL the web page screen loaded.
        return shadowOf((android.webkit.WebView) Shop.top(a, GenericWebViewFragment.class).requireView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void aLinkCategoryWithAPercentEncodedPathOpensThatPage() {
        MainActivity a = Shop.open();
        try {
            Shop.tapRow(catalogRows(catalogWithLinks(a), Arrays.asList("Été", "Mode")), R.id.categoryItemTextView, "Été");
            // The URL must be the domain plus the path exactly as given: its escapes neither
            // decoded nor encoded again.
            assertEquals(Shop.DOMAIN + "/c/%C3%A9t%C3%A9", loadedPage(a));
        } finally {
            // The category list is static, so it is cleared even when the test fails, to keep it
            // from carrying into later tests.
            MainActivity.Companion.setCategories(null);
        }
    }

    @Test
    public void aLinkValueWithAPercentEncodedPathOpensThatPage() {
        MainActivity a = Shop.open();
        try {
            Shop.tapRow(catalogRows(catalogWithLinks(a), Arrays.asList("Été", "Mode")), R.id.categoryItemTextView, "Mode");
            // Opens Mode, then taps its only value, Soldes, which is a link.
            Shop.tapRow(Shop.list(Shop.top(a, CategoryFragment.class), R.id.categoryFragmentRV), R.id.categoryItemTextView, "Soldes");
            assertEquals(Shop.DOMAIN + "/c/soldes%20%C3%A9t%C3%A9", loadedPage(a));
        } finally {
            MainActivity.Companion.setCategories(null);
        }
    }
}
