/*
 * Signs this installation into FirebaseAuth with credentials stored in the "GaldevexPref"
 * preferences under STR1 and STR2. If either is missing, it makes a new username from this
 * object's toString and a random UUID password, then asks both to create the account and to sign
 * in. Otherwise it only signs in. The email is always the username plus ".com". Any successful
 * create or sign-in calls RemoteConfig.fetchConfig. All of this is asynchronous, so the
 * constructor returns before any result arrives.
 */
package galdevex.com.adi.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import java.util.UUID;

import galdevex.com.chat.RemoteConfig;

public class FirebaseLogin {
    /**
     * Static, so the last activity passed in is kept for the whole class.
     */
    public static Activity activity;
    private SharedPreferences prefs;
    private String username;
    private String password;
    /**
     * Shared by the completion callbacks, each of which takes a fresh editor before writing.
     */
    private SharedPreferences.Editor editor;

    public FirebaseLogin(Activity activity) {
        FirebaseLogin.activity = activity;
        System.out.println("================================================");
        try {
            prefs = activity.getSharedPreferences("GaldevexPref", Context.MODE_PRIVATE);
            FirebaseAuth mAuth = FirebaseAuth.getInstance();

            // Both keys must be present for the saved pair to be reused; if either is missing,
            // both values are regenerated.
            username = prefs.getString("STR1", null);
            password = prefs.getString("STR2", null);

            //IMPORTANT : Only create one Account per an Installation
            if (username == null | password == null) {
                username = this.toString();
                password = UUID.randomUUID().toString();

                // Creation and sign-in are sent back to back, and the sign-in does not wait for
                // creation to finish. Either success stores the pair and fetches remote config,
                // since a created account is signed in.
                mAuth.createUserWithEmailAndPassword(username + ".com", password)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    System.out.println("Success Register");
                                    editor = prefs.edit();
                                    editor.putString("STR1", username);
                                    editor.putString("STR2", password);
                                    editor.apply();
                                    RemoteConfig.fetchConfig();
                                } else {
                                    System.out.println("Error: " + task.getException());
                                }
                            }
                        });

                // This listener is bound to the activity, so it is dropped if the activity stops
                // first. The create listener above has no such binding.
                mAuth.signInWithEmailAndPassword(username + ".com", password)
                        .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    System.out.println("Success");
                                    editor = prefs.edit();
                                    editor.putString("STR1", username);
                                    editor.putString("STR2", password);
                                    editor.apply();
                                    RemoteConfig.fetchConfig();
                                } else {
                                    System.out.println("Error: " + task.getException());
                                }
                            }
                        });
            } else
                mAuth.signInWithEmailAndPassword(username + ".com", password)
                        .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                // Credentials already came from preferences, so success only
                                // fetches the remote config.
                                if (task.isSuccessful()) {
                                    System.out.println("Success");
                                    RemoteConfig.fetchConfig();
                                } else {
                                    System.out.println("Error: " + task.getException());
                                }
                            }
                        });

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("User: " + username);
        // Only a mask or null is printed, never the stored password.
        System.out.println("Pass: " + (password == null ? null : "********"));
        System.out.println("================================================");
    }
}
