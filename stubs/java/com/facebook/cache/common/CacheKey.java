// Stand-in for com.facebook.cache.common.CacheKey: names an entry of the disk cache by its URI.
package com.facebook.cache.common;

public interface CacheKey {
    String getUriString();
}
