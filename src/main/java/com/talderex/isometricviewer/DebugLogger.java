/*
 * Collects text for a frame through chained append calls that each return the logger, then hands
 * the live builder to the renderer, which draws it and clears it. With the flag off, the builder
 * is never created, so getBuffer returns null.
 */
package com.talderex.isometricviewer;

/**
 * Singleton text buffer for the on-screen debug overlay. Every method does nothing unless
 * WorldConstants.DEBUG is set.
 */
public class DebugLogger {

    private StringBuilder buffer;

    private DebugLogger() {
        if (WorldConstants.DEBUG)
            buffer = new StringBuilder();
    }

    public static DebugLogger getInstance() {
        return DebugLogger.InstanceHolder.instance;
    }

    /**
     * Casts to int, so the fraction is truncated: 1234.9 appends 1234.
     */
    public DebugLogger appendFloat(float value) {
        if (WorldConstants.DEBUG)
            buffer.append((int)value);
        return this;
    }

    public DebugLogger appendInt(int value) {
        if (WorldConstants.DEBUG)
            buffer.append(value);
        return this;
    }

    public DebugLogger appendLong(long value) {
        if (WorldConstants.DEBUG)
            buffer.append(value);
        return this;
    }

    public DebugLogger appendString(String value) {
        if (WorldConstants.DEBUG)
            buffer.append(value);
        return this;
    }

    public void clear() {
        if (WorldConstants.DEBUG)
            buffer.delete(0, buffer.length());
    }

    /**
     * The newline comes before the value, so text built only from appendLine starts with an empty
     * line.
     */
    public DebugLogger appendLine(String value) {
        if (WorldConstants.DEBUG)
            buffer.append("\n").append(value);
        return this;
    }

    public StringBuilder getBuffer() {return buffer;}

    // Initialized on demand, also thread-safe.
    private static class InstanceHolder {
        static final DebugLogger instance = new DebugLogger();
    }
}
