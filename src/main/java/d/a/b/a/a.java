package d.a.b.a;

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
public final class a {
    private static final String a_4 = "AppCompatResources";

    /**
     * Each thread reuses one TypedValue, so e overwrites it on every call.
     */
    private static final ThreadLocal<TypedValue> b_3 = new ThreadLocal<>();

    /**
     * Weak keys let a Context be collected together with its cached lists. Every access goes
     * through d_4, because neither map is thread-safe.
     */
    private static final WeakHashMap<Context, SparseArray<a_2>>
            c = new WeakHashMap<>(0);
    private static final Object d_4 = new Object();

    private a() {
    }

    public static ColorStateList b(@NonNull Context context, @ColorRes int resId) {
        // On API 23 and above the platform call is used, and the cache and local inflation are
        // skipped.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }

        final ColorStateList tint = a(context, resId);
        if (tint != null) {
            // If we have a tint in the cache, return it immediately
            return tint;
        }

        final ColorStateList inflated = d(context, resId);
        if (inflated != null) {
            // Remember the inflated list for later lookups
            a(context, resId, inflated);
            return inflated;
        }

        // Could not inflate it ourselves, so leave it to the framework
        return ContextCompat.getColorStateList(context, resId);
    }

    @Nullable
    public static Drawable c(@NonNull Context context, @DrawableRes int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    @Nullable
    private static ColorStateList d(Context context, int resId) {
        // A plain color value is not an XML resource, so getXml would fail on it. Returning null
        // hands it to the fallback.
        if (e(context, resId)) {
            return null;
        }

        final Resources r = context.getResources();
        final XmlResourceParser xmlParser = r.getXml(resId);

        try {
            return ColorStateListInflaterCompat.createFromXml(r, xmlParser, context.getTheme());
        } catch (Exception e) {
            Log.e(a_4, "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            xmlParser.close();
        }
    }

    private static boolean e(@NonNull Context context, @ColorRes int resId) {
        final Resources r = context.getResources();
        final TypedValue value = a();
        // Passing true resolves references, so an alias to a color still counts as a color.
        r.getValue(resId, value, true);

        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    @Nullable
    private static ColorStateList a(@NonNull Context context, @ColorRes int resId) {
        synchronized (d_4) {
            final SparseArray<a_2> entries = c.get(context);
            if (entries != null && entries.size() > 0) {
                final a_2 entry = entries.get(resId);
                if (entry != null) {
                    // An entry is valid only under the configuration it was inflated with. A
                    // night-mode switch, for example, evicts it.
                    if (entry.b.equals(context.getResources().getConfiguration())) {
                        return entry.a;
                    } else {
                        // If the configuration has changed, lets remove it from the cache
                        entries.remove(resId);
                    }
                }
            }
        }
        return null;
    }

    private static void a(@NonNull Context context, @ColorRes int resId,
                                @NonNull ColorStateList tintList) {
        synchronized (d_4) {
            SparseArray<a_2> entries = c.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                c.put(context, entries);
            }
            // append falls back to put when keys arrive out of order. A repeated id replaces the
            // earlier entry.
            entries.append(resId,
                    new a_2(tintList, context.getResources().getConfiguration()));
        }
    }

    @NonNull
    private static TypedValue a() {
        TypedValue tv = b_3.get();
        if (tv == null) {
            tv = new TypedValue();
            b_3.set(tv);
        }
        return tv;
    }

    private static class a_2 {
        final ColorStateList a;
        final Configuration b;

        a_2(@NonNull ColorStateList csl, @NonNull Configuration config) {
            a = csl;
            b = config;
        }
    }
}
