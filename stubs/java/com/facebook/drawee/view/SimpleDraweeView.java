// Stand-in for com.facebook.drawee.view.SimpleDraweeView: an ImageView whose controller loads its image.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {
    private final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchy(this);
    private DraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    /**
     * XML drawee attributes such as a placeholder are not read here, unlike the real view.
     */
    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).setOldController(controller).build());
    }

    public void setController(DraweeController draweeController) {
        controller = draweeController;
        if (controller != null) controller.setHierarchy(hierarchy);
    }

    public DraweeController getController() {
        return controller;
    }

    public GenericDraweeHierarchy getHierarchy() {
        return hierarchy;
    }
}
