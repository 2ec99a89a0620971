/*
 * Tests the country page of the first-run tutorial and its Validate rule. countryPage starts the
 * server, stores the English country list in the database, opens FTUActivity and moves to the
 * country page. Picking a country sets both country and language in prefs, picking a language
 * notifies the language sheet's subscribers once, and Validate starts MainActivity and marks the
 * tutorial as seen. Validate with nothing chosen shows an error dialog and keeps the tutorial
 * open. The JVM default locale is restored after each test because a language choice changes it.
 */
package com.draratra.mytao.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.TaoApp;
import com.draratra.mytao.data.api.country.CountryManager;
import com.draratra.mytao.data.api.country.model.CountryModel;
import com.draratra.mytao.data.api.country.model.LanguageModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.country.SelectLanguageFragment;
import com.draratra.mytao.ui.ftu.FTUActivity;
import com.draratra.mytao.ui.main.MainActivity;
import io.reactivex.disposables.Disposable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The first-run tutorial's country page and its Validate rule. */
@RunWith(RobolectricTestRunner.class)
public class CountryChoiceTest {
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale); // a language choice sets the JVM default
    }

    /** Opens FTU as the splash leaves it on a first run (countries stored) and goes to its last page. */
    private static FTUActivity countryPage() {
        StandIn.server();
        // Fetched synchronously with blockingFirst and inserted one by one, so the country sheet
        // has rows to offer.
        for (CountryModel c : CountryManager.INSTANCE.getCountries("en").blockingFirst())
            TaoApp.Companion.getDatabase().countryDao().insertCountry(c);
        FTUActivity ftu = Robolectric.buildActivity(FTUActivity.class).setup().get();
        // One click on next page reaches the country page.
        ftu.findViewById(R.id.ftuActivityNextPage).performClick();
        // The Validate button only exists once the country page is inflated, so this waits for it
        // before returning.
        StandIn.waitFor(() -> ftu.findViewById(R.id.countryFragmentValidate) != null);
        return ftu;
    }

    @Test
    public void choosingCountryAndLanguageThenValidateOpensMain() {
        FTUActivity ftu = countryPage();
        // Picks Belgium from the country sheet's list.
        StandIn.choose(ftu, ftu.findViewById(R.id.countryFragmentSelectCountryView), R.id.selectCountryFragmentRV, 2,
                m -> "BE".equals(((CountryModel) m).getIsoCode()));
        assertEquals("BE", AppPrefs.INSTANCE.getCurrentCountry().getIsoCode());
        assertEquals("fr", AppPrefs.INSTANCE.getCurrentLang().getCode()); // the country's first language

        // The language sheet tells its subscribers (CountryFragment, settings) on its own subject.
        AtomicInteger told = new AtomicInteger();
        // Subscribing counts every value the language sheet's subject emits from now on.
        Disposable listener = SelectLanguageFragment.Companion.getSubject().subscribe(b -> told.incrementAndGet());
        int before = told.get(); // a BehaviorSubject replays its last value
        StandIn.choose(ftu, ftu.findViewById(R.id.countryFragmentSelectLanguageView), R.id.selectLanguageFragmentRV, 2,
                m -> "nl".equals(((LanguageModel) m).getCode()));
        listener.dispose();
        // Exactly one more emission means a single pick notifies subscribers once; a doubled
        // emission would fail here.
        assertEquals(before + 1, told.get());
        // The language label shows the name of the language now stored in prefs.
        assertEquals(AppPrefs.INSTANCE.getCurrentLang().getName(),
                ((TextView) ftu.findViewById(R.id.countryFragmentSelectedLanguage)).getText().toString());

        ftu.findViewById(R.id.countryFragmentValidate).performClick();
        // peekNextStartedActivity leaves the intent in place; only the component's class is
        // checked.
        Intent next = shadowOf(ftu).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("BE", AppPrefs.INSTANCE.getCurrentCountry().getIsoCode());
        assertEquals("nl", AppPrefs.INSTANCE.getCurrentLang().getCode());
        assertTrue(AppPrefs.INSTANCE.getHasSeenTutorial());
    }

    @Test
    public void validateWithoutChoiceShowsErrorAndStays() {
        FTUActivity ftu = countryPage(); // fresh prefs: the getters fall back to defaults, nothing is chosen
        ftu.findViewById(R.id.countryFragmentValidate).performClick();
        // The supplier never succeeds, so this lets the click's work run for the whole wait before
        // the dialog is read.
        StandIn.waitFor(() -> false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ftu.getString(R.string.error_no_language_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No activity is started when Validate is refused.
        assertNull(shadowOf(ftu).peekNextStartedActivity());
        // Neither is the tutorial marked as seen, nor is the activity finishing.
        assertTrue(!AppPrefs.INSTANCE.getHasSeenTutorial() && !ftu.isFinishing());
    }
}
