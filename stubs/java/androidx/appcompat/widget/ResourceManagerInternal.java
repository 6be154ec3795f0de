// Stand-in for androidx.appcompat.widget.ResourceManagerInternal: drawables come from the platform.
package androidx.appcompat.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceManagerInternal {
    private static final ResourceManagerInternal INSTANCE = new ResourceManagerInternal();

    public static ResourceManagerInternal get() {
        return INSTANCE;
    }

    public Drawable getDrawable(Context context, int resId) {
        // Plain Context.getDrawable, without the tinting the real class applies.
        return context.getDrawable(resId);
    }
}
