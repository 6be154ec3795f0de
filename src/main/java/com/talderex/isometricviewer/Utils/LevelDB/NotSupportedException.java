/*
 * Unchecked, unlike the other LevelDB exceptions here, so callers need not declare it and it
 * travels up the stack without a catch.
 */
package com.talderex.isometricviewer.Utils.LevelDB;

/** Thrown by the native LevelDB calls for an operation they do not support. */
public class NotSupportedException extends RuntimeException {
    public NotSupportedException(String message) {
        super(message);
    }
}
