/*
 * Subclasses set handle and implement releaseHandle; zeroing handle after release makes a second
 * close do nothing.
 */
package com.talderex.isometricviewer.util;

/** Owns a native handle (0 = none) that close() releases once. */
public abstract class NativeResource {
    protected long handle;

    protected abstract void releaseHandle(long handle);

    public void close() {
        if (handle != 0) {
            releaseHandle(handle);
            handle = 0;
        }
    }

    public long getHandle() {
        return handle;
    }
}
