// Stand-in for com.facebook.drawee.backends.pipeline.PipelineDraweeController: loads its request's
// image (res:///id, asset:///path, file://path or a content URI) with the platform decoder, at once,
// and hands it to the hierarchy; the hierarchy keeps its placeholder when loading fails.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PipelineDraweeController implements DraweeController {
    private final ImageRequest request;
    private final boolean autoPlayAnimations;

    PipelineDraweeController(ImageRequest request, boolean autoPlayAnimations) {
        this.request = request;
        this.autoPlayAnimations = autoPlayAnimations;
    }

    @Override
    public void setHierarchy(GenericDraweeHierarchy hierarchy) {
        if (hierarchy == null) return;
        hierarchy.reset();
        // Decodes on the calling thread, unlike the real controller, which loads in the background
        // and sets the image later.
        Drawable image = request == null ? null : fetch(Fresco.context, request.getSourceUri());
        if (image == null) return;
        hierarchy.setImage(image, 1f, true);
        if (autoPlayAnimations && image instanceof Animatable) ((Animatable) image).start();
    }

    private Drawable fetch(Context context, Uri uri) {
        String path = uri.getPath();
        try {
            if ("res".equals(uri.getScheme())) return context.getDrawable(Integer.parseInt(path.substring(1)));
            byte[] data;
            try (InputStream in = "asset".equals(uri.getScheme()) ? context.getAssets().open(path.substring(1))
                    : "file".equals(uri.getScheme()) ? new FileInputStream(path)
                    : context.getContentResolver().openInputStream(uri)) {
                data = in.readAllBytes();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            ResizeOptions resize = request.getResizeOptions();
            if (resize != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                while (options.outWidth / (options.inSampleSize * 2) >= resize.width
                        && options.outHeight / (options.inSampleSize * 2) >= resize.height) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
        } catch (IOException | RuntimeException e) {
            Log.w("PipelineDraweeController", "Failed to load " + uri, e);
            return null;
        }
    }
}
