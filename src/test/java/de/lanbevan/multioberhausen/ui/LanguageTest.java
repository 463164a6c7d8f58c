/*
 * Switches the app to German through the toolbar menu. It checks that the choice is stored as "de"
 * under "locale" in globalPrefs and that the activity is recreated with German tab titles. It also
 * checks that calling MultiApplication.onCreate again restores the stored language, while any
 * other stored value, here "fr", falls back to English, in the app's resources too.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.MultiApplication;
import de.lanbevan.multioberhausen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends AppHarness {

    private static String firstTab(MainActivity main) {
        return ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).getText().toString();
    }

    @Test
    public void menuSwitchesStoresAndRestoresTheLanguage() throws Exception {
        MainActivity main = startMain();
        // English is the starting language, so the first tab reads Articles before the switch.
        assertEquals("Articles", firstTab(main));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_lang_de, 0);
        assertEquals("de", app.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE).getString("locale", null));
        assertEquals(Locale.GERMAN, MultiApplication.getInstance().getLocale());
        idle(100);
        assertTrue(main.isDestroyed()); // recreated
        // The old activity is destroyed, so a fresh one is started to read the German title.
        assertEquals("Artikel", firstTab(startMain()));

        // a new start restores German for "de" only
        MultiApplication.getInstance().onCreate();
        assertEquals(Locale.GERMAN, MultiApplication.getInstance().getLocale());
        app.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE).edit().putString("locale", "fr").commit();
        MultiApplication.getInstance().onCreate();
        assertEquals(Locale.ENGLISH, MultiApplication.getInstance().getLocale());
        assertEquals("Articles", app.getResources().getString(R.string.tab_articles));
    }
}
