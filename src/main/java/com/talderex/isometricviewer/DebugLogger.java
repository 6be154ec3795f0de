package com.talderex.isometricviewer;

/**
 * Singleton text buffer for the on-screen debug overlay. Every method does nothing unless
 * WorldConstants.flagUnused is set.
 */
public class DebugLogger {

    private StringBuilder buffer;

    /**
     * When the flag is false the buffer is never created, so getBuffer returns null.
     */
    private DebugLogger() {
        if (WorldConstants.flagUnused)
            buffer = new StringBuilder();
    }

    public static DebugLogger getInstance() {
        return DebugLogger.InstanceHolder.instance;
    }

    public DebugLogger appendFloat(float value) {
        // The cast truncates toward zero, so 12.9 is written as 12.
        if (WorldConstants.flagUnused)
            buffer.append((int)value);
        return this;
    }

    public DebugLogger appendInt(int value) {
        if (WorldConstants.flagUnused)
            buffer.append(value);
        return this;
    }

    public DebugLogger appendLong(long value) {
        if (WorldConstants.flagUnused)
            buffer.append(value);
        return this;
    }

    public DebugLogger appendString(String value) {
        if (WorldConstants.flagUnused)
            buffer.append(value);
        return this;
    }

    public void clear() {
        if (WorldConstants.flagUnused)
            buffer.delete(0, buffer.length());
    }

    public DebugLogger appendLine(String value) {
        if (WorldConstants.flagUnused)
            buffer.append("\n").append(value);
        return this;
    }

    public StringBuilder getBuffer() {return buffer;}

    // Initialized on demand, also thread-safe.
    private static class InstanceHolder {
        static final DebugLogger instance = new DebugLogger();
    }
}
