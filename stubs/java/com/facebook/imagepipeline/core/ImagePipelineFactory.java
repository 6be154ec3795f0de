// Stand-in for com.facebook.imagepipeline.core.ImagePipelineFactory: the images loaded here are local,
// so the main file cache holds an entry exactly when the key's file:// URI names an existing file.
package com.facebook.imagepipeline.core;

import android.net.Uri;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.FileCache;

import java.io.File;

public class ImagePipelineFactory {
    private static final ImagePipelineFactory INSTANCE = new ImagePipelineFactory();

    private final FileCache mainFileCache = new FileCache() {
        private File file(CacheKey key) {
            Uri uri = Uri.parse(key.getUriString());
            return "file".equals(uri.getScheme()) && uri.getPath() != null ? new File(uri.getPath()) : null;
        }

        @Override
        public boolean hasKey(CacheKey key) {
            File f = file(key);
            return f != null && f.isFile();
        }

        @Override
        public BinaryResource getResource(CacheKey key) {
            // The resource is the source file itself, not a copy held in a disk cache as in the
            // real pipeline.
            return hasKey(key) ? FileBinaryResource.create(file(key)) : null;
        }
    };

    public static ImagePipelineFactory getInstance() {
        return INSTANCE;
    }

    public FileCache getMainFileCache() {
        return mainFileCache;
    }
}
