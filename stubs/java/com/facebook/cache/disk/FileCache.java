// Stand-in for com.facebook.cache.disk.FileCache.
package com.facebook.cache.disk;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.cache.common.CacheKey;

public interface FileCache {
    boolean hasKey(CacheKey key);

    BinaryResource getResource(CacheKey key);
}
