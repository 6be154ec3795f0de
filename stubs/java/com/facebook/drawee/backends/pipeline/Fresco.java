// Stand-in for com.facebook.drawee.backends.pipeline.Fresco: keeps the application context from which
// the controllers load images.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    static Context context;

    public static void initialize(Context context) {
        Fresco.context = context.getApplicationContext();
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
