// Firebase stand-in: the realtime database, kept in memory on this device. Its content starts
// empty, or from the JSON file that the system property "firebase.data" names. Writes apply at
// once; listeners hear of them on the main thread, as from the real server.
package com.google.firebase.a;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class g_2 {
    private static final Map<com.google.firebase.c_2, g_2> instances = new HashMap<>();

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private final Set<String> unreadable = new HashSet<>();
    private Object root;

    /** The database of the app, loaded on first use. */
    public static synchronized g_2 a(com.google.firebase.c_2 app) {
        g_2 database = instances.get(app);
        if (database == null) {
            database = new g_2();
            String file = System.getProperty("firebase.data");
            if (file != null) {
                try {
                    database.root = fromJson(new JSONObject(
                            new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
                } catch (IOException | org.json.JSONException e) {
                    throw new IllegalStateException("Can't load " + file, e);
                }
            }
            instances.put(app, database);
        }
        return database;
    }

    /** Disk persistence is accepted; the content lives as long as the process. */
    public void a(boolean persistenceEnabled) {
    }

    public e_2 a(String path) {
        return new e_2(this, split(path));
    }

    /**
     * Read rules, as the server's: listeners that attach at or below an unreadable path are
     * cancelled with a permission error.
     */
    public synchronized void setReadable(String path, boolean readable) {
        if (readable) {
            unreadable.remove(String.join("/", split(path)));
        } else {
            unreadable.add(String.join("/", split(path)));
        }
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    static Object get(Object node, List<String> path) {
        for (String segment : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** The children of a value, ordered by key or by the value of the named child. */
    static Map<String, Object> children(Object value, final String orderBy) {
        Map<String, Object> ordered = new LinkedHashMap<>();
        if (!(value instanceof Map)) {
            return ordered;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderBy != null) {
            entries.sort((x, y) -> {
                int byChild = compare(get(x.getValue(), split(orderBy)), get(y.getValue(), split(orderBy)));
                return byChild != 0 ? byChild : x.getKey().compareTo(y.getKey());
            });
        }
        for (Map.Entry<String, Object> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return ordered;
    }

    /** null first, then false, true, numbers, strings and objects, as the server orders them. */
    private static int compare(Object x, Object y) {
        int rank = rank(x) - rank(y);
        if (rank != 0) return rank;
        if (x instanceof Boolean) return Boolean.compare((Boolean) x, (Boolean) y);
        if (x instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof String) return ((String) x).compareTo((String) y);
        return 0;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2
                : value instanceof String ? 3 : 4;
    }

    private static Object fromJson(Object json) throws org.json.JSONException {
        if (json instanceof JSONObject) {
            // Keys sort as plain strings in this stub, so "10" comes before "2", unlike Firebase,
            // which puts keys that parse as 32-bit integers first and orders them by number.
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = fromJson(((JSONObject) json).get(key));
                if (value != null) map.put(key, value);
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            Map<String, Object> map = new TreeMap<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                map.put(String.valueOf(i), fromJson(((JSONArray) json).get(i)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : Values.write(json);
    }

    /** A copy of node with value put at path; empty objects disappear. */
    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(map.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            map.remove(path.get(depth));
        } else {
            map.put(path.get(depth), child);
        }
        return map.isEmpty() ? null : map;
    }

    synchronized void write(final e_2 ref, Object value, final e_2.a_2 listener) {
        root = put(root, ref.path, 0, value);
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update();
        }
        if (listener != null) {
            mainThread.post(() -> listener.a(null, ref));
        }
    }

    synchronized void listen(l query, Object listener) {
        final Registration registration = new Registration(query, listener);
        boolean denied = unreadable.contains("");
        for (int depth = 1; depth <= query.path.size(); depth++) {
            denied |= unreadable.contains(String.join("/", query.path.subList(0, depth)));
        }
        if (denied) {
            final c_2 error = new c_2("Permission denied: /" + String.join("/", query.path));
            mainThread.post(() -> {
                if (listener instanceof o) ((o) listener).a(error);
                else ((a_2) listener).a(error);
            });
            return;
        }
        registrations.add(registration);
        registration.update();
    }

    synchronized void unlisten(Object listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    /** One attached listener and what it has been told so far. */
    private final class Registration {
        final l query;
        final Object listener;
        boolean told;
        Object value;
        Map<String, Object> children = new LinkedHashMap<>();

        Registration(l query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Object now = get(root, query.path);
            if (listener instanceof o) {
                if (!told || !Objects.equals(now, value)) {
                    told = true;
                    value = now;
                    final b_2 snapshot = new b_2(key(), now, query.orderBy);
                    deliver(() -> ((o) listener).a(snapshot));
                }
                return;
            }
            final a_2 childListener = (a_2) listener;
            Map<String, Object> next = children(now, query.orderBy);
            for (Map.Entry<String, Object> old : children.entrySet()) {
                if (!next.containsKey(old.getKey())) {
                    final b_2 snapshot = new b_2(old.getKey(), old.getValue(), null);
                    deliver(() -> childListener.a(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> child : next.entrySet()) {
                final b_2 snapshot = new b_2(child.getKey(), child.getValue(), null);
                final String previousKey = previous;
                if (!children.containsKey(child.getKey())) {
                    deliver(() -> childListener.a(snapshot, previousKey));
                } else if (!Objects.equals(children.get(child.getKey()), child.getValue())) {
                    deliver(() -> childListener.b(snapshot, previousKey));
                }
                previous = child.getKey();
            }
            children = next;
        }

        private String key() {
            return query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        }

        /** Runs on the main thread, unless the listener has been removed by then. */
        private void deliver(final Runnable event) {
            mainThread.post(() -> {
                boolean attached;
                synchronized (g_2.this) {
                    attached = registrations.contains(this);
                }
                if (attached) event.run();
            });
        }
    }
}
