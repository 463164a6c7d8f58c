// Firebase stand-in: a reference to a path of the in-memory database; also a query in key order.
package com.google.firebase.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class e_2 extends l {
    /** Told when a write has been applied; error is null on success. */
    public interface a_2 {
        void a(c_2 error, e_2 ref);
    }

    private static long lastPushTime;
    private static int pushCounter;

    e_2(g_2 database, List<String> path) {
        super(database, path, null);
    }

    /** The reference at a path below this one. */
    public e_2 a(String childPath) {
        List<String> child = new ArrayList<>(path);
        child.addAll(g_2.split(childPath));
        return new e_2(database, child);
    }

    /** A child with a new unique key; keys sort in the order they were made. */
    public e_2 a() {
        long now = System.currentTimeMillis();
        String key;
        synchronized (e_2.class) {
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCounter = 0;
            }
            // Keys here are a dash, 12 hex digits of the millisecond time and 6 of a counter,
            // unlike Firebase push IDs of 20 characters ending in random ones.
            key = String.format("-%012x%06x", lastPushTime, pushCounter++);
        }
        return a(key);
    }

    public e_2 c() {
        return new e_2(database, Collections.<String>emptyList());
    }

    /** The last segment of the path; null at the root. */
    public String e() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes a value (a bean through its getters); null removes it. */
    public void a(Object value, a_2 listener) {
        database.write(this, Values.write(value), listener);
    }

    public void a(a_2 listener) {
        database.write(this, null, listener);
    }

    public void b() {
        database.write(this, null, null);
    }

    /** Keep-synced is accepted; the whole database is always in memory. */
    public void a(boolean keepSynced) {
    }

    @Override
    public String toString() {
        // Gives only the path, as "/a/b", unlike Firebase, whose reference prints as a full URL
        // with the database host.
        return "/" + String.join("/", path);
    }
}
