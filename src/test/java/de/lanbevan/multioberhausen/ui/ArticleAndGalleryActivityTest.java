/*
 * Drives the article and gallery screens from the main list. A tapped card opens ArticleActivity,
 * which shows the article from the database and follows later edits. A card's play button opens
 * GalleryActivity for the article's gallery, whose list, large view and wrapping next/previous are
 * checked. Data is written before startMain, so the first card is the seeded article.
 */
package de.lanbevan.multioberhausen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.R;
import de.lanbevan.multioberhausen.content.BackendManager;
import de.lanbevan.multioberhausen.content.GalleryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleAndGalleryActivityTest extends AppHarness {

    /**
     * Tab 0 is the article list; its first card is the newest visible article.
     */
    private View firstCard(MainActivity main) {
        return items((RecyclerView) tab(main, 0)).get(0);
    }

    @Test
    public void tappedCardOpensTheLiveArticle() throws Exception {
        // A current timestamp puts the article first and keeps it out of the future.
        long now = System.currentTimeMillis();
        db("articles/a1").a(map("title", map("en", "Town fair", "de", "Stadtfest"), "body", map("en", "<p>Come <a href=\"https://example.org\">along</a></p>", "de", "Kommt"),
                "author", "Ben", "timestamp", now, "visible", true, "heroImageCaption", "The square"), null);
        MainActivity main = startMain();
        firstCard(main).findViewById(R.id.cardConstraints).performClick();
        ArticleActivity article = follow(main, ArticleActivity.class);

        assertEquals("The square", text(article.getWindow().getDecorView(), R.id.articleHeroCaption));
        assertEquals("Town fair", text(article.getWindow().getDecorView(), R.id.articleTitle));
        // The HTML body renders as plain text with its tags dropped; trim removes the whitespace
        // the paragraph markup adds.
        assertEquals("Come along", text(article.getWindow().getDecorView(), R.id.articleBody).trim());
        // The date line ends with the author, added through article_date_string.
        assertEquals(true, text(article.getWindow().getDecorView(), R.id.articleDate).endsWith("by Ben"));

        // Writing one nested field fires the live listener, and 100 ms of looper time is enough
        // for the title to change.
        db("articles/a1/title/en").a("Town fair moved", null);
        idle(100);
        assertEquals("Town fair moved", text(article.getWindow().getDecorView(), R.id.articleTitle));
    }

    @Test
    public void galleryListsImagesAndStepsAroundThem() throws Exception {
        long now = System.currentTimeMillis();
        // The galleryId gives the card a play button that opens this gallery.
        db("articles/a1").a(map("title", map("en", "Pictures"), "timestamp", now, "visible", true, "galleryId", "g1"), null);
        for (int i = 1; i <= 3; i++) {
            // Three images, i1 to i3, each with an English and a German caption; the list shows
            // them in that order, so position 2 is "Picture 3".
            db("galleries/g1/images/i" + i).a(map("url", "file:///gallery/" + i + ".jpg", "caption", map("en", "Picture " + i, "de", "Bild " + i)), null);
        }
        MainActivity main = startMain();
        firstCard(main).findViewById(R.id.cardFab).performClick();
        // Built through a controller rather than follow, so the test can destroy the activity
        // later.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        idle(1000);
        GalleryActivity gallery = controller.get();
        View root = gallery.getWindow().getDecorView();
        // Kept so it can be compared with the manager handed out after destroy.
        GalleryManager manager = BackendManager.getInstance().getGalleryManager("g1");

        List<View> images = items((RecyclerView) root.findViewById(R.id.galleryList));
        assertEquals(3, images.size());
        assertEquals("Picture 3", text(images.get(2), R.id.galleryCaption));

        // Tapping the third image shows it large; next wraps to the first, and two previous steps
        // go from 1 to 3 to 2.
        images.get(2).findViewById(R.id.galleryTouchTarget).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.galleryLarge).getVisibility());
        assertEquals("Picture 3", text(root, R.id.galleryLargeCaption));
        root.findViewById(R.id.galleryNext).performClick();
        assertEquals("Picture 1", text(root, R.id.galleryLargeCaption));
        root.findViewById(R.id.galleryPrevious).performClick();
        root.findViewById(R.id.galleryPrevious).performClick();
        assertEquals("Picture 2", text(root, R.id.galleryLargeCaption));

        controller.destroy();
        // Once the activity is destroyed, BackendManager hands out a different manager for g1.
        assertNotSame(manager, BackendManager.getInstance().getGalleryManager("g1"));
    }
}
