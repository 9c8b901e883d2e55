// Stand-in for com.google.firebase.auth.AuthResult (Firebase Authentication, not obtainable here):
// the result type of a sign-in or account creation; the app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
