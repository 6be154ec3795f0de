// Part of the Firebase Realtime Database stand-in: the tree's values (JSON in and out, Firebase's
// key and value order, push keys) and their conversion into the app's classes through public
// setters and fields, skipping what @Exclude marks.
package com.google.firebase.database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

class Values {
    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Long x = intKey(a), y = intKey(b);
        if (x != null && y != null)
            return Long.compare(x, y);
        if (x != null || y != null)
            return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})"))
            return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    static Map<String, Object> newMap() {
        return new TreeMap<>(KEYS);
    }

    /** null, false, true, numbers, strings, objects; equal values compare 0 */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0)
            return c;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    /** 20 characters: the time in ms, then random ones counted up within the same ms */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63)
                lastRandom[i--] = 0;
            if (i >= 0)
                lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++)
                lastRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6)
            key[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < lastRandom.length; i++)
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    /** What Firebase stores: maps without empty children, Long for whole numbers, the server time. */
    static Object normalize(Object v) {
        if (v instanceof Map) {
            if (v.equals(ServerValue.TIMESTAMP))
                return System.currentTimeMillis();
            Map<String, Object> out = newMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null)
                    out.put(String.valueOf(e.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof List) {
            Map<String, Object> map = new HashMap<>();
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++)
                map.put(String.valueOf(i), list.get(i));
            return normalize(map);
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return ((Number) v).longValue();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (v == null || v instanceof Long || v instanceof Boolean || v instanceof String)
            return v;
        // Objects of the app's own classes are refused here; Firebase writes them through their
        // public getters and fields, skipping what @Exclude marks.
        throw new DatabaseException("Cannot store a value of type " + v.getClass().getName());
    }

    static Object copy(Object v) {
        if (!(v instanceof Map))
            return v;
        Map<String, Object> out = newMap();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static Object toJson(Object v) throws JSONException {
        if (!(v instanceof Map))
            return v;
        JSONObject out = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            out.put((String) e.getKey(), toJson(e.getValue()));
        return out;
    }

    /** A stored value as the given type: Firebase's number, string and map conversions, or a bean. */
    static Object convert(Object v, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || c == Object.class)
            return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            // Out-of-range values wrap here, so 4294967297 gives 1; Firebase throws
            // DatabaseException for a number outside int's range.
            if (c == Integer.class || c == int.class)
                return n.intValue();
            if (c == Long.class || c == long.class)
                return n.longValue();
            if (c == Double.class || c == double.class)
                return n.doubleValue();
            if (c == Float.class || c == float.class)
                return n.floatValue();
        }
        if (c.isInstance(v) && !(v instanceof Map) || c == boolean.class && v instanceof Boolean)
            return v;
        if (v instanceof Map && Map.class.isAssignableFrom(c)) {
            Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                out.put((String) e.getKey(), convert(e.getValue(), valueType));
            return out;
        }
        if (v instanceof Map && !c.isPrimitive() && !Number.class.isAssignableFrom(c) && c != String.class && c != Boolean.class)
            return toBean((Map<?, ?>) v, c);
        // Enums and Lists end here or in toBean with an exception, where Firebase turns a name
        // string into an enum constant and index-keyed data into a List.
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + c.getName());
    }

    private static Object toBean(Map<?, ?> map, Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = (String) e.getKey();
                String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                Method setter = null;
                for (Method m : c.getMethods())
                    if (m.getName().equals("set" + cap) && m.getParameterCount() == 1 && setter == null)
                        setter = m;
                Field field = field(c, name);
                if (excluded(setter) || excluded(method(c, "get" + cap)) || excluded(method(c, "is" + cap)) || excluded(field))
                    continue;
                if (setter != null)
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                else if (field != null && Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot make a " + c.getName() + " from the data: " + e);
        }
    }

    private static boolean excluded(java.lang.reflect.AnnotatedElement e) {
        return e != null && e.isAnnotationPresent(Exclude.class);
    }

    private static Method method(Class<?> c, String name) {
        try {
            return c.getMethod(name);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass())
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        return null;
    }
}
