// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not
// obtainable here): handed to onCancelled when a read fails; the app reads nothing from it.
package com.google.firebase.database;

public class DatabaseError {

    DatabaseError() {
    }
}
