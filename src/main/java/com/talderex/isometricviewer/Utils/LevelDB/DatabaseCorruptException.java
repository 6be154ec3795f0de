/*
 * A checked exception carrying a message only, so callers must catch or declare it.
 */
package com.talderex.isometricviewer.Utils.LevelDB;

/** Thrown by the native LevelDB calls. */
public class DatabaseCorruptException extends Exception {
    public DatabaseCorruptException(String message) {
        super(message);
    }
}
