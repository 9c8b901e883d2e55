/*
 * Exercises the profile screens and the tabs screen's account menu against the local XMPP server.
 * newUserInTabs registers an account, optionally stores a vCard through a helper connection and
 * logs the app in; every helper connection goes into others, so tearDown closes it together with
 * the app's own one. menu drives the toolbar menu with the main looper idled before and after,
 * while text, waitForToast, toastStarting, png, card and avatarWidth read views and build
 * fixtures. The tests cover own and foreign profiles, editing the vCard, password changes, the
 * about and feedback screens, logout versus quit, and recovery after the socket drops.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Private.MyProfileActivity;
import galdevex.com.adi.Private.ProfileActivity;
import galdevex.com.adi.Private.ProfileChangeActivity;

/** Profiles and the account menu of the tabs screen (issue 8), against the local XMPP server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Every connection opened through other(), kept so that tearDown can close it.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();

    @After
    public void tearDown() {
        if (app().getXmppConnection() != null) {
            app().getXmppConnection().disconnect();
        }
        for (XMPPTCPConnection other : others) {
            other.disconnect();
        }
    }

    private static ObjData app() {
        return (ObjData) RuntimeEnvironment.getApplication();
    }

    private XMPPTCPConnection other(String user, String password) throws Exception {
        // A failed login throws here, before the connection is added for tearDown.
        XMPPTCPConnection connection = LocalServer.login(user, password);
        others.add(connection);
        return connection;
    }

    private TabActivity newUserInTabs(String prefix, VCard card) throws Exception {
        String user = LocalServer.newUser(prefix);
        LocalServer.register(user, "secret1");
        // A null card leaves the account without a stored vCard; otherwise the card is saved
        // before the app logs in, so login loads it.
        if (card != null) {
            VCardManager.getInstanceFor(other(user, "secret1")).saveVCard(card);
        }
        return Screens.loginToTabs(user, "secret1");
    }

    /** Picks an item of the tabs' options menu (menu_tab, as inflated into the toolbar). */
    private static void menu(TabActivity tabs, int id) {
        // Idling first runs pending main-thread work so the options menu is inflated into the
        // toolbar; idling after lets the item's handler show its dialog or start its screen.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = tabs.findViewById(R.id.toolbar);
        // A missing item fails here, since performIdentifierAction would otherwise just do
        // nothing.
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object screen, int id) {
        // Accepts an activity or a dialog; any other object fails the cast to Dialog.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void waitForToast(String text, long timeoutMs) throws Exception {
        LocalServer.waitFor("toast " + text, timeoutMs, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static boolean toastStarting(String prefix) {
        // getTextOfLatestToast sees only the last toast, so this scans every shown toast, reading
        // the shadow's private text field by reflection, and matches by prefix even when later
        // toasts followed.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ReflectionHelpers.getField(shadowOf(toast), "text");
            if (text != null && text.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] png(int width, int height) {
        // A solid blue bitmap of the given size encoded as PNG; the checks only use its
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * month0 is zero-based like Calendar months: 0 is shown as January and 11 as December, as the
     * profile date checks confirm.
     */
    private static VCard card(String nick, String gender, int day, int month0, int year, String city) {
        VCard card = new VCard();
        card.setField("user_nick", nick);
        card.setField("user_status", "Status of " + nick);
        card.setField("my_email", "mail@" + city + ".example");
        card.setField("user_gender", gender);
        card.setField("user_dob_date", String.valueOf(day));
        card.setField("user_dob_month", String.valueOf(month0));
        card.setField("user_dob_year", String.valueOf(year));
        card.setField("user_city", city);
        // State and country are derived from the city, e.g. Lyon gives "State Lyon" and "Country
        // Lyon", so the three fields are checked together in one joined string.
        card.setField("user_state", "State " + city);
        card.setField("user_country", "Country " + city);
        return card;
    }

    private static int avatarWidth(Object drawable) {
        // Throws ClassCastException unless the avatar has been set as a RoundedBitmapDrawable.
        return ((RoundedBitmapDrawable) drawable).getBitmap().getWidth();
    }

    @Test
    public void ownProfileShowsVCardAndHeaderOpensAvatar() throws Exception {
        VCard card = card("Own nick", "Female", 5, 0, 1990, "Lyon");
        // A 40x30 avatar: width 40 in the header and in the dialog shows the image is shown at its
        // own size there.
        card.setAvatar(png(40, 30));
        TabActivity tabs = newUserInTabs("me", card);

        tabs.findViewById(R.id.my_avatar).performClick();
        MyProfileActivity profile = Screens.start(MyProfileActivity.class, Screens.nextStarted("own profile", 5000));
        waitForToast("Profile loaded successfully", 10000);
        assertEquals("Own nick", text(profile, R.id.profile_nick));
        assertEquals("Status of Own nick", text(profile, R.id.profile_status));
        assertEquals("mail@Lyon.example", text(profile, R.id.profile_email));
        assertEquals("Female", text(profile, R.id.profile_gender));
        // Stored day 5, month 0 and year 1990 are rendered as day, month name and year.
        assertEquals("5 January, 1990", text(profile, R.id.profile_dob));
        assertEquals("Lyon|State Lyon|Country Lyon", text(profile, R.id.profile_city) + "|"
                + text(profile, R.id.profile_state) + "|" + text(profile, R.id.profile_country));
        CollapsingToolbarLayout header = profile.findViewById(R.id.profile_toolbar_layout);
        assertEquals(40, avatarWidth(header.getBackground()));

        // Tapping the header opens the avatar dialog, which loads the image itself; the loading
        // indicator must be hidden once it has arrived.
        profile.findViewById(R.id.profile_toolbar).performClick();
        Dialog avatarDialog = ShadowDialog.getLatestDialog();
        assertTrue(avatarDialog.isShowing());
        ImageView avatar = avatarDialog.findViewById(R.id.avatar_user);
        LocalServer.waitFor("avatar in the dialog", 10000, () -> avatar.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(40, avatarWidth(avatar.getDrawable()));
        assertEquals(View.INVISIBLE, avatarDialog.findViewById(R.id.avatar_loading).getVisibility());
        avatarDialog.findViewById(R.id.avatar_close).performClick();
        assertFalse(avatarDialog.isShowing());
    }

    @Test
    public void otherUsersProfileAndUnknownUser() throws Exception {
        String friend = LocalServer.newUser("friend");
        LocalServer.register(friend, "secret1");
        // Gender is stored as lower-case "male" and must be shown as "Male".
        VCardManager.getInstanceFor(other(friend, "secret1")).saveVCard(card("Friend nick", "male", 12, 11, 1985, "Oslo"));
        newUserInTabs("viewer", null);

        // ProfileActivity loads whichever user the userID extra names.
        ProfileActivity profile = Screens.start(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("userID", friend));
        waitForToast("Profile loaded successfully", 10000);
        assertEquals("Friend nick", text(profile, R.id.profile_nick));
        assertEquals("Status of Friend nick", text(profile, R.id.profile_status));
        assertEquals("Male", text(profile, R.id.profile_gender));
        assertEquals("12 December, 1985", text(profile, R.id.profile_dob));
        assertEquals("Oslo|State Oslo|Country Oslo", text(profile, R.id.profile_city) + "|"
                + text(profile, R.id.profile_state) + "|" + text(profile, R.id.profile_country));

        Screens.start(ProfileActivity.class,
                new Intent(app(), ProfileActivity.class).putExtra("userID", LocalServer.newUser("nobody")));
        waitForToast("Can't load profile, Something is not right", 10000);
    }

    @Test
    public void changeProfileSavesVCardAndOwnProfileAndToolbarShowIt() throws Exception {
        VCard old = new VCard();
        old.setField("user_nick", "Old nick");
        TabActivity tabs = newUserInTabs("change", old);
        // Local part of the logged-in JID, used later to read the saved vCard back.
        String user = app().getXmppConnection().getUser().getLocalpart().toString();
        LocalServer.waitFor("old nick in the toolbar", 10000, () -> "Old nick".equals(text(tabs, R.id.UserIdText)));

        menu(tabs, R.id.action_change_profile);
        ProfileChangeActivity change = Screens.start(ProfileChangeActivity.class, Screens.nextStarted("profile change", 5000));
        // Waits until the form has been filled from the stored vCard before editing it.
        LocalServer.waitFor("form loaded", 10000, () -> "Old nick".equals(text(change, R.id.change_nick)));
        ((EditText) change.findViewById(R.id.change_nick)).setText("New nick");
        ((EditText) change.findViewById(R.id.change_status)).setText("New status");
        ((EditText) change.findViewById(R.id.change_email)).setText("new@mail.example");
        ((EditText) change.findViewById(R.id.change_city)).setText("Rome");
        ((EditText) change.findViewById(R.id.change_state)).setText("Lazio");
        ((EditText) change.findViewById(R.id.change_country)).setText("Italy");
        change.findViewById(R.id.change_female).performClick();

        // date of birth: the calendar dialog, a tap on 7 March 1992, OK
        change.findViewById(R.id.change_dob).performClick();
        Dialog calendar = ShadowDialog.getLatestDialog();
        CalendarView calendarView = calendar.findViewById(R.id.dob_calender);
        // The listener is taken from CalendarView's private delegate because setting a date in
        // code does not fire it; renamed fields mDelegate or mOnDateChangeListener would break
        // this.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendarView, "mDelegate"), "mOnDateChangeListener");
        // Month argument 2 is zero-based: shown as March and stored as user_dob_month "2".
        tap.onSelectedDayChange(calendarView, 1992, 2, 7);
        calendar.findViewById(R.id.calender_ok_btn).performClick();
        assertEquals("7 March, 1992", text(change, R.id.change_dob));

        // avatar: the picker returns a 400x300 image, cropped square to 256 pixels
        change.findViewById(R.id.change_avatar).performClick();
        Intent picker = shadowOf(change).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        File picked = new File(change.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png(400, 300));
        }
        shadowOf(change).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ImageView avatarView = change.findViewById(R.id.change_avatar);
        // Polled until the view holds the processed image with intrinsic width 256.
        LocalServer.waitFor("cropped avatar", 10000, () -> avatarView.getDrawable() != null
                && avatarView.getDrawable().getIntrinsicWidth() == 256);

        change.findViewById(R.id.change_save).performClick();
        waitForToast("Profile updated successfully", 10000);
        // A successful save finishes the activity.
        assertTrue(change.isFinishing());

        // Reads the vCard back through a new helper login, apart from anything the app holds.
        VCard saved = VCardManager.getInstanceFor(other(user, "secret1"))
                .loadVCard(JidCreate.entityBareFrom(user + "@" + LocalServer.DOMAIN));
        // Gender is stored lower-case and the month zero-based, 2 for March.
        assertEquals("New nick|New status|new@mail.example|female|7|2|1992|Rome|Lazio|Italy",
                String.join("|", saved.getField("user_nick"), saved.getField("user_status"), saved.getField("my_email"),
                        saved.getField("user_gender"), saved.getField("user_dob_date"), saved.getField("user_dob_month"),
                        saved.getField("user_dob_year"), saved.getField("user_city"), saved.getField("user_state"),
                        saved.getField("user_country")));
        // The stored avatar bytes decode to 256 by 256, so the square crop is what was uploaded.
        Bitmap avatar = BitmapFactory.decodeByteArray(saved.getAvatar(), 0, saved.getAvatar().length);
        assertEquals(256, avatar.getWidth());
        assertEquals(256, avatar.getHeight());

        // The still-open tabs screen updates its toolbar without a new login.
        LocalServer.waitFor("new nick in the toolbar", 10000, () -> "New nick".equals(text(tabs, R.id.UserIdText)));
        assertEquals("New status", text(tabs, R.id.UserStatusText));
        tabs.findViewById(R.id.my_avatar).performClick();
        MyProfileActivity profile = Screens.start(MyProfileActivity.class, Screens.nextStarted("own profile", 5000));
        waitForToast("Profile loaded successfully", 10000);
        assertEquals("New nick", text(profile, R.id.profile_nick));
        assertEquals("Female", text(profile, R.id.profile_gender));
        assertEquals("7 March, 1992", text(profile, R.id.profile_dob));
        assertEquals(256, avatarWidth(((CollapsingToolbarLayout) profile.findViewById(R.id.profile_toolbar_layout)).getBackground()));
    }

    @Test
    public void changePasswordRefusesEmptyAndOnlyItsAnswerCounts() throws Exception {
        TabActivity tabs = newUserInTabs("pass", null);
        String user = app().getXmppConnection().getUser().getLocalpart().toString();

        menu(tabs, R.id.action_pass);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.change_new_password);
        // Baseline of shown toasts: an empty click must only set the field error and add no toast.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.change_btn).performClick();
        assertNotNull(input.getError());
        assertEquals(toasts, ShadowToast.shownToastCount());

        input.setText("secret2");
        dialog.findViewById(R.id.change_btn).performClick();
        waitForToast("Password changed successfully", 10000);
        assertFalse(dialog.isShowing());
        // The new password must log in and the old one must fail with SASLErrorException.
        other(user, "secret2");
        try {
            other(user, "secret1");
            fail("the old password still logs in");
        } catch (SASLErrorException expected) {
            // not-authorized
        }

        // later answers of the server to other requests toast nothing
        toasts = ShadowToast.shownToastCount();
        // Sends an unrelated IQ and gives its answer half a second; an unchanged count shows the
        // password handler reacts only to its own request.
        ServiceDiscoveryManager.getInstanceFor(app().getXmppConnection()).discoverInfo(JidCreate.domainBareFrom(LocalServer.DOMAIN));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // two quick clicks are answered once
        menu(tabs, R.id.action_pass);
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.change_new_password)).setText("secret3");
        int before = ShadowToast.shownToastCount();
        // Both clicks happen before any answer; exactly one success toast may follow them.
        again.findViewById(R.id.change_btn).performClick();
        again.findViewById(R.id.change_btn).performClick();
        LocalServer.waitFor("an answer", 10000, () -> ShadowToast.shownToastCount() > before);
        // The extra wait and idle give a second answer time to appear before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutShowsVersionName() throws Exception {
        TabActivity tabs = newUserInTabs("about", null);
        menu(tabs, R.id.action_about);
        // The about dialog shows the app's version name.
        assertEquals("1.0.5", text(ShadowDialog.getLatestDialog(), R.id.about_version));
    }

    @Test
    public void feedbackFromLoginLinkAndMenuShowsForgetPasswordPage() throws Exception {
        LoginActivity login = Screens.start(LoginActivity.class, new Intent(app(), LoginActivity.class));
        // The forget-password address comes from remote configuration; both the login link and the
        // tabs menu entry must open it in FeedbackActivity's WebView.
        LocalServer.waitFor("remote config", 10000, () -> RemoteConfig.forgetPassword.startsWith("http"));
        login.findViewById(R.id.ForgetTextView).performClick();
        FeedbackActivity fromLogin = Screens.start(FeedbackActivity.class, Screens.nextStarted("feedback", 5000));
        assertEquals("http://messenger.example/forget_password",
                shadowOf((WebView) fromLogin.findViewById(R.id.feedback_web)).getLastLoadedUrl());

        TabActivity tabs = newUserInTabs("feedback", null);
        menu(tabs, R.id.action_feedback);
        FeedbackActivity fromMenu = Screens.start(FeedbackActivity.class, Screens.nextStarted("feedback", 5000));
        assertEquals("http://messenger.example/forget_password",
                shadowOf((WebView) fromMenu.findViewById(R.id.feedback_web)).getLastLoadedUrl());
        // The wait dialog shown by the feedback action must be dismissed again.
        LocalServer.waitFor("wait dialog closed", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutReturnsToLoginAndQuitKeepsAutoLogin() throws Exception {
        String user = LocalServer.newUser("bye");
        String friend = LocalServer.newUser("friend");
        LocalServer.register(user, "secret1");
        LocalServer.register(friend, "secret1");
        // A message from the friend puts one chat into the session lists that logout has to clear.
        other(friend, "secret1").sendStanza(new Message(JidCreate.entityBareFrom(user + "@" + LocalServer.DOMAIN), "hello"));
        TabActivity tabs = Screens.loginToTabs(user, "secret1");
        LocalServer.waitFor("the chat in the session lists", 10000,
                () -> !app().getContactList().isEmpty() && !app().getMessages().isEmpty());
        // The connection object is kept to check after logout that it was disconnected.
        XMPPTCPConnection connection = (XMPPTCPConnection) app().getXmppConnection();

        menu(tabs, R.id.action_logout);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to logout ?", text(confirm, R.id.yes_no_msg));
        confirm.findViewById(R.id.yes_no_yes_button).performClick();
        Intent back = Screens.nextStarted("login screen", 15000);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(connection.isConnected());
        // Logout empties the contacts, messages, buddies and recent ids held by ObjData.
        assertTrue(app().getContactList().isEmpty() && app().getMessages().isEmpty()
                && app().getBuddies().isEmpty() && app().getRecentIds().isEmpty());
        assertTrue(tabs.isFinishing());
        Screens.start(LoginActivity.class, back);
        // The login screen reached by logout starts nothing by itself.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        TabActivity again = Screens.loginToTabs(user, "secret1");
        XMPPTCPConnection second = (XMPPTCPConnection) app().getXmppConnection();
        // Quit disconnects and finishes the tabs screen but leaves autologin at "quit", so the
        // next LoginActivity starts SplashActivity at once.
        menu(again, R.id.action_quit);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_no_yes_button).performClick();
        LocalServer.waitFor("app closed", 15000, again::isFinishing);
        assertFalse(second.isConnected());
        assertEquals("quit", RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
                .getString("autologin", ""));
        // Quitting opens no other screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Screens.start(LoginActivity.class, new Intent(app(), LoginActivity.class));
        assertEquals(galdevex.com.adi.MainActivities.SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectionDropToastsReconnectingAndReconnected() throws Exception {
        newUserInTabs("drop", null);
        XMPPTCPConnection connection = (XMPPTCPConnection) app().getXmppConnection();
        ((Socket) ReflectionHelpers.getField(connection, "socket")).close();
        // The app must report the error and a reconnection countdown through toasts; the prefix
        // match lets the rest of the text vary.
        LocalServer.waitFor("reconnecting", 15000, () -> toastStarting("Reconnecting in "));
        assertTrue(ShadowToast.showedToast("Your connection is closed by an error"));
        // Smack 4.2.3 tells a reconnection through connected and authenticated (it no longer calls
        // reconnectionSuccessful); the listener is added after the first login, so these are the reconnection's
        LocalServer.waitFor("reconnected", 30000, () -> ShadowToast.showedToast("Authenticating...")
                && ShadowToast.showedToast("Initializing..."));
        // The same connection object is authenticated again, so recovery needed no new login from
        // the app.
        assertTrue(connection.isAuthenticated());
    }
}
