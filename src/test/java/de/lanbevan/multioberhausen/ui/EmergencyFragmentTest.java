/*
 * Checks which emergency entry the emergency tab (index 2) shows: the one with the latest
 * visibleFrom among entries no more than a minute ahead, with its English body rendered from HTML
 * without the tags. It also checks that a later database change brings in an entry that has since
 * come due. A recreated activity's old view must stop following the entries.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EmergencyFragmentTest extends AppHarness {

    private static Map<String, Object> entry(String title, long visibleFrom) {
        return map("title", map("en", title, "de", title + " (de)"), "body", map("en", "<b>Stay</b> inside", "de", "Drinnen bleiben"),
                   "visibleFrom", visibleFrom);
    }

    private View emergencyTab() throws Exception {
        return tab(startMain(), 2);
    }

    @Test
    public void showsTheLatestEntryVisibleWithinAMinute() throws Exception {
        long now = System.currentTimeMillis();
        // Storm is 5 s past and Heat 120 s ahead, so Heat is left out. Flood is 30 s ahead, inside
        // the minute and later than Storm, so Flood wins.
        db("emergency/past").a(entry("Storm", now - 5000), null);
        db("emergency/soon").a(entry("Flood", now + 30000), null);
        db("emergency/later").a(entry("Heat", now + 120000), null);
        View tab = emergencyTab();
        assertEquals("Flood", text(tab, R.id.emergencyTitle));
        assertTrue(text(tab, R.id.emergencyUpdateDate).startsWith("Updated "));
        assertEquals("Stay inside", text(tab, R.id.emergencyBody).trim());

        freshBackend();
        db("emergency/later").a(entry("Heat", System.currentTimeMillis() + 120000), null);
        assertEquals("", text(emergencyTab(), R.id.emergencyTitle));
    }

    @Test
    public void anEntryComingDueShowsWithTheNextUpdate() throws Exception {
        View tab = emergencyTab();
        // 60001 ms is just past the minute when written. The sleep and the second write make the
        // tab recompute at least 20 ms later, when Flood is inside the minute and newer than
        // Storm.
        long due = System.currentTimeMillis() + 60001;
        db("emergency/soon").a(entry("Flood", due), null);
        Thread.sleep(20);
        db("emergency/past").a(entry("Storm", due - 120000), null);
        idle(100);
        assertEquals("Flood", text(tab, R.id.emergencyTitle));
    }

    @Test
    public void aClosedScreenNoLongerFollowsTheEntries() throws Exception {
        MainActivity main = startMain();
        View old = tab(main, 2);
        main.recreate();
        idle(1000);
        db("emergency/now").a(entry("Storm", System.currentTimeMillis() - 1000), null);
        idle(100);
        assertEquals("", text(old, R.id.emergencyTitle));
    }
}
