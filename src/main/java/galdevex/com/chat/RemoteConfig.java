/*
 * Holds service configuration values in static fields and refreshes them with one read of the
 * Firebase Realtime Database root. fetchConfig copies each child value into its field and passes
 * the splash_bg value to saveSplashKey, which keeps it in the GaldevexPref shared preferences
 * under splash_key. loadSplashDrawable later reads that saved URL and downloads the image
 * synchronously into a circular drawable. Both preference methods go through
 * FirebaseLogin.activity, which must be set before they run.
 */
package galdevex.com.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import galdevex.com.adi.session.FirebaseLogin;

public class RemoteConfig {

    /**
     * Until a fetch succeeds, each field holds its own database key name; after that it holds the
     * value stored under that key.
     */
    public static String checkUsername = "check_username";
    public static String registerUser = "register_user";
    public static String forgetPassword = "forget_password";
    public static String uploadImage = "upload_image";
    public static String appKey = "appk";
    public static String apps = "apps";
    public static String env = "env";
    private static String splashBg = "splash_bg";

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    public static void fetchConfig(){

        try {

            FirebaseDatabase db  = FirebaseDatabase.getInstance();
            DatabaseReference rootReference = db.getReference();

            // A single-value listener reads the root once and then detaches, so later database
            // changes reach these fields only when fetchConfig runs again.
            rootReference.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try {
                        // Each field is looked up under its fixed key, so a later callback
                        // finds it again. An exception partway leaves the remaining fields
                        // unchanged.
                        checkUsername = snapshot.child("check_username").getValue().toString();
                        registerUser = snapshot.child("register_user").getValue().toString();
                        forgetPassword = snapshot.child("forget_password").getValue().toString();
                        uploadImage = snapshot.child("upload_image").getValue().toString();
                        appKey = snapshot.child("appk").getValue().toString();
                        apps = snapshot.child("apps").getValue().toString();
                        env = snapshot.child("env").getValue().toString();

                        // Runs last, so a failure on any earlier field also skips saving the
                        // splash URL.
                        saveSplashKey(snapshot.child(splashBg).getValue().toString());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    public static RoundedBitmapDrawable loadSplashDrawable(){
        try {
            // The URL read here is whatever saveSplashKey stored last, possibly during an earlier
            // run, since shared preferences persist.
            preferences = FirebaseLogin.activity.getSharedPreferences("GaldevexPref", Context.MODE_PRIVATE);
            String splash_key = preferences.getString("splash_key", null);

            if(splash_key !=null){
                // permitAll lets the HTTP request below run on the calling thread, even the main
                // thread, and the policy stays in force on that thread after this method returns.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                URL url = new URL(splash_key);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                //Decode Bitmap
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
                circularBitmapDrawable.setDither(true);
                circularBitmapDrawable.setCircular(true);
                circularBitmapDrawable.setFilterBitmap(true);
                return circularBitmapDrawable;
            }else{

                return null;
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Writes only a non-null key that differs from the stored one: with A stored, key A writes
     * nothing and key B replaces it; apply() commits in the background.
     */
    private static void saveSplashKey(String key){
        try {
            preferences = FirebaseLogin.activity.getSharedPreferences("GaldevexPref", Context.MODE_PRIVATE);
            String splash_key = preferences.getString("splash_key", null);

            if(splash_key==null && key!=null){
                editor = preferences.edit();
                editor.putString("splash_key",key);
                editor.apply();
            }else if(splash_key!=null && key!=null){
                if(!splash_key.equals(key)){
                    editor = preferences.edit();
                    editor.putString("splash_key",key);
                    editor.apply();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
