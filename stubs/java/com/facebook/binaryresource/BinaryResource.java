// Stand-in for com.facebook.binaryresource.BinaryResource: bytes kept by the disk cache.
package com.facebook.binaryresource;

/**
 * Declares none of the real interface's methods, such as openStream or size.
 */
public interface BinaryResource {
}
