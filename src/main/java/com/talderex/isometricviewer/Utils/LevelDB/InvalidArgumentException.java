/*
 * A checked exception with a message and no cause or other data.
 */
package com.talderex.isometricviewer.Utils.LevelDB;

/** Thrown by the native LevelDB calls. */
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
