/*
 * Robolectric tests drive MainActivity to the store locator and check its list, map markers, town
 * search, marker dialog, store page and travel times against the requests recorded by
 * StandIn.server(). Every test goes through open, which saves the language and a last known GPS
 * position before building the activity, navigates to StoresFragment and clicks the list button.
 * openWithoutPosition also waits for the first search to go out and its progress bar to hide. The
 * static locator field keeps the last activity controller so a test can drive its lifecycle.
 * Helpers read row names, count search requests, and recompute distance order and Directions
 * answers to compare with what is shown.
 */
package com.draratra.mytao.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.stores.StoreDetailFragment;
import com.draratra.mytao.ui.main.stores.StoresFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.google.android.gms.maps.model.Marker;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The store locator (nearby, town search, marker dialog), store page, travel times. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /** The activity of the last store locator opened. */
    private static ActivityController<MainActivity> locator;

    /** The store locator as the app opens it, location allowed; the device at (lat, lng), or with no position. */
    private static StoresFragment open(Double lat, Double lng, String lang) {
        LanguageModel fr = StandIn.returningUser();
        // The language is saved only when it differs from the returning user's code; the new model
        // uses the code as both of its first two arguments and reuses that user's domain and base
        // site id.
        if (!lang.equals(fr.getCode())) AppPrefs.INSTANCE.saveLang(new LanguageModel(lang, lang, fr.getDomainName(), fr.getBaseSiteId()));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permission is granted before the activity is built, so the fragment finds it already in
        // place when it starts; when lat is null no last known location is set at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (lat != null) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(lat);
            here.setLongitude(lng);
            here.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        }
        // setup() takes the activity through create, start and resume before the locator is
        // requested.
        locator = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = locator.get();
        NavigationManager.INSTANCE.goToStores(a.getSupportFragmentManager());
        // The lambda yields null until the container holds a StoresFragment, and only then the
        // cast fragment.
        StoresFragment f = StandIn.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer) instanceof StoresFragment
                ? (StoresFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer) : null);
        // Both must be ready: search() indexes into getCountryCodes() and the tests read markers
        // from the map.
        StandIn.waitFor(() -> f.getGoogleMap() != null && f.getCountryCodes().size() > 0);
        if (lat != null) { // the store search starts 1 s after the first fix
            StandIn.waitFor(() -> f.getHasLoadedLocation());
            // Advancing the main looper clock by 1100 ms passes the 1 s delay with 100 ms to
            // spare, so the delayed search has been posted before the list is shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        f.requireView().findViewById(R.id.ivList).performClick();
        return f;
    }

    /** The store locator with no position, once its fallback search (the site's search town) is answered. */
    private static StoresFragment openWithoutPosition() {
        StoresFragment f = open(null, null, "fr");
        // Two conditions must both hold: at least one /stores/search request has reached the
        // server, and the pbCountry progress bar is GONE.
        until(() -> searches() > 0 && f.requireView().findViewById(R.id.pbCountry).getVisibility() == View.GONE);
        return f;
    }

    /**
     * until retries StandIn.waitFor up to three more times while the value is still null or
     * Boolean.FALSE, then returns whatever the last try produced without asserting on it.
     */
    private static <T> T until(Supplier<T> value) {
        T v = StandIn.waitFor(value);
        for (int i = 0; i < 3 && (v == null || Boolean.FALSE.equals(v)); i++) v = StandIn.waitFor(value);
        return v;
    }

    /** The list's rows as shown. */
    private static List<View> rows(StoresFragment f) {
        return StandIn.rows(f.requireView().findViewById(R.id.rvStores));
    }

    /**
     * Names keep the rows' on-screen order, which the tests compare with sorted marker titles.
     */
    private static List<String> names(StoresFragment f) {
        List<String> out = new ArrayList<>();
        for (View row : rows(f)) out.add(StandIn.text(row, R.id.tvStoreName));
        return out;
    }

    /**
     * Every recorded request since the server started is counted, so callers take a before value
     * and compare it with a later count.
     */
    private static long searches() {
        return StandIn.server().requests().stream().filter(r -> r.contains("/stores/search")).count();
    }

    /** Types a town, picks the spinner's country and presses the search button. */
    private static void search(StoresFragment f, String iso, String town) {
        // The spinner position is the index of iso in getCountryCodes(); indexOf gives -1 for a
        // code not in that list.
        Spinner countries = f.requireView().findViewById(R.id.spCountry);
        countries.setSelection(f.getCountryCodes().indexOf(iso));
        ((EditText) f.requireView().findViewById(R.id.etSearch)).setText(town);
        // The town text is set before the click, so the search reads the new text.
        StandIn.clickRipple(f.requireView().findViewById(R.id.mrlSearch));
    }

    /**
     * Haversine central angle in radians between (lat, lng) and the marker; only the ordering is
     * used, so no earth radius is applied. Example: two equator points 1° of longitude apart give
     * a = sin²(0.5°) ≈ 7.6e-5 and a result of about 0.01745, which is 1° in radians.
     */
    private static double angularDistance(double lat, double lng, Marker m) {
        double dLat = Math.toRadians(m.getPosition().latitude - lat), dLng = Math.toRadians(m.getPosition().longitude - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(m.getPosition().latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Test
    public void positionListsNearestStoresFirstWithAMarkerEach() {
        StoresFragment f = open(48.8600, 2.3400, "fr");
        until(() -> names(f).size() > 0);
        List<Marker> markers = f.getGoogleMap().getMarkers();
        List<String> names = names(f);
        // The nearest store must head the list.
        assertEquals("TAO Paris Rivoli", names.get(0));
        // At most ten rows are listed; with ten or fewer markers the row count must equal the
        // marker count.
        assertEquals(Math.min(10, markers.size()), names.size());
        List<Marker> byDistance = new ArrayList<>(markers);
        // Markers sorted by their angular distance from the device give the expected row order;
        // List.sort is stable, so markers at equal distances keep their map order.
        byDistance.sort(Comparator.comparingDouble(m -> angularDistance(48.86, 2.34, m)));
        List<String> expected = new ArrayList<>();
        for (Marker m : byDistance) expected.add(m.getTitle());
        assertEquals(expected, names);
        // The list must come from a /stores request carrying the device's latitude and longitude
        // as query parameters.
        assertTrue(StandIn.server().requests().stream().anyMatch(r -> r.contains("/stores?latitude=48.86&longitude=2.34")));
    }

    @Test
    public void townSearchListsThatTownsStoresAndBlankFrenchTownRunsNone() throws Exception {
        StoresFragment f = openWithoutPosition();

        search(f, "be", "Gent"); // the spinner's country, not the user's (France), is searched
        // until returns names(f) only once it holds the Gent store, so the equality checks that
        // the whole list is that single entry.
        assertEquals(Collections.singletonList("TAO Gent"), until(() -> names(f).contains("TAO Gent") ? names(f) : null));
        // One marker per listed store.
        assertEquals(1, f.getGoogleMap().getMarkers().size());

        // The count before the blank search lets the test show that no new search request was
        // sent.
        long before = searches();
        // Two spaces count as blank: the dialog with stores_error_city_not_filled must show
        // instead of a search.
        search(f, "fr", "  ");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(f.getString(R.string.stores_error_city_not_filled), shadowOf(dialog).getMessage().toString());
        Thread.sleep(1000); // a search, if one ran, would have reached the stand-in by now
        // Idling after the sleep runs anything posted to the main thread meanwhile, before the
        // count and the rows are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, searches());
        // The earlier result stays on screen.
        assertEquals(Collections.singletonList("TAO Gent"), names(f));
    }

    @Test
    public void blankSearchOutsideFranceListsThatCountrysStores() {
        StoresFragment f = openWithoutPosition();
        search(f, "be", "");
        // The waited list must hold exactly these two rows in this order, not merely contain the
        // second.
        assertEquals(Arrays.asList("TAO Bruxelles Toison d'Or", "TAO Gent"), until(() -> names(f).contains("TAO Gent") ? names(f) : null));
    }

    @Test
    public void markerDetailsOpensTheStorePage() {
        StoresFragment f = openWithoutPosition();
        search(f, "fr", "Lille");
        until(() -> names(f).contains("TAO Lille Centre"));
        // The snippet holds fields separated by <;>; the field at index 4 is the id the store page
        // URL must end with.
        Marker marker = f.getGoogleMap().getMarkers().get(0);
        // The info-window listener is called directly, as a tap on the marker's bubble would call
        // it.
        f.getGoogleMap().getOnInfoWindowClickListener().onInfoWindowClick(marker);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(marker.getTitle(), shadowOf(dialog).getTitle().toString());
        StandIn.clickRipple(dialog.findViewById(R.id.mrlMarkerDialogDetails));

        MainActivity a = (MainActivity) f.requireActivity();
        StoreDetailFragment page = StandIn.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer) instanceof StoreDetailFragment
                ? (StoreDetailFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer) : null);
        assertNotNull(page);
        WebView web = page.requireView().findViewById(R.id.webview);
        // The web view must report a last loaded URL before it is checked.
        String url = StandIn.waitFor(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.endsWith("/store-finder/detailStoreMobile?id=" + marker.getSnippet().split("<;>")[4]));
        // Opening the store page also closes the marker dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eachStoreShowsCarAndWalkTimesFromTheFixedPointInFrench() throws Exception {
        // The app language is en, yet directions() asks for language=fr, so the times shown must
        // not follow the app language.
        StoresFragment f = open(45.7600, 4.8500, "en");
        until(() -> names(f).size() > 0);
        // Rows can appear before their times; every walk time must be non-empty before car and
        // walk times are compared.
        until(() -> rows(f).stream().allMatch(r -> !StandIn.text(r, R.id.tvWalkTime).isEmpty()));
        List<Marker> markers = f.getGoogleMap().getMarkers();
        List<View> rows = rows(f);
        for (int i = 0; i < rows.size(); i++) {
            // Rows are paired with markers by index, so the map's marker order must match the
            // list's order.
            Marker store = markers.get(i);
            assertEquals(store.getTitle(), StandIn.text(rows.get(i), R.id.tvStoreName));
            assertEquals(directions(store, "driving"), StandIn.text(rows.get(i), R.id.tvCarTime));
            assertEquals(directions(store, "walking"), StandIn.text(rows.get(i), R.id.tvWalkTime));
        }
    }

    /** What the Directions stand-in answers from the fixed point (50.6337135, 3.0832756) to the store, in French. */
    private static String directions(Marker store, String mode) throws Exception {
        // Origin and destination are sent as "lat,lng" pairs, with metric units, the given travel
        // mode, language fr and the app's maps_api_key, each value URL-encoded.
        String q = "origin=" + enc("50.6337135,3.0832756") + "&destination=" + enc(store.getPosition().latitude + "," + store.getPosition().longitude)
                + "&sensor=false&units=metric&mode=" + mode + "&language=fr&key=" + enc(RuntimeEnvironment.getApplication().getString(R.string.maps_api_key));
        // The request goes to the maps/api/directions/json path under the base URL of
        // StandIn.server().
        try (InputStream in = URI.create(StandIn.server().baseUrl() + "maps/api/directions/json?" + q).toURL().openStream()) {
            // The first duration text in the body is the answer: a body containing
            // "duration":{"text":"12 min" returns 12 min. The pattern only matches JSON written
            // without spaces.
            Matcher m = Pattern.compile("\"duration\":\\{\"text\":\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(m.find());
            return m.group(1);
        }
    }

    /**
     * Form encoding in UTF-8, so a comma becomes %2C and a space becomes +.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void zeroStoresEmptyTheListAndMapWithoutError() {
        StoresFragment f = openWithoutPosition();
        search(f, "fr", "Lille");
        until(() -> names(f).contains("TAO Lille Centre"));

        // Passing an empty list directly after a real result must clear both the markers and the
        // rows.
        f.displayStoresWithTravelDuration(Collections.emptyList());
        assertEquals(0, f.getGoogleMap().getMarkers().size());
        assertEquals(0, names(f).size());
    }

    @Test
    public void closingTheAppBeforeATownSearchAnswersLeavesQuietly() throws Exception {
        StoresFragment f = openWithoutPosition();
        MainActivity a = (MainActivity) f.requireActivity();
        // The throwables StandIn.undelivered returns for this block must be none.
        List<Throwable> crashes = StandIn.undelivered(() -> {
            long before = searches();
            search(f, "be", "Gent");
            a.onBackPressed(); // the store locator is the only screen left: back closes the app
            // pause, stop and destroy run in the order Android uses.
            locator.pause().stop().destroy();
            // The search request must be seen on the server before the wait for its answer begins.
            until(() -> searches() > before);
            for (int i = 0; i < 20; i++) { // the answer, had it been kept, would have arrived
                // Each of the 20 rounds advances the main looper clock 50 ms and sleeps 50 ms of
                // real time, about one second in all, so an answer from another thread can be
                // posted and run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        });
        assertEquals(Collections.emptyList(), crashes);
    }
}
