/*
 * Turns a color resource id into a ColorStateList, and hands drawable lookups straight to
 * ResourceManagerInternal. Below API 23, getColorStateList tries the per-Context cache first. It
 * then inflates the XML itself with ColorStateListInflaterCompat and stores what it gets. When
 * neither works it falls back to ContextCompat. Each cached entry remembers the Configuration it
 * was made under and is dropped at lookup once that no longer matches. Both cache methods take the
 * same lock, and isColorInt reuses one TypedValue per thread.
 */
package androidx.appcompat.content.res;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

/**
 * Resolves color state lists, caching each one per Context and resource id until the configuration
 * changes.
 */
@SuppressLint("RestrictedAPI")
public final class AppCompatResources {
    private static final String LOG_TAG = "AppCompatResources";

    /**
     * Each thread reuses one TypedValue, so isColorInt overwrites it on every call.
     */
    private static final ThreadLocal<TypedValue> TL_TYPED_VALUE = new ThreadLocal<>();

    /**
     * Weak keys let a Context be collected together with its cached lists. Every access goes
     * through sCacheLock, because neither map is thread-safe.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>>
            sCaches = new WeakHashMap<>(0);
    private static final Object sCacheLock = new Object();

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private AppCompatResources() {
    }

    /**
     * Only lists inflated here are ever cached. A resource that is a plain color int, or whose XML
     * throws while parsing, goes to the framework on every call and is never stored.
     */
    public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        // On API 23 and above the platform call is used, and the cache and local inflation are
        // skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        // A stale entry is removed during this lookup and counts as a miss, so the list is
        // inflated again under the new configuration.
        final ColorStateList tint = getCachedColorStateList(context, resId);
        if (tint != null) {
            // If we have a tint in the cache, return it immediately
            return tint;
        }

        final ColorStateList inflated = inflateColorStateList(context, resId);
        if (inflated != null) {
            // Remember the inflated list for later lookups
            addColorStateListToCache(context, resId, inflated);
            return inflated;
        }

        // Could not inflate it ourselves, so leave it to the framework
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Nothing here touches the color cache; the whole lookup, including a null result, comes from
     * ResourceManagerInternal.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * Returns null in two cases the caller handles alike: the id resolves to a color int, or
     * parsing throws. Any Exception is caught, not only XML errors, and the finally block closes
     * the parser on both the success and the failure path.
     */
    @Nullable
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A plain color value is not an XML resource, so getXml would fail on it. Returning null
        // hands it to the fallback.
        if (isColorInt(context, resId)) {
            return null;
        }

        final Resources r = context.getResources();
        // getXml sits outside the try, so an exception it throws goes to the caller rather than to
        // the log.
        final XmlResourceParser xmlParser = r.getXml(resId);

        try {
            return ColorStateListInflaterCompat.createFromXml(r, xmlParser, context.getTheme());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xmlParser.close();
        }
    }

    /**
     * True when the resolved type lies in the closed range TYPE_FIRST_COLOR_INT to
     * TYPE_LAST_COLOR_INT. The per-thread TypedValue is overwritten on every call, so nothing may
     * keep a reference to it across calls.
     */
    private static boolean isColorInt(@NonNull Context context, @ColorRes int resId) {
        final Resources r = context.getResources();
        final TypedValue value = getTypedValue();
        // Passing true resolves references, so an alias to a color still counts as a color.
        r.getValue(resId, value, true);

        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Returns null when the context has no map, the map is empty, the id is absent, or the
     * configuration differs. In the last case the entry is removed while the lock is still held,
     * so no other thread can read it meanwhile.
     */
    @Nullable
    private static ColorStateList getCachedColorStateList(@NonNull Context context, @ColorRes int resId) {
        synchronized (sCacheLock) {
            final SparseArray<CacheEntry> entries = sCaches.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // An entry is valid only under the configuration it was inflated with. A
                    // night-mode switch, for example, evicts it.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.value;
                    } else {
                        // If the configuration has changed, lets remove it from the cache
                        entries.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Creates the context's SparseArray on the first insert. The entry keeps the configuration
     * current at insertion, which getCachedColorStateList later compares with equals.
     */
    private static void addColorStateListToCache(@NonNull Context context, @ColorRes int resId,
                                @NonNull ColorStateList tintList) {
        synchronized (sCacheLock) {
            SparseArray<CacheEntry> entries = sCaches.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                sCaches.put(context, entries);
            }
            // append falls back to put when keys arrive out of order. A repeated id replaces the
            // earlier entry.
            entries.append(resId,
                    new CacheEntry(tintList, context.getResources().getConfiguration()));
        }
    }

    /**
     * Creates this thread's TypedValue on first use; later calls on the same thread return that
     * same object.
     */
    @NonNull
    private static TypedValue getTypedValue() {
        TypedValue tv = TL_TYPED_VALUE.get();
        if (tv == null) {
            tv = new TypedValue();
            TL_TYPED_VALUE.set(tv);
        }
        return tv;
    }

    /**
     * Pairs a list with the Configuration it was inflated under. Both fields are final, so a stale
     * entry is replaced, never updated.
     */
    private static class CacheEntry {
        final ColorStateList value;
        final Configuration configuration;

        CacheEntry(@NonNull ColorStateList csl, @NonNull Configuration config) {
            value = csl;
            configuration = config;
        }
    }
}
