// Firebase stand-in: an immutable snapshot of a value in the in-memory database.
package com.google.firebase.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class b_2 {
    private final String key;
    private final Object value;
    private final String orderBy;

    b_2(String key, Object value, String orderBy) {
        this.key = key;
        this.value = value;
        this.orderBy = orderBy;
    }

    /** The last segment of the snapshot's path; null at the root. */
    public String b() {
        return key;
    }

    /** The children, in key order or in the order of the query's child. */
    public Iterable<b_2> c() {
        List<b_2> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : g_2.children(value, orderBy).entrySet()) {
            children.add(new b_2(child.getKey(), child.getValue(), null));
        }
        return children;
    }

    /** The snapshot at a path below this one; its value is null when nothing is there. */
    public b_2 a(String path) {
        List<String> segments = g_2.split(path);
        return new b_2(segments.get(segments.size() - 1), g_2.get(value, segments), null);
    }

    /** The value read as the given class; throws when it does not fit. */
    public <T> T a(Class<T> type) {
        return type.cast(Values.read(value, type));
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }
}
