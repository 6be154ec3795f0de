// Stand-in for Firebase Realtime Database's com.google.firebase.database.Query: children ordered by
// a child's value (null, false, true, numbers, strings, objects), ties by key, cut by
// startAt/endAt on (value, key) and by limitToFirst/limitToLast; value listeners on the result.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object[] start;
    private final Object[] end;
    private final int limit;
    private final boolean fromLast;

    Query(FirebaseDatabase db, List<String> path) {
        this(db, path, null, null, null, 0, false);
    }

    private Query(FirebaseDatabase db, List<String> path, String orderBy, Object[] start, Object[] end, int limit, boolean fromLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    /**
     * A later call replaces the ordering, unlike Firebase, which throws when orderBy is called
     * twice on a query.
     */
    public Query orderByChild(String path) {
        return new Query(db, this.path, path, start, end, limit, fromLast);
    }

    public Query startAt(double value, String key) {
        return new Query(db, path, orderBy, new Object[]{value, key}, end, limit, fromLast);
    }

    public Query endAt(double value, String key) {
        return new Query(db, path, orderBy, start, new Object[]{value, key}, limit, fromLast);
    }

    /**
     * A limit of 0 or less means no limit here, and a later limit replaces an earlier one;
     * Firebase throws for a limit that is not positive or is set twice.
     */
    public Query limitToFirst(int limit) {
        return new Query(db, path, orderBy, start, end, limit, false);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, start, end, limit, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    String spec() {
        return path + " " + orderBy + " " + Arrays.toString(start) + " " + Arrays.toString(end) + " " + limit + " " + fromLast;
    }

    /** The children of value that the query selects, in its order; value itself for a plain reference. */
    @SuppressWarnings("unchecked")
    Object select(Object value) {
        if (!(value instanceof Map) || orderBy == null && start == null && end == null && limit == 0)
            return value;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        children.sort((a, b) -> {
            int c = Values.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : Values.KEYS.compare(a.getKey(), b.getKey());
        });
        children.removeIf(e -> start != null && compareTo(e, start) < 0 || end != null && compareTo(e, end) > 0);
        if (limit > 0 && children.size() > limit)
            children = fromLast ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children)
            out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object orderValue(Object child) {
        if (orderBy != null)
            for (String key : orderBy.split("/"))
                child = child instanceof Map ? ((Map<?, ?>) child).get(key) : null;
        return orderBy == null ? null : child;
    }

    /** a child against a (value, key) bound; a null key bounds by the value alone */
    private int compareTo(Map.Entry<String, Object> child, Object[] bound) {
        int c = Values.compareValues(orderValue(child.getValue()), bound[0]);
        return c != 0 || bound[1] == null ? c : Values.KEYS.compare(child.getKey(), (String) bound[1]);
    }
}
