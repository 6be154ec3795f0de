// Stand-in for com.facebook.imagepipeline.request.ImageRequest: an image's source and decoding size.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ResizeOptions;

public class ImageRequest {
    private final Uri sourceUri;
    private final ResizeOptions resizeOptions;

    protected ImageRequest(ImageRequestBuilder builder) {
        sourceUri = builder.getSourceUri();
        resizeOptions = builder.getResizeOptions();
    }

    public static ImageRequest fromUri(Uri uri) {
        return uri == null ? null : ImageRequestBuilder.newBuilderWithSource(uri).build();
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public ResizeOptions getResizeOptions() {
        return resizeOptions;
    }
}
