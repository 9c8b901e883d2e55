// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not
// obtainable here): the entry point that hands out a reference to the root of the tree.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
