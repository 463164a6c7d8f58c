/*
 * Exercises the multipass tab (index 3). A place card opens the bottom sheet with the place's
 * details, and its transit stop and homepage buttons start activities with their links. The
 * been-there button toggles the visit in the database under multipass-tracking, in the
 * multipass_visited preferences and on the card. The field tracked is filled by a callback on the
 * user's tracking entry so the toggles can be checked. The second test taps one card twice without
 * idling while the sheet is still changing from another place, and expects the tapped place to
 * show.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.o;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultipassFragmentTest extends AppHarness {

    /**
     * Value at multipass-tracking/p1/<uid>: true after the place is marked, null once the mark is
     * removed.
     */
    private Object tracked;

    @Test
    public void placeSheetOpensLinksAndBeenThereTogglesEverywhere() throws Exception {
        db("multipass/p1").a(map("title", map("en", "Gasometer", "de", "Gasometer (de)"), "body", map("en", "Exhibition hall"),
                "web", "https://example.org/gasometer",
                "transit", map("t1", map("name", "Neue Mitte", "link", "https://transit.example.org/1"))), null);
        handleViewIntents();

        MainActivity main = startMain();
        RecyclerView list = (RecyclerView) tab(main, 3);
        View card = items(list).get(0);
        assertEquals("Gasometer", text(card, R.id.cardTitle));
        assertEquals(View.GONE, card.findViewById(R.id.cardBeenthere).getVisibility());

        card.performClick();
        idle(1000);
        NestedScrollView sheetView = main.findViewById(R.id.bottomSheet);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheetView).getState());
        assertEquals("Gasometer", text(sheetView, R.id.poiTitle));
        assertEquals("Exhibition hall", text(sheetView, R.id.poiBody));
        // The seeded place has a web link but no location data, so the homepage button is enabled
        // while the location button is disabled and dimmed to half alpha, and no map is shown.
        assertTrue(sheetView.findViewById(R.id.poiHomepage).isEnabled());
        assertFalse(sheetView.findViewById(R.id.poiLocation).isEnabled());
        assertEquals(0.5f, sheetView.findViewById(R.id.poiLocation).getAlpha(), 0f);
        assertEquals(View.GONE, sheetView.findViewById(R.id.sheetMap).getVisibility());

        Button stop = find(sheetView.findViewById(R.id.poiTransport), Button.class);
        assertEquals("Neue Mitte", stop.getText().toString());
        stop.performClick();
        // getNextStartedActivity gives the intent just started, whose data must be the stop's
        // link.
        assertEquals(Uri.parse("https://transit.example.org/1"), shadowOf(main).getNextStartedActivity().getData());
        sheetView.findViewById(R.id.poiHomepage).performClick();
        assertEquals(Uri.parse("https://example.org/gasometer"), shadowOf(main).getNextStartedActivity().getData());

        String uid = BackendManager.getInstance().getAuth().a().a();
        db("multipass-tracking/p1/" + uid).a(new o() {
            @Override
            public void a(b_2 snapshot) {
                tracked = snapshot.a(Object.class);
            }

            @Override
            public void a(c_2 error) {
            }
        });
        sheetView.findViewById(R.id.poiBeenthere).performClick();
        idle(100);
        assertEquals(true, tracked);
        assertTrue(app.getSharedPreferences("multipass_visited", Context.MODE_PRIVATE).getBoolean("p1", false));
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardBeenthere).getVisibility());

        sheetView.findViewById(R.id.poiBeenthere).performClick();
        idle(100);
        // A second tap undoes the mark: the tracking entry is gone and the card's marker is hidden
        // again.
        assertNull(tracked);
        assertEquals(View.GONE, card.findViewById(R.id.cardBeenthere).getVisibility());
    }

    @Test
    public void aPlaceTappedAgainWhileTheSheetTurnsIsStillShown() throws Exception {
        db("multipass/p1").a(map("title", map("en", "Gasometer")), null);
        db("multipass/p2").a(map("title", map("en", "Castle")), null);
        MainActivity main = startMain();
        List<View> cards = items((RecyclerView) tab(main, 3));
        cards.get(1).performClick();
        idle(1000);
        // Two taps with no idle between them, made while the sheet is still switching from the
        // first place. The expected Castle shows that cards.get(0) holds p2.
        cards.get(0).performClick();
        cards.get(0).performClick();
        idle(1000);
        assertEquals("Castle", text(main.findViewById(R.id.bottomSheet), R.id.poiTitle));
    }
}
