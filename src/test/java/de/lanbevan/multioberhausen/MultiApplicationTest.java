/*
 * Checks MultiApplication's shared OkHttpClient. Starting the app builds one client that Picasso
 * downloads through, and initNetworking keeps a client that already exists. Responses are
 * rewritten so that they are cached, and the cache size follows the size of the volume. Private
 * fields are read and reset by reflection, so each case controls whether initNetworking finds an
 * existing client.
 */
package de.lanbevan.multioberhausen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MultiApplicationTest extends AppHarness {

    private static Object get(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static OkHttpClient client() throws Exception {
        return (OkHttpClient) get(null, MultiApplication.class, "httpClient");
    }

    /**
     * Clears the client so initNetworking builds a new one, registers the given block count for
     * the okhttp cache directory, and returns the new cache's size; the expected values below
     * assume 4096-byte blocks.
     */
    private long cacheSizeForVolumeBlocks(int blocks) throws Exception {
        setStatic(MultiApplication.class, "httpClient", null);
        ShadowStatFs.registerStats(new File(app.getCacheDir(), "okhttp"), blocks, blocks, blocks);
        MultiApplication.getInstance().initNetworking();
        return client().cache().maxSize();
    }

    @Test
    public void startBuildsOneCachingClientThatPicassoUses() throws Exception {
        setStatic(MultiApplication.class, "httpClient", null);
        // Cleared so that Picasso.with returns the instance created during this launch rather than
        // one left by an earlier test.
        setStatic(Picasso.class, "singleton", null);
        launch();
        OkHttpClient client = client();
        assertNotNull(client);
        // Walks from Picasso's dispatcher to its downloader and then to that downloader's client
        // field, so the test can compare the very same object.
        Object downloader = get(get(Picasso.with(app), Picasso.class, "dispatcher"), Class.forName("com.squareup.picasso.Dispatcher"), "downloader");
        assertSame(client, get(downloader, downloader.getClass(), "client"));
        // A second call must keep the existing client rather than build another.
        MultiApplication.getInstance().initNetworking();
        assertSame(client, client());

        try (MockWebServer server = new MockWebServer()) {
            // The server forbids storing and sends an expired date; the assertions show the client
            // rewrites this to private with a max-age of 2419200 seconds (28 days) and drops
            // Expires.
            server.enqueue(new MockResponse().setBody("image").addHeader("Cache-Control", "no-store")
                    .addHeader("Expires", "Thu, 01 Jan 1970 00:00:00 GMT"));
            server.start();
            Request request = new Request.Builder().url(server.url("/1.jpg")).build();
            try (Response first = client.newCall(request).execute()) {
                assertEquals("private, max-age=2419200", first.header("cache-control"));
                assertNull(first.header("expires"));
                // Reading the body to the end lets the cache entry be written before the second
                // request.
                first.body().string();
            }
            try (Response second = client.newCall(request).execute()) {
                assertEquals("image", second.body().string());
                assertNotNull(second.cacheResponse());
            }
            // Only one request reached the server, so the second response came from the cache.
            assertEquals(1, server.getRequestCount());
        }
    }

    @Test
    public void cacheTakesTwoPercentOfTheVolumeWithinFiveToFiftyMegabytes() throws Exception {
        // 262144 blocks of 4096 bytes are 1 GiB, and a fiftieth (2%) is about 20.5 MiB, inside the
        // limits. 4194304 blocks (16 GiB) would give about 328 MiB and are capped at 50 MiB. 25600
        // blocks (100 MiB) give 2 MiB, which is raised to 5 MiB.
        assertEquals(262144L * 4096 / 50, cacheSizeForVolumeBlocks(262144));
        assertEquals(50L * 1024 * 1024, cacheSizeForVolumeBlocks(4194304));
        assertEquals(5L * 1024 * 1024, cacheSizeForVolumeBlocks(25600));
    }
}
