// Stand-in for com.facebook.imagepipeline.cache.DefaultCacheKeyFactory: the encoded image's key is its
// source URI.
package com.facebook.imagepipeline.cache;

import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.request.ImageRequest;

public class DefaultCacheKeyFactory {
    private static final DefaultCacheKeyFactory INSTANCE = new DefaultCacheKeyFactory();

    public static DefaultCacheKeyFactory getInstance() {
        return INSTANCE;
    }

    public CacheKey getEncodedCacheKey(ImageRequest request, Object callerContext) {
        String uri = request.getSourceUri().toString();
        // Compared by identity, not by URI string as the real key is.
        return () -> uri;
    }
}
