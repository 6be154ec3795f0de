// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseReference: a path
// in the database stand-in's tree; writes change the tree, save its file and complete at once.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    /** @param pathString one key or several joined by slashes */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/"))
            if (!key.isEmpty())
                childPath.add(key);
        return new DatabaseReference(db, childPath);
    }

    /** a child under a new unique key that sorts after the keys pushed before */
    public DatabaseReference push() {
        return child(Values.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** @param update values by child paths, which may hold slashes; all are written at once */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            values.put(child(e.getKey()).path, e.getValue());
        return write(values);
    }

    /**
     * The handler runs once, on the calling thread, with the stored value; Firebase runs
     * doTransaction off the main thread and may repeat it.
     */
    public void runTransaction(Transaction.Handler handler) {
        db.transact(this, handler);
    }

    /**
     * The tree and file change before this returns, and the Task is already successful; Firebase
     * completes it only when the server confirms.
     */
    private Task<Void> write(Map<List<String>, Object> values) {
        db.write(values);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    /** the database file's URL followed by the path */
    @Override
    public String toString() {
        return path.isEmpty() ? db.url() : db.url() + "/" + String.join("/", path);
    }
}
