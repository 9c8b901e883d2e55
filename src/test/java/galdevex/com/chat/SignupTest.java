/*
 * Drives the two sign-up paths with Robolectric against LocalServer: the in-band form
 * (SignupActivity), reached through the login screen's create button, and the web form
 * (CreateAccountActivity), which hands off to SplashActivity and then either goes on to
 * TabActivity or comes back to the form with a toast. Helpers open each screen through the login
 * screen, fill the fields and tap the button. They then poll with LocalServer.waitFor until the
 * app's background work shows a result. RemoteConfig's static fields are shared by all tests in
 * the JVM, so they are reset around each test.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import galdevex.com.adi.MainActivities.CreateAccountActivity;
import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.SignupActivity;
import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.MainActivities.TabActivity;

/** Sign-up: in-band registration (SignupActivity) and the web flow (CreateAccountActivity, SplashActivity). */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * A second XMPP connection the test opens itself as the new user to check what the server
     * holds; disconnect closes it after the test.
     */
    private XMPPTCPConnection other;

    /**
     * Running both before and after means no test starts with URLs fetched by an earlier one.
     * Without that, the "http" wait in startLogin could pass at once, before this test's fetch.
     */
    @Before
    @After
    public void resetConfig() {
        // RemoteConfig's fields start as the database keys; a fetch replaces them with the values
        RemoteConfig.checkUsername = "check_username";
        RemoteConfig.registerUser = "register_user";
        RemoteConfig.forgetPassword = "forget_password";
        RemoteConfig.uploadImage = "upload_image";
        RemoteConfig.appKey = "appk";
        RemoteConfig.apps = "apps";
        RemoteConfig.env = "env";
    }

    @After
    public void disconnect() {
        // The application object is the app's ObjData; its XMPP connection, if the app under test
        // opened one, is closed so it does not outlive the test.
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        if (appData.getXmppConnection() != null) {
            appData.getXmppConnection().disconnect();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    /** The launcher screen, once its background sign-in has fetched the remote config. */
    private static LoginActivity startLogin() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The reset key "register_user" does not start with "http", so this wait ends only once
        // this screen's own fetch has replaced it with a URL.
        LocalServer.waitFor("remote config", 10000, () -> RemoteConfig.registerUser.startsWith("http"));
        return login;
    }

    /**
     * Robolectric only records the intent the click starts, so the test checks that it names
     * SignupActivity and then starts that activity by hand; the visibility check makes a missing
     * form fail here rather than while typing.
     */
    private static SignupActivity openSignup() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.CreateAccountButton).performClick();
        Intent next = Screens.nextStarted("sign-up screen", 5000);
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        SignupActivity signup = Screens.start(SignupActivity.class, next);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.user_id).getVisibility());
        return signup;
    }

    /** Fills the sign-up form and taps Create; errors of earlier tries are cleared first. */
    private static void fillSignup(SignupActivity signup, String user, String email, String pass, String confirm) {
        int[] ids = {R.id.user_id, R.id.email_id, R.id.pass_id, R.id.pass_id_confirm};
        String[] values = {user, email, pass, confirm};
        for (int i = 0; i < ids.length; i++) {
            EditText field = signup.findViewById(ids[i]);
            // One activity is reused across several tries; an error left from an earlier case
            // would make a later getError assertion pass without the new check having fired.
            field.setError(null);
            field.setText(values[i]);
        }
        signup.findViewById(R.id.CreateButton).performClick();
    }

    /** The snackbar text once the sign-up task has finished (the Create button is back). */
    private static String signupResult(SignupActivity signup) throws Exception {
        View button = signup.findViewById(R.id.CreateButton);
        // The wait ends only when the task is done (button shown) and a message exists. The 5 s
        // idle below removes this snackbar, so the next call waits for a new one instead of
        // reading it again.
        LocalServer.waitFor("sign-up result", 30000, () -> button.getVisibility() == View.VISIBLE
                && signup.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        String text = ((TextView) signup.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
        // the snackbar times out and goes, so the next one (one manager for the whole app) can show
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return text;
    }

    /**
     * A fresh id is registered through the form and then logged into directly with the same
     * password to show the account exists; repeating the sign-up with that id must give a message
     * containing "conflict".
     */
    @Test
    public void signUpFromLoginCreatesTheAccountAndATakenIdIsTold() throws Exception {
        String user = LocalServer.newUser("sign");
        SignupActivity signup = openSignup();
        fillSignup(signup, user, user + "@mail.example", "secret1", "secret1");
        assertEquals("Registration Successful", signupResult(signup));
        // Kept in other so disconnect closes it.
        other = LocalServer.login(user, "secret1");
        assertTrue(other.isAuthenticated());

        // A new SignupActivity from a fresh login screen, with the same id and a different
        // password.
        SignupActivity again = openSignup();
        fillSignup(again, user, user + "@mail.example", "other-pass", "other-pass");
        assertTrue(signupResult(again).contains("conflict"));
    }

    @Test
    public void signUpFieldChecksRefuseBadInputBeforeConnecting() throws Exception {
        SignupActivity signup = openSignup();
        // Each row is id, email, password, confirm, and refused[i] names the field that must carry
        // the error for row i. Row 1 expects "abcd" (four characters) to be refused while later
        // rows accept "abcde". The mismatched row 6 is marked on the confirm field, not on
        // pass_id.
        String[][] cases = {
                {"", "a@mail.example", "secret1", "secret1"},
                {"abcd", "a@mail.example", "secret1", "secret1"},
                {"abcde", "", "secret1", "secret1"},
                {"abcde", "mail.example", "secret1", "secret1"},
                {"abcde", "a@.example", "secret1", "secret1"},
                {"abcde", "a@mail.example", "", ""},
                {"abcde", "a@mail.example", "secret1", "secret2"}};
        int[] refused = {R.id.user_id, R.id.user_id, R.id.email_id, R.id.email_id, R.id.email_id, R.id.pass_id, R.id.pass_id_confirm};
        // All rows go through one SignupActivity, which is why fillSignup clears old errors first.
        for (int i = 0; i < cases.length; i++) {
            fillSignup(signup, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            assertNotNull("case " + i, ((EditText) signup.findViewById(refused[i])).getError());
            // the task hides the button while it connects; it was never started
            assertEquals("case " + i, View.VISIBLE, signup.findViewById(R.id.CreateButton).getVisibility());
        }
    }

    private static CreateAccountActivity openCreateAccount() throws Exception {
        // Unlike openSignup, this goes through startLogin, so the remote-config URLs are in place
        // before the web form needs them.
        LoginActivity login = startLogin();
        // the login screen's create button is what hands the login screen to the sign-up paths
        login.findViewById(R.id.CreateAccountButton).performClick();
        // The click has recorded a start of the sign-up screen; that intent is dropped so the next
        // nextStarted sees only the splash intent started by submit.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CreateAccountActivity create = Screens.start(CreateAccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateAccountActivity.class));
        assertEquals(View.VISIBLE, create.findViewById(R.id.UserEditText).getVisibility());
        return create;
    }

    /**
     * adult sets the age box; the refusals test expects an unticked box to stop the form before
     * anything starts.
     */
    private static void submit(CreateAccountActivity create, String user, String email, String pass, boolean adult) {
        ((EditText) create.findViewById(R.id.UserEditText)).setText(user);
        ((EditText) create.findViewById(R.id.EmailEditText)).setText(email);
        ((EditText) create.findViewById(R.id.PassEditText)).setText(pass);
        ((CheckBox) create.findViewById(R.id.AgeCheckBox)).setChecked(adult);
        create.findViewById(R.id.CreateButton).performClick();
    }

    @Test
    public void webSignUpChecksTheIdRegistersAndLogsInWithNickAndEmail() throws Exception {
        String taken = LocalServer.newUser("taken");
        LocalServer.register(taken, "secret1");
        CreateAccountActivity create = openCreateAccount();
        EditText id = create.findViewById(R.id.UserEditText);
        // Focus moves from the id field to the email field to trigger the id check; the error text
        // is polled because the check answers in the background.
        id.requestFocus();
        id.setText(taken);
        create.findViewById(R.id.EmailEditText).requestFocus();
        LocalServer.waitFor("taken id marked", 10000, () -> "User already registered".equals(String.valueOf(id.getError())));

        String user = LocalServer.newUser("web");
        submit(create, user, user + "@mail.example", "secret1", true);
        Intent splash = Screens.nextStarted("splash", 5000);
        // The splash must be told to register, not just log in.
        assertTrue(splash.getBooleanExtra("register", false));
        Screens.start(SplashActivity.class, splash);
        Intent tabs = Screens.nextStarted("tabs", 60000);
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());

        other = LocalServer.login(user, "secret1");
        VCardManager cards = VCardManager.getInstanceFor(other);
        // When the test logs in, the vCard may not exist yet or may not be filled; an
        // XMPPErrorException from loadVCard counts as "not yet".
        LocalServer.waitFor("nick and email in the vCard", 20000, () -> {
            try {
                return (user + "@mail.example").equals(cards.loadVCard().getField("my_email"));
            } catch (XMPPException.XMPPErrorException notYet) {
                return false;
            }
        });
        // Read once the email is there; the test expects the nick to equal the id.
        assertEquals(user, cards.loadVCard().getField("user_nick"));
    }

    @Test
    public void webSignUpRefusalsEndBackOnTheFormWithTheirMessage() throws Exception {
        String taken = LocalServer.newUser("taken");
        LocalServer.register(taken, "secret1");
        CreateAccountActivity create = openCreateAccount();

        // With the age box unticked, the box shows an error and no activity is started.
        submit(create, LocalServer.newUser("young"), "young@mail.example", "secret1", false);
        assertNotNull(((CheckBox) create.findViewById(R.id.AgeCheckBox)).getError());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        String fresh = LocalServer.newUser("mixed");
        String[][] cases = {
                {taken, "secret1", "User already registered"},                   // check_username: "exist"
                {"bad id " + fresh, "secret1", "Username has an invalid format"}, // register_user: "invalid"
                {fresh, "secret\u05e9\u05dc\u05d5\u05dd", "Registration not done"}};  // "error": the server refuses the password
        for (String[] c : cases) {
            // Only the id and password differ between rows; the email is the same each time.
            submit(create, c[0], "someone@mail.example", c[1], true);
            // Each refusal passes through a new splash, which starts CreateAccountActivity again.
            // The form is rebuilt from that intent, so the next row is typed into the screen the
            // app returned to.
            Screens.start(SplashActivity.class, Screens.nextStarted("splash", 5000));
            Intent back = Screens.nextStarted("back to the form", 30000);
            assertEquals(CreateAccountActivity.class.getName(), back.getComponent().getClassName());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            create = Screens.start(CreateAccountActivity.class, back);
        }
    }

    @Test
    public void loginScreenFetchesRemoteConfigAndTheSplashShowsItsBackground() throws Exception {
        startLogin();
        // After the fetch, the fields hold URLs on messenger.example instead of their keys.
        assertEquals("http://messenger.example/check_username", RemoteConfig.checkUsername);
        assertEquals("http://messenger.example/upload_image", RemoteConfig.uploadImage);
        // The background image URL is stored in the "GaldevexPref" preferences under splash_key,
        // and SplashActivity reads it from there.
        LocalServer.waitFor("splash key saved", 5000, () -> "http://messenger.example/splash_bg.png".equals(
                RuntimeEnvironment.getApplication().getSharedPreferences("GaldevexPref", Context.MODE_PRIVATE).getString("splash_key", null)));

        // This policy only detects network use on the main thread; policies are compared by their
        // string form, which lists the policy's flags.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
        StrictMode.setThreadPolicy(policy);
        SplashActivity splash = Screens.start(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // the download runs off the main thread, whose network checks stay as they were
        assertEquals(policy.toString(), StrictMode.getThreadPolicy().toString());
        LocalServer.waitFor("splash background", 5000, () -> splash.findViewById(R.id.activity_splash).getBackground() instanceof RoundedBitmapDrawable);
        Drawable background = splash.findViewById(R.id.activity_splash).getBackground();
        // The test expects the downloaded bitmap to be 96 pixels wide.
        assertEquals(96, ((RoundedBitmapDrawable) background).getBitmap().getWidth());
    }
}
