// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Authentication, not obtainable here).
// There is no Firebase project behind it: account creation and email/password sign-in complete
// at once and successfully, so the app goes on to read its remote config.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return Tasks.<AuthResult>forResult(new AuthResult() { });
    }
}
