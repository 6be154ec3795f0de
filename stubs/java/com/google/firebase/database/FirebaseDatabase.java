// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase: the whole
// database is a JSON tree in this process, read from the file that the system property
// firebase.database.file names (empty and kept in memory when unset) and written back after each
// change. Value listeners get their data on the main thread, and again after each change under
// their path.
package com.google.firebase.database;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final File file;
    /** TreeMaps in key order, Long, Double, Boolean and String; null when empty */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean delivered;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            String path = System.getProperty("firebase.database.file");
            instance = new FirebaseDatabase(path == null || path.isEmpty() ? null : new File(path));
        }
        return instance;
    }

    private FirebaseDatabase(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                root = Values.normalize(Values.fromJson(new JSONTokener(json).nextValue()));
            } catch (IOException | JSONException e) {
                throw new DatabaseException("Cannot read " + file + ": " + e);
            }
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    String url() {
        return file == null ? "memory:" : file.getAbsoluteFile().toURI().toString();
    }

    static void onMainThread(Runnable r) {
        new android.os.Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return Values.copy(node);
    }

    /** Sets each path to its value (null removes it), saves the file and tells the listeners. */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> e : values.entrySet())
            root = put(root, e.getKey(), 0, Values.normalize(e.getValue()));
        if (file != null) {
            try {
                Object json = root == null ? new JSONObject() : Values.toJson(root);
                Files.write(file.toPath(), ((JSONObject) json).toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new DatabaseException("Cannot write " + file + ": " + e);
            }
        }
        for (Registration r : registrations)
            for (List<String> changed : values.keySet())
                if (related(r.query.path, changed)) {
                    deliver(r);
                    break;
                }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size())
            return value;
        if (!(node instanceof Map)) {
            if (value == null)
                return node;
            node = Values.newMap();
        }
        Map<String, Object> map = (Map<String, Object>) node;
        String key = path.get(i);
        Object child = put(map.get(key), path, i + 1, value);
        if (child == null)
            map.remove(key);
        else
            map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        registrations.add(r);
        deliver(r);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.spec().equals(query.spec()));
    }

    /** Posts the query's current data to its listener, unless removed by then or unchanged. */
    private void deliver(Registration r) {
        onMainThread(() -> {
            Object value;
            synchronized (this) {
                if (!registrations.contains(r))
                    return;
                value = r.query.select(get(r.query.path));
                if (r.delivered && Objects.equals(value, r.last))
                    return;
                r.delivered = true;
                r.last = value;
                if (r.once)
                    registrations.remove(r);
            }
            r.listener.onDataChange(new DataSnapshot(r.query.getRef(), value));
        });
    }

    void transact(DatabaseReference ref, Transaction.Handler handler) {
        Transaction.Result result;
        Object value;
        synchronized (this) {
            result = handler.doTransaction(new MutableData(get(ref.path)));
            if (result.success)
                write(Collections.singletonMap(ref.path, result.value));
            value = get(ref.path);
        }
        onMainThread(() -> handler.onComplete(null, result.success, new DataSnapshot(ref, value)));
    }
}
