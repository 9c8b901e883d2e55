/*
 * Login screen that reads a user id and password, saves them in the private "pref" preferences
 * when the remember switch is on, and passes them to SplashActivity as extras with register set to
 * false. onCreate must run first: it opens the preferences, creates the one editor that every save
 * method shares, binds the views and wires the listeners, then refills the fields from storage. If
 * a name and a password are stored and autologin is "quit", onCreate starts SplashActivity at
 * once, and setAutoLoginQuit and setAutoLoginOut write that flag. Before leaving for signup or
 * splash, the activity registers itself on the ObjData application object.
 */
package galdevex.com.adi.MainActivities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import galdevex.com.chat.FeedbackActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.session.FirebaseLogin;

public class LoginActivity extends AppCompatActivity
{
    SharedPreferences prefs;
    /**
     * One editor is made in onCreate and reused, and each writer below calls apply on it, so
     * calling a writer before onCreate fails on a null editor and only gets logged.
     */
    SharedPreferences.Editor editor;

    EditText    userEditText;
    EditText    passEditText;
    Switch      rememberSwitch;
    ImageButton passViewButton;
    TextView    forgetTextView;

    Intent      intent = null;

    /**
     * Tracks whether the password is shown as plain text. It starts false to match the masked
     * field, and only the eye button listener flips it.
     */
    boolean passwordVisible = false;

    /**
     * Writes the trimmed id and, when the switch is on, the trimmed password with rem set to true.
     * When the switch is off, name and pass are removed in the same edit and rem becomes false, so
     * onCreate later fills empty fields and auto login cannot fire. For example, the id " bob " is
     * stored as "bob".
     */
    private void saveCredentials()
    {
        try
        {
            editor.putString("name", userEditText.getText().toString().trim());

            if(rememberSwitch.isChecked())
            {
                editor.putString("pass", passEditText.getText().toString().trim());
                editor.putBoolean("rem", true);

                editor.apply();
            }
            else
            {
                editor.remove("name");
                editor.remove("pass");
                editor.putBoolean("rem", false);

                editor.apply();
            }
        }
        catch (Exception e)
        {
            // The top frame of a new Throwable is this statement, so the log shows the class, the
            // line of this print (not where the exception arose) and the exception text.
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }


    private void setForgetListener()
    {
        try
        {
            // Opens FeedbackActivity from the forgotten-password text, and this screen stays below
            // it on the back stack.
            forgetTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(new Intent(LoginActivity.this, FeedbackActivity.class));
                    }
                    catch (Exception e)
                    {
                        System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    private void setPassViewListener()
    {
        try
        {
            passViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try
                    {
                        // Swapping the transformation method switches between masked and raw text,
                        // and null shows the characters as typed.
                        if (!passwordVisible)
                        {
                            passwordVisible = true;

                            passEditText.setTransformationMethod(null);
                            // Changing the transformation method moves the cursor, so it is put
                            // back after the last character, as it is again in the masking branch.
                            passEditText.setSelection(passEditText.length());
                        }
                        else
                        {
                            passwordVisible = false;

                            passEditText.setTransformationMethod(new PasswordTransformationMethod());
                            passEditText.setSelection(passEditText.length());
                        }
                    }
                    catch (Exception e)
                    {
                        System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }


    /**
     * Must run after setContentView, because findViewById searches the current layout, and the
     * listener setup in onCreate relies on these fields.
     */
    private void bindViews()
    {
        try
        {
            userEditText = findViewById(R.id.UserEditText);
            passEditText = findViewById(R.id.PassEditText);
            rememberSwitch = findViewById(R.id.RemSwitch);
            passViewButton = findViewById(R.id.pass_view);
            forgetTextView = findViewById(R.id.ForgetTextView);
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Takes a View so it fits the android:onClick handler form. It registers this activity on
     * ObjData and then opens signup.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void On_CreateButton(View v)
    {
        try
        {
            ((ObjData)getApplicationContext()).setLoginActivity(this);
            openSignupActivity();
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void On_LoginButton(View v)
    {
        try
        {
            // A field counts as blank only when it is empty or exactly one space, so "  " (two
            // spaces) passes. The id is checked before the password, so only one error shows at a
            // time.
            if (userEditText.getText().toString().isEmpty() | userEditText.getText().toString().equals(" ")) {
                userEditText.setError("Please enter galdevex id");
            } else {
                if (passEditText.getText().toString().isEmpty() | passEditText.getText().toString().equals(" ")) {
                    passEditText.setError("Password can't be left blank");
                } else {
                    ((ObjData) getApplicationContext()).setLoginActivity(this);
                    // Credentials are saved before leaving. The extras carry the untrimmed text,
                    // while storage holds the trimmed text.
                    saveCredentials();

                    // Builds the same three extras as the auto-login path in onCreate.
                    intent = new Intent(this, SplashActivity.class);
                    intent.putExtra("user", userEditText.getText().toString());
                    intent.putExtra("pass", passEditText.getText().toString());
                    intent.putExtra("register", false);
                    startActivity(intent);
                }
            }
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    public void openSignupActivity()
    {
        try
        {
            intent = new Intent(this, SignupActivity.class);
            startActivity(intent);
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Sets autologin to "quit", the only value for which onCreate logs in by itself with stored
     * credentials.
     */
    public void setAutoLoginQuit()
    {
        try
        {
            editor.putString("autologin", "quit");
            editor.apply();
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Sets autologin to "out", which stops onCreate from logging in automatically even when
     * credentials are stored.
     */
    public void setAutoLoginOut()
    {
        try
        {
            editor.putString("autologin", "out");
            editor.apply();
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * The CommitPrefEdits warning is suppressed because the editor is opened here but applied
     * later by the save methods.
     */
    @Override
    @SuppressLint("CommitPrefEdits")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_login);

            // Every key used here (name, pass, rem and autologin) lives in this one private
            // preferences file.
            prefs = this.getSharedPreferences("pref", Context.MODE_PRIVATE);
            editor = prefs.edit();

            bindViews();

            setPassViewListener();
            setForgetListener();

            // FirebaseLogin is built on its own thread, off the UI thread, with this activity
            // passed in, and the instance is not kept.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new FirebaseLogin(LoginActivity.this);
                }
            }).start();

            // The switch mirrors rem and stays off when the key is absent.
            if (prefs.getBoolean("rem", false))
            {
                rememberSwitch.setChecked(true);
            }
            else
            {
                rememberSwitch.setChecked(false);
            }

            // Missing keys fall back to empty strings, so the fields are cleared rather than set
            // to null.
            userEditText.setText(prefs.getString("name", ""));
            passEditText.setText(prefs.getString("pass", ""));

            // Log in automatically when credentials are stored and the app was quit rather than logged out
            if (!prefs.getString("name", "").equals("") && !prefs.getString("pass", "").equals("") && prefs.getString("autologin", "").equals("quit"))
            {
                ((ObjData) getApplicationContext()).setLoginActivity(this);

                // Same launch as On_LoginButton, but saveCredentials is skipped because the values
                // came from storage.
                intent = new Intent(this, SplashActivity.class);
                intent.putExtra("user", userEditText.getText().toString());
                intent.putExtra("pass", passEditText.getText().toString());
                intent.putExtra("register", false);
                startActivity(intent);
            }
        }
        catch (Exception e)
        {
            System.err.println(LoginActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }
}
