/*
 * Base class for the app's Robolectric tests. Before each test it resets static singletons by
 * reflection, so every test gets a new backend, database and no signed-in user. It then offers
 * helpers to seed database paths, advance the main looper, launch the launcher activity, follow
 * started activities, pick tabs, and read list items and texts. Tests usually seed data with db,
 * then call startMain or launch, then idle before asserting. Many helpers advance the looper by
 * fixed amounts, so results depend on pending work finishing within those times.
 */
package de.lanbevan.multioberhausen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.a.e_2;
import com.google.firebase.a.g_2;
import com.google.firebase.c_2;

import de.lanbevan.multioberhausen.content.BackendManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts each test on a new backend (a new Firebase app, so a new database and no user) and runs
 * the app from the launcher activity named in the manifest.
 */
public abstract class AppHarness {
    protected Application app;

    @Before
    public void freshBackend() throws Exception {
        // Setting these statics to null and false discards what the previous test left behind: its
        // backend, its default app with its database and user, and its locale flag.
        setStatic(BackendManager.class, "instance", null);
        setStatic(c_2.class, "defaultApp", null);
        setStatic(de.lanbevan.multioberhausen.ui.BaseActivity.class, "localeChanged", false);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void resetLocale() {
        // Tests may change the default locale; restoring English keeps later tests on English
        // strings.
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Works on private static fields; a wrong name throws NoSuchFieldException, which fails the
     * test instead of silently skipping the reset.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Refers to a path in the database of whichever default app exists at call time.
     */
    protected static e_2 db(String path) {
        return g_2.a(c_2.d()).a(path);
    }

    /**
     * Runs main-looper tasks that fall due within the given time, advancing the shadow clock; for
     * example, idle(1000) also runs runnables posted with delays of up to one second.
     */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Pairs the arguments as key then value, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd count
     * throws ArrayIndexOutOfBoundsException on the last key, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Starts the launcher activity as a device would. */
    protected Activity launch() throws Exception {
        // Resolves the launcher activity through the manifest, as a device's home screen would,
        // instead of naming a class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup drives the activity through create, start, resume and visible; the idle that
        // follows lets its posted work run.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        idle(100);
        return activity;
    }

    /** Opens the activity that the given one started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started activity can be followed
        // only once; if nothing was started it returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        // One second lets the new activity's database listeners deliver before the caller asserts.
        idle(1000);
        return activity;
    }

    /** Through the splash with the right pin already saved, to the main screen. */
    protected de.lanbevan.multioberhausen.ui.MainActivity startMain() throws Exception {
        // The same pin goes into the config node and the saved settings, which is what makes the
        // saved pin the right one for the splash.
        db("config").a(map("pin", "1234"), null);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("pin", "1234").commit();
        Activity splash = launch();
        // Two more seconds give the splash time to start the main activity before it is followed.
        idle(2000);
        return follow(splash, de.lanbevan.multioberhausen.ui.MainActivity.class);
    }

    /** Selects a tab of the main screen and returns its fragment's view. */
    protected static View tab(de.lanbevan.multioberhausen.ui.MainActivity main, int position) {
        androidx.viewpager.widget.ViewPager pager = main.findViewById(R.id.container);
        pager.setCurrentItem(position);
        idle(1000);
        // Relies on the pager adapter's getCurrentFragment to reach the view of the fragment just
        // selected.
        return ((de.lanbevan.multioberhausen.ui.MainActivity.SectionsPagerAdapter) pager.getAdapter())
                .getCurrentFragment().getView();
    }

    /** Lets an outside app take https view intents, so the app's resolveActivity finds one. */
    protected void handleViewIntents() {
        // Any component with an ACTION_VIEW filter for https in the default category is enough for
        // resolveActivity to return a match; the browser's name is arbitrary.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** The items a list shows, top first, each as the view the adapter bound. */
    protected static List<View> items(RecyclerView recycler) {
        // Measuring and laying out at 1080 by 100000 pixels lets the RecyclerView bind every item
        // at once, so each position has a holder; a list taller than that would leave a holder
        // null and the loop would throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 100000);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            items.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        }
        return items;
    }

    /** The first view of the type in the tree, root included. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth first, parent before children; returns null when nothing in the tree matches.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if it is
        // not found.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
