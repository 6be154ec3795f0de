// Stand-in for Firebase Realtime Database's com.google.firebase.database.DataSnapshot: a copy of the
// data at a reference (a query's children in the query's order).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** @return a Map, Long, Double, Boolean or String; null when nothing is there */
    public Object getValue() {
        // Gives a Map even for keys 0, 1, 2, where Firebase returns a List when the keys look like
        // array indices.
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.convert(value, valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object v = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size()))
            v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        return new DataSnapshot(childRef, v);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
