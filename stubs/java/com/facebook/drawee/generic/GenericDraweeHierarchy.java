// Stand-in for com.facebook.drawee.generic.GenericDraweeHierarchy: what the view shows, the placeholder
// until an image arrives.
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GenericDraweeHierarchy {
    private final ImageView view;
    private Drawable placeholder;
    private boolean hasImage;

    public GenericDraweeHierarchy(ImageView view) {
        this.view = view;
    }

    public void setPlaceholderImage(int resourceId) {
        placeholder = view.getContext().getDrawable(resourceId);
        if (!hasImage) view.setImageDrawable(placeholder);
    }

    public void reset() {
        hasImage = false;
        view.setImageDrawable(placeholder);
    }

    /**
     * Ignores progress and immediate, so the image never fades in as the real hierarchy's can.
     */
    public void setImage(Drawable drawable, float progress, boolean immediate) {
        hasImage = true;
        view.setImageDrawable(drawable);
    }
}
