// Stand-in for Firebase Realtime Database's com.google.firebase.database.FirebaseDatabase: the whole
// database is a JSON tree in this process, read from the file that the system property
// firebase.database.file names (empty and kept in memory when unset) and written back after each
// change. A single-value listener gets its data once, on the main thread, unless removed before.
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

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final File file;
    /** TreeMaps in key order, Long, Double, Boolean and String; null when empty */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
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

    /** Sets each path to its value (null removes it) and saves the file. */
    synchronized void write(Map<List<String>, Object> values) {
        // Paths are applied one after another, so a path and one of its ancestors may both be
        // given; Firebase's updateChildren throws DatabaseException for such overlapping paths.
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

    synchronized void listen(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        onMainThread(() -> {
            Object value;
            synchronized (this) {
                if (!registrations.remove(r))
                    return;
                value = r.query.select(get(r.query.path));
            }
            // onCancelled is never called here; Firebase calls it when a read is denied.
            r.listener.onDataChange(new DataSnapshot(r.query.getRef(), value));
        });
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.spec().equals(query.spec()));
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
