/*
 * Account signup screen: the create button runs a chain of field checks, and only when every check
 * passes does it start SignupTask. The task copies the fields and hides the button on the UI
 * thread. On a worker thread it then opens an XMPP TCP connection with TLS required, registers the
 * id and password with an email attribute through Smack's AccountManager, and disconnects. The
 * resulting text, a success message or an exception message, appears in a snackbar whose action
 * finishes this activity.
 */
package galdevex.com.adi.MainActivities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.stringprep.XmppStringprepException;

public class SignupActivity extends AppCompatActivity
{
    EditText userIdEditText;
    EditText passEditText;
    EditText confirmPassEditText;
    EditText emailEditText;

    Button createButton;

    RelativeLayout rootLayout;

    public void showSnackbar(String msg)
    {
        // The snackbar is anchored to the root layout and lasts the long duration. Its action
        // calls finish, which returns to the activity below on the back stack, such as the login
        // screen that opened signup.
        Snackbar snackbar = Snackbar.make(rootLayout, msg, Snackbar.LENGTH_LONG).setAction("Go back and Login", new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Red action text makes the way back to login stand out from the message.
        snackbar.setActionTextColor(getResources().getColor(android.R.color.holo_red_light));
        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create);
        // The layout is shared with CreateAccountActivity; this screen uses its own field set.
        findViewById(R.id.create_fields).setVisibility(View.GONE);
        findViewById(R.id.signup_fields).setVisibility(View.VISIBLE);

        userIdEditText = findViewById(R.id.user_id);
        passEditText = findViewById(R.id.pass_id);
        confirmPassEditText = findViewById(R.id.pass_id_confirm);
        emailEditText = findViewById(R.id.email_id);

        createButton = findViewById(R.id.CreateButton);

        rootLayout = findViewById(R.id.sign_up_layout);

        setTitle("User SignUp");

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Checks run in order and stop at the first failure, marking only that field. An
                // id of four characters such as "abcd" fails the length check, while five
                // characters pass.
                if (userIdEditText.getText().toString().isEmpty() | userIdEditText.getText().toString().equals(" ")) {
                    userIdEditText.setError("Please enter galdevex id");
                } else {
                    if (userIdEditText.getText().length() < 5) {
                        userIdEditText.setError("Galdevex id must be greater then 4 digit");
                    } else {
                        if (emailEditText.getText().toString().isEmpty() | emailEditText.getText().toString().equals(" ")) {
                            emailEditText.setError("Email can't be left blank");
                        } else {
                            // The email must contain both "@" and ".". "a@b" fails here, and
                            // "a@.com" passes this check but is caught by the "@." check below.
                            if (!emailEditText.getText().toString().contains("@") | !emailEditText.getText().toString().contains(".")) {
                                emailEditText.setError("Please enter valid email address");
                            } else {
                                if (emailEditText.getText().toString().contains("@.")) {
                                    emailEditText.setError("Please enter valid email address");
                                } else {
                                    if (passEditText.getText().toString().isEmpty() | passEditText.getText().toString().equals(" ")) {
                                        passEditText.setError("Password can't be left blank");
                                    } else {
                                        // The confirmation must match exactly, with no trimming,
                                        // so a trailing space in only one field counts as a
                                        // mismatch.
                                        if (!passEditText.getText().toString().equals(confirmPassEditText.getText().toString())) {
                                            confirmPassEditText.setError("Password does not matched");
                                        } else {
                                            // The "" argument is never read by doInBackground,
                                            // which takes its input from the fields copied in
                                            // onPreExecute.
                                            new SignupTask().execute("");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }



    /**
     * Returns a message string that onPostExecute shows. It reads the form fields of the enclosing
     * activity.
     */
    private class SignupTask extends AsyncTask<String, Void, String>
    {
        String userId;
        String password;
        String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread, so the text is read here and not from the worker.
            userId = userIdEditText.getText().toString();
            password = passEditText.getText().toString();
            email = emailEditText.getText().toString();

            // Hiding the button blocks a second submission until onPostExecute shows it again.
            createButton.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... objects) {

            XMPPTCPConnectionConfiguration configuration = null;
            String result = null;

            try {
                // Because TLS is required, connecting to a server without it throws, and that
                // exception's message becomes the result.
                configuration = XMPPTCPConnectionConfiguration.builder()
                        .setHost("cloud.messenger.example")
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .setPort(5555)
                        .setDebuggerEnabled(false)
                        .setXmppDomain("messenger.example")
                        .build();
            } catch (XmppStringprepException e) {
                e.printStackTrace();
            }

            AbstractXMPPConnection connection = new XMPPTCPConnection(configuration);

            try
            {
                try {
                    connection.connect();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.i("TAG", "Connected to " + connection.getHost());

                // createAccount sends a registration request over this connection, with the email
                // attribute going alongside the username and password.
                AccountManager accountManager = AccountManager.getInstance(connection);

                try {
                    Map<String, String> attributes = new HashMap<String, String>();
                    attributes.put("email", email);
                    accountManager.createAccount(Localpart.from(userId), password, attributes);
                    result = "Registration Successful";
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            catch (SmackException | IOException | XMPPException e)
            {
                // Connection failures, TLS problems and a refused registration all land here, and
                // their message becomes the text shown to the user.
                Log.e("TAG", e.getMessage());
                result = e.getMessage();
            }
            // Reached after success or after a caught error, so the connection is closed either
            // way.
            connection.disconnect();
            return result;
        }

        /**
         * Runs on the UI thread: it reports the result and restores the create button.
         */
        @Override
        protected void onPostExecute(String s) {
            showSnackbar(s);
            createButton.setVisibility(View.VISIBLE);
        }
    }
}
