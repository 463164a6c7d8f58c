/*
 * Checks the main screen's tabs: four of them in a fixed order, and a floating button whose icon
 * follows the selected tab and which is hidden on Emergency and Multipass. The bottom sheet must
 * stay hidden on every switch, and the adapter must report the shown fragment as current. A second
 * test runs in a window 180 dp wide and checks that the article, chat and multipass lists and a
 * gallery each still show their one seeded item.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void fabAndSheetFollowTheSelectedTab() throws Exception {
        MainActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Articles", "Chat", "Emergency", "Multipass"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }

        ViewPager pager = main.findViewById(R.id.container);
        FloatingActionButton fab = main.findViewById(R.id.fab);
        BottomSheetBehavior sheet = BottomSheetBehavior.from((NestedScrollView) main.findViewById(R.id.bottomSheet));
        // Indexed by tab; 0 marks a tab whose floating button is hidden.
        int[] icons = {R.drawable.ic_tag_black_24dp, R.drawable.ic_add_black_24dp, 0, 0};
        // Starts away from tab 0, where the activity opens, and ends on it, so every step is a
        // real page change.
        for (int tab : new int[] {1, 2, 3, 0}) {
            pager.setCurrentItem(tab);
            idle(1000);
            // Compared by identity with the fragment instantiateItem gives for that page, so
            // getCurrentFragment must follow each selection.
            assertSame(pager.getAdapter().instantiateItem(pager, tab),
                       ((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getCurrentFragment());
            if (icons[tab] == 0) {
                assertEquals(View.GONE, fab.getVisibility());
            } else {
                assertEquals(View.VISIBLE, fab.getVisibility());
                assertEquals(icons[tab], shadowOf(fab.getDrawable()).getCreatedFromResId());
            }
            assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        }
    }

    @Test
    @Config(qualifiers = "w180dp")
    public void everyListFitsANarrowWindowInOneColumn() throws Exception {
        // One entry for each list: an article, a chat message, a multipass place and a gallery
        // image under galleries/g1/images.
        db("articles/a").a(map("title", map("en", "Pictures"), "timestamp", System.currentTimeMillis(), "visible", true,
                "tags", map("Culture", 1L)), null);
        db("chat/m").a(map("uid", "someone", "text", "Hello"), null);
        db("multipass/p").a(map("title", map("en", "Gasometer")), null);
        db("galleries/g1/images/i").a(map("url", "file:///gallery/1.jpg"), null);
        MainActivity main = startMain();
        for (int tab : new int[] {0, 1, 3}) {
            RecyclerView list = (RecyclerView) tab(main, tab);
            assertEquals(1, items(list).size());
        }
        // The gallery screen is started directly, with the galleryId extra g1 that its image is
        // seeded under.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(app, GalleryActivity.class).putExtra("galleryId", "g1")).setup().get();
        idle(1000);
        assertEquals(1, items((RecyclerView) gallery.findViewById(R.id.galleryList)).size());
    }
}
