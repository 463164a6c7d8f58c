/*
 * Checks the article list on the main screen's first tab. It covers which articles show and in
 * what order, and what each card shows: blurb, date, tags and buttons. It also covers how the tag
 * sheet narrows the list, how an edit under a filter updates a single row, and what the play
 * button starts. article() builds a record whose visibleFrom equals its timestamp and whose tags
 * map holds one entry named after the tag bit. Each test writes its records before startMain, then
 * reads the cards after the list is laid out.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.internal.v;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.ArticleManager;
import de.lanbevan.multioberhausen.content.BackendManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ArticlesFragmentTest extends AppHarness {

    /**
     * tag serves as both the key suffix and the value, so tag 2 gives {tag2: 2}; the German and
     * English texts differ so the shown locale can be told apart.
     */
    private static Map<String, Object> article(String title, long timestamp, long tag) {
        return map("title", map("de", title + " (de)", "en", title), "body", map("de", "Text", "en", "<b>Text</b> " + title),
                   "author", "Anna", "timestamp", timestamp, "visibleFrom", timestamp, "visible", true,
                   "tags", map("tag" + tag, tag));
    }

    private RecyclerView list(MainActivity main) {
        return (RecyclerView) tab(main, 0);
    }

    /**
     * Card titles, top first, taken from the laid-out items.
     */
    private List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View card : items(list)) titles.add(text(card, R.id.cardTitle));
        return titles;
    }

    @Test
    public void cardsShowVisibleArticlesNewestFirstAndFollowTheDatabase() throws Exception {
        long now = System.currentTimeMillis();
        Map<String, Object> old = article("Old", now - 20000, 1);
        old.put("galleryId", "g1");
        db("articles/old").a(old, null);
        db("articles/new").a(article("New", now - 10000, 2), null);
        Map<String, Object> hidden = article("Hidden", now - 5000, 1);
        hidden.put("visible", false);
        db("articles/hidden").a(hidden, null);
        // visibleFrom an hour ahead keeps Future off the list, and visible false keeps Hidden off,
        // leaving New above Old by timestamp.
        db("articles/future").a(article("Future", now + 3600000, 1), null);

        RecyclerView list = list(startMain());
        assertEquals(List.of("New", "Old"), titles(list));
        View card = items(list).get(0);
        // The body's HTML renders as text, so "<b>Text</b> New" reads "Text New".
        assertEquals("Text New", text(card, R.id.cardBlurb));
        assertTrue(text(card, R.id.cardDate).endsWith("by Anna"));
        // Only the article with a galleryId, Old, shows the play button.
        assertEquals(View.GONE, card.findViewById(R.id.cardFab).getVisibility());
        assertEquals(View.VISIBLE, items(list).get(1).findViewById(R.id.cardFab).getVisibility());
        LinearLayout row = (LinearLayout) ((LinearLayout) card.findViewById(R.id.cardTags)).getChildAt(0);
        // The first label in the first tag row is the tag's key.
        assertEquals("tag2", ((TextView) row.getChildAt(0)).getText().toString());

        // An insert, a nested edit and a removal in one batch; after idling, the list holds Newest
        // above the edited Old, and New is gone.
        db("articles/newest").a(article("Newest", now, 1), null);
        db("articles/old/title/en").a("Old, changed", null);
        db("articles/new").b();
        idle(1000);
        assertEquals(List.of("Newest", "Old, changed"), titles(list));
    }

    @Test
    public void tagFilterKeepsArticlesSharingTheTagBits() throws Exception {
        long now = System.currentTimeMillis();
        // Tag names map to the bit values 1 and 2, which the articles' tag values are matched
        // against.
        db("tags").a(map("tags", map("Culture", 1L, "Sport", 2L)), null);
        db("articles/a").a(article("Concert", now - 2000, 1), null);
        db("articles/b").a(article("Match", now - 1000, 2), null);
        MainActivity main = startMain();
        RecyclerView list = list(main);

        ((FloatingActionButton) main.findViewById(R.id.fab)).performClick();
        // Opening the sheet builds one TextView per tag, laid out in rows.
        idle(1000);
        LinearLayout sheet = (LinearLayout) ((NestedScrollView) main.findViewById(R.id.bottomSheet)).getChildAt(0);
        TextView sport = null;
        List<String> tags = new ArrayList<>();
        // Walks every row of the sheet, skips children that are not TextViews, collects the labels
        // in order and keeps the Sport label.
        for (int r = 0; r < sheet.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) sheet.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (!(row.getChildAt(i) instanceof TextView)) continue;
                TextView tag = (TextView) row.getChildAt(i);
                tags.add(tag.getText().toString());
                if (tag.getText().toString().equals("Sport")) sport = tag;
            }
        }
        assertEquals(List.of("Culture", "Sport"), tags);

        // The first click narrows the list to articles sharing bit 2; the second lifts the filter,
        // so both show again, newest first.
        sport.performClick();
        idle(1000);
        assertEquals(List.of("Match"), titles(list));
        sport.performClick();
        idle(1000);
        assertEquals(List.of("Match", "Concert"), titles(list));

        // a change while filtered tells the list of that one row only
        ArticleManager articles = BackendManager.getInstance().getArticles();
        // Sets bit 2 directly, which leaves Match as row 0.
        articles.setTagFilter(2);
        final List<Integer> changed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changed.add(start);
            }
        });
        db("articles/b/title/en").a("Match moved", null);
        idle(1000);
        // Only position 0 was reported as changed, not a refresh of the whole list.
        assertEquals(List.of(0), changed);

        // switching from one tag to another shows only the other's articles
        articles.setTagFilter(1);
        // Switching to bit 1 shows only bit 1's articles; it does not combine with the earlier
        // filter.
        assertEquals(List.of("Concert"), titles(list));
        articles.setTagFilter(2);
        assertEquals(List.of("Match moved"), titles(list));
    }

    @Test
    public void editorsGetTheEditAndVisibilityButtons() throws Exception {
        db("articles/a").a(article("Concert", System.currentTimeMillis(), 1), null);
        // Puts a user object straight into FirebaseAuth's private currentUser field, so the app
        // sees a signed-in user without any sign-in flow.
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(BackendManager.getInstance().getAuth(), new v("editor", false));
        View card = items(list(startMain())).get(0);
        // With that user, each card shows the edit and visibility buttons.
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardFabEdit).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.cardFabVisible).getVisibility());
    }

    @Test
    public void playButtonOpensGalleryOrVideo() throws Exception {
        long now = System.currentTimeMillis();
        // Video is newer, so it is card 0 and Gallery is card 1.
        Map<String, Object> video = article("Video", now - 1000, 1);
        video.put("videoUrl", "https://video.example.org/1");
        db("articles/v").a(video, null);
        Map<String, Object> gallery = article("Gallery", now - 2000, 1);
        gallery.put("galleryId", "g1");
        db("articles/g").a(gallery, null);
        // Registered before startMain so that the app's resolveActivity check finds a handler for
        // the https video link.
        handleViewIntents();
        MainActivity main = startMain();
        List<View> cards = items(list(main));

        cards.get(0).findViewById(R.id.cardFab).performClick();
        // A video URL starts ACTION_VIEW on that URL.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://video.example.org/1"), view.getData());

        cards.get(1).findViewById(R.id.cardFab).performClick();
        // A galleryId starts GalleryActivity with the id in the "galleryId" extra.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("g1", open.getStringExtra("galleryId"));
    }
}
