// Stand-in for com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeControllerBuilder {
    private ImageRequest request;
    private boolean autoPlayAnimations;

    PipelineDraweeControllerBuilder() {
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        request = uri == null ? null : ImageRequest.fromUri(uri);
        return this;
    }

    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean enabled) {
        autoPlayAnimations = enabled;
        return this;
    }

    // A new controller is built in any case, so the old one is simply left behind.
    public PipelineDraweeControllerBuilder setOldController(DraweeController oldController) {
        return this;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest imageRequest) {
        request = imageRequest;
        return this;
    }

    public PipelineDraweeController build() {
        return new PipelineDraweeController(request, autoPlayAnimations);
    }
}
