/*
 * Runs the sign-up screen: it binds the form views, validates the galdevex id, email, password and
 * age box when the create button is pressed, and on success hands the entered values to
 * SplashActivity as intent extras. When the id field loses focus holding more than 5 characters,
 * the id is posted to RemoteConfig.checkUsername and the field is marked if the server answers
 * "exist". A toggle switches the password between masked and plain text, and the terms text opens
 * a web page. Failures in setup and click handling are caught and printed to standard error rather
 * than thrown.
 */
package galdevex.com.adi.MainActivities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.chat.RemoteConfig;

public class CreateAccountActivity extends AppCompatActivity implements View.OnFocusChangeListener{

    Intent signupIntent;
    EditText userIdField;
    EditText emailField;
    EditText passwordField;
    Button createButton;
    ImageButton passwordToggle;
    TextView termsView;
    CheckBox ageCheckBox;

    /**
     * Tracks whether the password is shown as plain text; it starts false to match the masked
     * field and is flipped on each toggle press.
     */
    boolean passwordVisible=false;

    //button handler
    private void setupCreateButton() {
        try {
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // Checks run in order and stop at the first failure, so only one field
                        // shows an error per press; a value counts as blank only if it is empty or
                        // exactly one space, so two spaces pass this check.
                        if (userIdField.getText().toString().isEmpty() | userIdField.getText().toString().equals(" ")) {
                            userIdField.setError("Please enter galdevex id");
                        } else if (userIdField.getText().length() < 6) {

                            // Length is counted in characters, so "abcde" (5) is rejected and
                            // "abcdef" (6) passes; onFocusChange uses the same threshold before
                            // asking the server.
                            userIdField.setError("Galdevex id must be greater then 5 digit");

                        } else if (emailField.getText().toString().isEmpty() | emailField.getText().toString().equals(" ")) {
                            emailField.setError("Email can't be left blank");
                        } else if (!emailField.getText().toString().contains("@") | !emailField.getText().toString().contains(".")) {
                            emailField.setError("Please enter valid email address");
                        } else if (emailField.getText().toString().contains("@.")) {
                            emailField.setError("Please enter valid email address");
                        } else if (passwordField.getText().toString().isEmpty() | passwordField.getText().toString().equals(" ")) {
                            passwordField.setError("Password can't be left blank");
                        } else if (!ageCheckBox.isChecked()) {
                            // The message is shown through setError on the checkbox; nothing is
                            // sent on to the splash screen until the box is ticked.
                            ageCheckBox.setError("Please confirm your age is above 14");
                        } else {

                            ((ObjData) getApplicationContext()).setCreateAccountActivity(CreateAccountActivity.this);
                            // On success the activity stores itself in the application object
                            // through setCreateAccountActivity, then starts SplashActivity without
                            // finishing itself, passing user, pass, email and a register flag of
                            // true as extras.
                            signupIntent = new Intent(v.getContext(), SplashActivity.class);

                            // using bundles to pass data
                            signupIntent.putExtra("user", userIdField.getText().toString());
                            signupIntent.putExtra("pass", passwordField.getText().toString());
                            signupIntent.putExtra("email", emailField.getText().toString());
                            signupIntent.putExtra("register", true);
                            startActivity(signupIntent);

                        }
                    }
                    catch (Exception ex){
                        // The reported line number comes from the top frame of a new Throwable,
                        // which is this catch line rather than the line that threw.
                        System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                    }

                }
            });
        }
        catch (Exception ex){

            System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);

        }
    }

    /**
     * Posts the current id as form field userId to RemoteConfig.checkUsername on a new Volley
     * request queue; only a body of exactly "exist" marks the id field, any other reply is
     * ignored, and a network or HTTP error shows a toast. The mark is only a field error, and the
     * create button's checks do not read it.
     */
    private void checkUserExists() {
        try {


            System.out.println("Checking...");

            StringRequest postRequest = new StringRequest(Request.Method.POST, RemoteConfig.checkUsername,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response){
                            if (response.equals("exist")) {

                                userIdField.setError("User already registered");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            Toast.makeText(CreateAccountActivity.this, "Something error occurred", Toast.LENGTH_SHORT).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();

                    // Volley calls getParams when it builds the request body, so the field is read
                    // at that moment rather than when the request object was created.
                    params.put("userId", userIdField.getText().toString());

                    return params;
                }

            };
            Volley.newRequestQueue(this).add(postRequest);


        }
        catch (Exception e){

            Toast.makeText(CreateAccountActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            e.printStackTrace();

        }
    }

    //password visible toggle
    private void setupPasswordToggle() {
        try {

            passwordToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // A null transformation shows the characters as typed; a new
                        // PasswordTransformationMethod masks them again.
                        if (!passwordVisible) {

                            passwordVisible = true;
                            passwordField.setTransformationMethod(null);
                            // Moving the selection to the text length keeps the cursor at the end
                            // after the display changes.
                            passwordField.setSelection(passwordField.length());

                        } else {

                            passwordVisible = false;
                            passwordField.setTransformationMethod(new PasswordTransformationMethod());
                            passwordField.setSelection(passwordField.length());

                        }

                    }
                    catch (Exception ex) {
                        System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                    }

                }
            });

        }
        catch (Exception ex) {
            System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    //linking views
    private void bindViews() {
        try {

            // These lookups need the layout set by setContentView in onCreate; made earlier they
            // would all return null and the setup methods would fail when attaching listeners.
            userIdField = findViewById(R.id.UserEditText);
            emailField = findViewById(R.id.EmailEditText);
            passwordField = findViewById(R.id.PassEditText);
            passwordToggle = findViewById(R.id.pass_view);
            createButton = findViewById(R.id.CreateButton);
            termsView = findViewById(R.id.TermsTextView);
            ageCheckBox = findViewById(R.id.AgeCheckBox);
            // Only the id field reports focus changes to this activity, which is why onFocusChange
            // reads userIdField without looking at the view it is given.
            userIdField.setOnFocusChangeListener(this);

        }
        catch (Exception ex) {
            System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    private void setupTermsLink() {
        try {

            termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // ACTION_VIEW leaves the choice of app that opens the page to the system.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://chat-app.example/privacy-policy/"));
                        startActivity(intent);

                    }
                    catch (Exception ex) {
                        System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                    }
                }
            });

        }
        catch (Exception ex) {
            System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {

            // Order matters: the layout must be set before bindViews, and the views must be bound
            // before the setup methods attach their listeners.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create);
            bindViews();
            setupCreateButton();
            setupPasswordToggle();
            setupTermsLink();

        }
        catch (Exception ex) {
            System.err.println(CreateAccountActivity.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The server check runs only when the id field loses focus and holds more than 5
        // characters, the same minimum the create button enforces, so shorter ids never reach the
        // server this way.
        if (!hasFocus){

            if (!userIdField.getText().toString().isEmpty() | !userIdField.getText().toString().equals(" ")){

                if (userIdField.getText().length() > 5){

                    checkUserExists();
                }
            }
        }

    }
}
