/*
 * Drives the app's login flow under Robolectric against a local XMPP server. LocalServer creates
 * and registers throwaway accounts and opens helper connections, Screens walks LoginActivity
 * through SplashActivity into TabActivity, and the assertions read views, toasts, started intents
 * and the "pref" shared preferences. The field other holds the current test's helper connection so
 * that tearDown can close it together with the connection the app keeps in ObjData. The tests
 * cover a successful login with profile and presence, history from messages sent before login,
 * rejected input and a wrong password, and the remember-me and auto-login rules.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.MainActivities.TabActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Helper connection logged in as the test's own account outside the app; it stays null in
     * tests that never open one, which tearDown checks.
     */
    private XMPPTCPConnection other;

    @After
    public void tearDown() {
        // Either connection may be null when a test failed before creating it, so each is closed
        // only if present.
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        if (appData.getXmppConnection() != null) {
            appData.getXmppConnection().disconnect();
        }
        if (other != null) {
            other.disconnect();
        }
    }

    private SharedPreferences prefs() {
        // The same "pref" file the app keeps its autologin, rem and pass keys in, so the
        // assertions read what the app wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loginOpensTabsWithOwnProfileAndSendsChosenPresence() throws Exception {
        // The account is first logged in outside the app so that its vCard is stored before the
        // app logs in and loads it.
        String user = LocalServer.newUser("login");
        LocalServer.register(user, "secret1");
        other = LocalServer.login(user, "secret1");
        VCard card = new VCard();
        card.setField("user_nick", "Nick " + user);
        card.setField("user_status", "Out for lunch");
        VCardManager.getInstanceFor(other).saveVCard(card);
        AtomicReference<Presence> seen = new AtomicReference<>();
        // Keeps only the latest presence from a resource starting with "Messenger", which
        // separates the app's session from this helper one; later presences overwrite earlier
        // ones.
        other.addAsyncStanzaListener(stanza -> seen.set((Presence) stanza),
                stanza -> stanza instanceof Presence && stanza.getFrom() != null
                        && stanza.getFrom().getResourceOrEmpty().toString().startsWith("Messenger"));

        TabActivity tabs = Screens.loginToTabs(user, "secret1");

        assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
        TabLayout bar = tabs.findViewById(R.id.tabs);
        assertEquals(3, bar.getTabCount());
        // the icons are the tabs' only labels: each tab has its own colour, selected and not told apart
        Set<Integer> colours = new HashSet<>();
        // Selecting 1, 2 and then 0 puts each tab once in the selected state while the other two
        // are unselected, so nine pixel reads give six distinct colours only if every tab has its
        // own selected and unselected colour and no two coincide.
        for (int selected : new int[] {1, 2, 0}) {
            bar.getTabAt(selected).select();
            for (int i = 0; i < 3; i++) {
                colours.add(((BitmapDrawable) bar.getTabAt(i).getIcon()).getBitmap().getPixel(12, 12));
            }
        }
        assertEquals(6, colours.size());
        TextView nick = tabs.findViewById(R.id.UserIdText);
        TextView status = tabs.findViewById(R.id.UserStatusText);
        // The vCard arrives asynchronously, so the nick is polled; the status comes from the same
        // card and is checked only after it.
        LocalServer.waitFor("own vCard in the toolbar", 10000, () -> ("Nick " + user).equals(nick.getText().toString()));
        assertEquals("Out for lunch", status.getText().toString());
        // A successful login stores "quit", the value that lets a later start log in by itself
        // (see rememberMeAutoLoginAndPasswordToggle).
        assertEquals("quit", prefs().getString("autologin", ""));

        Spinner spinner = tabs.findViewById(R.id.spinner);
        // Position 3 of the status spinner must make the app send a presence with mode dnd, which
        // the helper session records.
        spinner.setSelection(3);
        LocalServer.waitFor("dnd presence", 10000, () -> seen.get() != null && seen.get().getMode() == Presence.Mode.dnd);

        // the badge updater ends with the screen
        int updaters = badgeUpdaters();
        // Runs the activity's destroy path directly; the count must drop by exactly one, which
        // ties the updater thread to this screen.
        ReflectionHelpers.callInstanceMethod(tabs, "performDestroy");
        LocalServer.waitFor("badge updater ended", 5000, () -> badgeUpdaters() == updaters - 1);
    }

    /** Threads running one of TabActivity's own loops. */
    private static int badgeUpdaters() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                // A thread counts once if any frame is a run method of a nested or anonymous class
                // of TabActivity (name prefixed with "TabActivity$"); break stops a thread from
                // being counted twice when several such frames are on its stack.
                if (frame.getClassName().startsWith(TabActivity.class.getName() + "$") && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void archiveReplayListsTheLastTextPastBodylessMessages() throws Exception {
        String user = LocalServer.newUser("arch");
        String buddy = LocalServer.newUser("archb");
        LocalServer.register(user, "secret1");
        LocalServer.register(buddy, "secret1");
        other = LocalServer.login(user, "secret1");
        // The account's helper session sends text, then a bodyless message, then text to the
        // buddy; the app logging in afterwards must list one conversation whose shown text is
        // "two".
        for (String body : new String[] {"one", null, "two"}) {
            Message message = new Message(JidCreate.entityBareFrom(buddy + "@" + LocalServer.DOMAIN), Message.Type.chat);
            if (body == null) {
                // Only a receipt extension and no body, so this message has nothing to show and
                // must not become a conversation row of its own.
                message.addExtension(new DeliveryReceipt("r1"));
            } else {
                message.setBody(body);
            }
            other.sendStanza(message);
        }

        TabActivity tabs = Screens.loginToTabs(user, "secret1");
        ListView history = tabs.findViewById(R.id.list_chat);
        // getView gets no recycled view, so each poll builds the row fresh from the adapter's
        // current data.
        LocalServer.waitFor("the conversation with the last text", 15000, () -> history.getAdapter() != null && history.getAdapter().getCount() == 1
                && "two".equals(((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.history_msg_text)).getText().toString()));
    }

    @Test
    public void wrongPasswordReturnsToLoginAndEmptyFieldsConnectNothing() throws Exception {
        String user = LocalServer.newUser("wrong");
        LocalServer.register(user, "secret1");
        LoginActivity login = Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

        // An empty user name must set an error on its field rather than start anything.
        Screens.typeAndLogin(login, "", "secret1", false);
        assertNotNull(((EditText) login.findViewById(R.id.UserEditText)).getError());
        Screens.typeAndLogin(login, user, "", false);
        assertNotNull(((EditText) login.findViewById(R.id.PassEditText)).getError());
        // Neither empty-field attempt started an activity, so no login was tried.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A wrong password passes the field checks and starts SplashActivity, which is launched by
        // hand from the captured intent because Robolectric does not run started activities
        // itself.
        Screens.typeAndLogin(login, user, "bad-password", false);
        Screens.start(SplashActivity.class, Screens.nextStarted("splash", 5000));
        // Splash fails to authenticate and returns to LoginActivity; the wait covers the server's
        // answer.
        Intent back = Screens.nextStarted("back to login", 60000);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        LocalServer.waitFor("toast", 5000, () -> "Authentication failed !".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login leaves autologin at "out", the state in which a new login screen starts
        // nothing by itself.
        assertEquals("out", prefs().getString("autologin", ""));
    }

    @Test
    public void rememberMeAutoLoginAndPasswordToggle() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        EditText pass = login.findViewById(R.id.PassEditText);
        pass.setText("hidden");
        // The eye button toggles: the first click removes the transformation so the text shows,
        // the second puts PasswordTransformationMethod back.
        login.findViewById(R.id.pass_view).performClick();
        assertNull(pass.getTransformationMethod());
        login.findViewById(R.id.pass_view).performClick();
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

        // not remembered: nothing stays
        Screens.typeAndLogin(login, "someone", "secret1", false);
        assertFalse(prefs().contains("pass"));
        // The default true makes a missing rem key fail this check as well, so rem must be stored
        // as false.
        assertFalse(prefs().getBoolean("rem", true));
        // Drops the splash start from this attempt so the next getNextStartedActivity sees only
        // the automatic one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // remembered, and the app was quit (not logged out): the next start logs in by itself
        Screens.typeAndLogin(login, "someone", "secret1", true);
        assertEquals("secret1", prefs().getString("pass", ""));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Writes the "quit" state that a fresh LoginActivity treats as leave to log in on its own.
        login.setAutoLoginQuit();
        LoginActivity again = Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        assertEquals("someone", ((EditText) again.findViewById(R.id.UserEditText)).getText().toString());
        // On creation the new screen fills in the stored user and starts SplashActivity at once,
        // passing the stored password as extra "pass".
        Intent auto = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), auto.getComponent().getClassName());
        assertEquals("secret1", auto.getStringExtra("pass"));

        // after a logout the stored credentials stay but nothing starts by itself
        again.setAutoLoginOut();
        Screens.start(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        // The previous getNextStartedActivity call drained the queue, so null here means this
        // start launched nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
