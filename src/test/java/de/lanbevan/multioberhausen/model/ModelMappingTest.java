/*
 * Checks that JSON data named by the firebase.data system property reads back into Comment,
 * Article, Place and Link, and that the pin reaches the config listener as a string. It also
 * checks that writing an Article stores the values of its getters minus the ones left out. value()
 * registers a read, idles the looper so the callback stores the snapshot in read, then converts
 * it. The property is set before the test's first BackendManager call and cleared in finally, so
 * it cannot reach later tests.
 */
package de.lanbevan.multioberhausen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.firebase.a.b_2;
import com.google.firebase.a.c_2;
import com.google.firebase.a.o;

import de.lanbevan.multioberhausen.AppHarness;
import de.lanbevan.multioberhausen.content.BackendManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ModelMappingTest extends AppHarness {

    /**
     * Snapshots by path, filled by the listener that value() registers.
     */
    private final Map<String, b_2> read = new HashMap<>();
    private String pin;

    /**
     * If the callback has not run within 10 ms of looper time, read.get returns null and the
     * conversion throws NullPointerException; reading the same path again replaces the stored
     * snapshot.
     */
    private <T> T value(String path, Class<T> type) {
        db(path).a(new o() {
            @Override
            public void a(b_2 snapshot) {
                read.put(path, snapshot);
            }

            @Override
            public void a(c_2 error) {
            }
        });
        idle(10);
        return read.get(path).a(type);
    }

    @Test
    public void jsonDataReadsBackIntoTheModels() throws Exception {
        File data = File.createTempFile("data", ".json");
        // The pin is a JSON number and config has an extra key, which exercises type conversion
        // and a field that no listener asks for.
        Files.write(data.toPath(), ("{\"config\":{\"pin\":4711,\"extra\":1},"
                + "\"chat\":{\"c\":{\"uid\":\"u1\",\"author\":\"Anna\",\"text\":\"Hi\",\"timestamp\":5,\"color\":\"ff336699\"}},"
                + "\"articles\":{\"a\":{\"author\":\"Ben\",\"authorEdit\":\"Cleo\",\"restrictTo\":\"mobile\",\"timestamp\":1,"
                + "\"timestampEdit\":2,\"visibleFrom\":3,\"visible\":true,\"title\":{\"en\":\"T\",\"de\":\"D\"},\"body\":{\"en\":\"B\"},"
                + "\"tags\":{\"x\":1,\"y\":4},\"videoUrl\":\"v\",\"heroImage\":\"h\",\"heroImageCaption\":\"c\",\"galleryId\":\"g\"}},"
                + "\"multipass\":{\"p\":{\"location\":\"l\",\"web\":\"w\",\"image\":\"i\",\"title\":{\"en\":\"P\"},\"body\":{\"en\":\"Q\"},"
                + "\"transit\":{\"t\":{\"name\":\"Stop\",\"link\":\"k\"}}}}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.data", data.getPath());
        try {
            BackendManager.getInstance().addConfigListener(new BackendManager.PinListener() {
                @Override
                public void onPin(String value) {
                    pin = value;
                }

                @Override
                public void onError() {
                }
            });
            idle(10);
            // The number in the data arrives as the string "4711".
            assertEquals("4711", pin);

            Comment comment = value("chat/c", Comment.class);
            assertEquals("u1/Anna/Hi/5/ff336699", comment.getUid() + "/" + comment.getAuthor() + "/" + comment.getText()
                    + "/" + comment.getTimestamp() + "/" + comment.getColor());
            // The color string, read as hex ARGB, gives the int 0xff336699.
            assertEquals(0xff336699, comment.getColorInt());

            Article article = value("articles/a", Article.class);
            assertEquals("Ben/Cleo/mobile/1/2/3/true/v/h/c/g", article.getAuthor() + "/" + article.getAuthorEdit() + "/"
                    + article.getRestrictTo() + "/" + article.getTimestamp() + "/" + article.getTimestampEdit() + "/"
                    + article.getVisibleFrom() + "/" + article.isVisible() + "/" + article.getVideoUrl() + "/"
                    + article.getHeroImage() + "/" + article.getHeroImageCaption() + "/" + article.getGalleryId());
            // A German title exists, so it is the one returned.
            assertEquals("D", article.getTitleForLocale(Locale.GERMAN));
            // There is no German body, so the English one is returned in its place.
            assertEquals("B", article.getBodyForLocale(Locale.GERMAN));
            assertEquals(Long.valueOf(4), article.getTags().get("y"));
            // The tag values 1 and 4 sum to 5.
            assertEquals(5, article.getTagSum());

            Place place = value("multipass/p", Place.class);
            assertEquals("l/w/i/P/Q", place.getLocation() + "/" + place.getWeb() + "/" + place.getImage() + "/"
                    + place.getTitleForLocale(Locale.ENGLISH) + "/" + place.getBodyForLocale(Locale.ENGLISH));
            assertEquals("Stop", place.getTransit().get("t").getName());
            assertEquals("k", place.getTransit().get("t").getLink());

            // a bean is written through its getters, without those marked to be left out
            db("articles/copy").a(article.setKey("copy"), null);
            // Reading the copy as a Map shows exactly what was stored: key and newestTimestamp are
            // absent, while title is the same nested map as in the source.
            Map<?, ?> written = value("articles/copy", Map.class);
            assertNull(written.get("key"));
            assertNull(written.get("newestTimestamp"));
            assertEquals(value("articles/a", Map.class).get("title"), written.get("title"));
            // Reading the same copy as an Article completes the round trip.
            assertEquals("Ben", value("articles/copy", Article.class).getAuthor());

            try {
                // Converting a plain string value into a bean throws IllegalArgumentException, and
                // its message includes the value.
                value("chat/c/text", Comment.class);
                fail("a text can't be read as a comment");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("Hi"));
            }
        } finally {
            System.clearProperty("firebase.data");
        }
    }
}
