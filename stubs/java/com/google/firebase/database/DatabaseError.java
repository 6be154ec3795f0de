// Stand-in for Firebase Realtime Database's com.google.firebase.database.DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    /**
     * Firebase prefixes the message; this stub does not.
     */
    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
