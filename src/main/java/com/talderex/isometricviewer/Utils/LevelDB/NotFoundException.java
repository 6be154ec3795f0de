/*
 * A checked exception carrying only a message; callers must handle or declare it.
 */
package com.talderex.isometricviewer.Utils.LevelDB;

/** Thrown by the native LevelDB calls. */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
