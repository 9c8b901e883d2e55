// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not
// obtainable here): why a read was cancelled.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
