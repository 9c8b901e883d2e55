/*
 * Robolectric tests that drive RoomChatActivity and the room dialogs it opens, with real XMPP
 * traffic through LocalServer. openRoom builds each scene from fresh users. The buddy's own
 * connection creates the room, gives it a subject and posts a message. The app then logs in
 * through Screens.loginToTabs, joins the room, and start launches the screen from an Intent.
 * Helpers read rows straight from the message list's adapter and open menu dialogs by fragment
 * tag. Server results arrive asynchronously, so they poll with LocalServer.waitFor instead of
 * asserting at once. tearDown destroys every recorded screen, then disconnects the app's
 * connection and every extra connection.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.Public.Activities.RoomOptionActivity;
import galdevex.com.adi.affiliation.model.OccupantRecord;
import galdevex.com.adi.affiliation.model.ProfileImage;

/** Issue 3: the room chat screen and the room dialogs it opens; the app's user ("me") and a buddy in one room. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    /**
     * One password shared by every user these tests register and log in.
     */
    private static final String PASS = "secret1";
    /**
     * Suffix appended to the room's local part to form the room's bare JID, as in room + MUC; the
     * invitation check expects exactly this address.
     */
    private static final String MUC = "@conference.messenger.example";
    /**
     * Connections opened through login(), all disconnected in tearDown; the short-lived roster
     * connection in openRoom disconnects itself and is not added.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();
    /**
     * Every controller built by start(), destroyed in tearDown; a test that destroys one itself
     * clears this list so it is not torn down twice.
     */
    private final List<ActivityController<RoomChatActivity>> screens = new ArrayList<>();
    /**
     * Set by openRoom; budRoom is the buddy's own handle on the room, used to act on the room from
     * outside the app.
     */
    private ObjData app;
    private String me, bud, room;
    private MultiUserChat budRoom;

    @After
    public void tearDown() {
        // Screens are destroyed before any connection is disconnected.
        for (ActivityController<RoomChatActivity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the test
            }
        }
        // app stays null if openRoom failed before reading the application, so the guard keeps
        // teardown from throwing.
        if (app != null && app.getXmppConnection() != null) {
            app.getXmppConnection().disconnect();
        }
        for (XMPPTCPConnection connection : others) {
            connection.disconnect();
        }
    }

    /**
     * Every connection made here is recorded so tearDown closes it.
     */
    private XMPPTCPConnection login(String user) throws Exception {
        XMPPTCPConnection connection = LocalServer.login(user, PASS);
        others.add(connection);
        return connection;
    }

    /**
     * The buddy (with a vCard avatar) creates the room, sets a subject and speaks; the app logs in, joins the room as
     * its callers do (nick = own local part) and opens the chat screen with "joined" false. buddyOfMe (online, it
     * accepts the subscription) goes into my roster first.
     */
    private RoomChatActivity openRoom(boolean meOwner, String buddyOfMe) throws Exception {
        me = LocalServer.newUser("rme");
        bud = LocalServer.newUser("rbud");
        // The room name comes from the same generator as the user names but is never registered;
        // it is only the room's local part.
        room = LocalServer.newUser("room");
        LocalServer.register(me, PASS);
        LocalServer.register(bud, PASS);
        // Adds the roster entry through a separate connection of my own before the app logs in,
        // with the buddy's name as the entry name and no groups.
        if (buddyOfMe != null) {
            XMPPTCPConnection mine = LocalServer.login(me, PASS);
            Roster.getInstanceFor(mine).createEntry(JidCreate.bareFrom(buddyOfMe + "@" + LocalServer.DOMAIN), buddyOfMe, null);
            mine.disconnect();
        }
        XMPPTCPConnection budConnection = login(bud);
        // An 8x8 image encoded as PNG becomes the buddy's vCard avatar, so a row of the buddy's
        // message has a drawable to show.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        VCard card = new VCard();
        card.setAvatar(png.toByteArray(), "image/png");
        VCardManager.getInstanceFor(budConnection).saveVCard(card);

        // The buddy creates the room under its own nick and accepts the default configuration with
        // makeInstant, which makes it the creator and owner.
        budRoom = MultiUserChatManager.getInstanceFor(budConnection).getMultiUserChat(JidCreate.entityBareFrom(room + MUC));
        budRoom.create(Resourcepart.from(bud)).makeInstant();
        if (meOwner) {
            budRoom.grantOwnership(JidCreate.bareFrom(me + "@" + LocalServer.DOMAIN));
        }
        // The subject and the first message are set before the app joins, so the app must get them
        // from what the room sends on join: the "center" subject row and the "left" message row.
        budRoom.changeSubject("Topic one");
        budRoom.sendMessage("before you came");

        Screens.loginToTabs(me, PASS);
        app = (ObjData) RuntimeEnvironment.getApplication();
        // The app's joined nick equals my local part; the listener in the send test relies on this
        // to recognise my messages by resource.
        MultiUserChatManager.getInstanceFor(app.getXmppConnection()).getMultiUserChat(JidCreate.entityBareFrom(room + MUC))
                .join(Resourcepart.from(me));
        return start(false);
    }

    private RoomChatActivity start(boolean joined) {
        // The room is passed by its local part only, without the conference suffix.
        Intent intent = new Intent(app, RoomChatActivity.class);
        intent.putExtra("joined", joined);
        intent.putExtra("roomname", room);
        // setup() runs the activity through create, start and resume before it is returned.
        ActivityController<RoomChatActivity> screen = Robolectric.buildActivity(RoomChatActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Reads the adapter's items rather than on-screen views, so rows outside the visible area are
     * still counted.
     */
    private static List<ProfileImage> rows(RoomChatActivity chat) {
        ListView list = chat.findViewById(R.id.msgview);
        List<ProfileImage> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((ProfileImage) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * A row matches when its status is equal and the text equals either its phone or its title
     * field; for example, count(chat, "center", "Subject: Topic one") counts centred rows holding
     * that subject line in either field.
     */
    private static int count(RoomChatActivity chat, String status, String text) {
        int n = 0;
        for (ProfileImage row : rows(chat)) {
            if (status.equals(row.getStatus()) && (text.equals(row.getPhone()) || text.equals(row.getTitle()))) {
                n++;
            }
        }
        return n;
    }

    private static void waitForRow(RoomChatActivity chat, String status, String text) throws Exception {
        // The condition needs exactly one match, so a duplicated row never satisfies it; polling
        // runs for up to 15000 ms.
        LocalServer.waitFor(status + " row " + text, 15000, () -> count(chat, status, text) == 1);
    }

    /** Picks a menu entry as the user does; the dialog it opens, once shown. */
    private static <T extends DialogFragment> T menu(RoomChatActivity chat, int item, String tag) throws Exception {
        // A fresh menu is created and then prepared, so the visibility assertion sees whatever the
        // prepare step set for the current state.
        RoboMenu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        chat.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        chat.onOptionsItemSelected(menu.findItem(item));
        // The dialog is looked up by fragment tag because showing it happens asynchronously after
        // the item is selected.
        LocalServer.waitFor(tag, 5000, () -> chat.getSupportFragmentManager().findFragmentByTag(tag) != null);
        @SuppressWarnings("unchecked")
        T dialog = (T) chat.getSupportFragmentManager().findFragmentByTag(tag);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: layout, selections
        return dialog;
    }

    @Test
    public void openShowsNameHistoryWithAvatarsAndReopenKeepsIt() throws Exception {
        RoomChatActivity chat = openRoom(false, null);

        // The toolbar shows the room's local part, as passed in the "roomname" extra.
        assertEquals(room, ((TextView) chat.findViewById(R.id.chat_toolbar_text)).getText().toString());
        waitForRow(chat, "left", "before you came");
        assertEquals(1, count(chat, "center", "Subject: Topic one"));
        ListView list = chat.findViewById(R.id.msgview);
        // Index of the first row whose phone field holds the buddy's message body.
        int at = rows(chat).indexOf(rows(chat).stream().filter(r -> "before you came".equals(r.getPhone())).findFirst().get());
        // A null convertView makes the adapter inflate and bind a new row view.
        View row = list.getAdapter().getView(at, null, list);
        assertEquals(bud, ((TextView) row.findViewById(R.id.room_user_id)).getText().toString());
        assertEquals("before you came", ((TextView) row.findViewById(R.id.room_msg_body)).getText().toString());
        // The time must start with two digits, a colon, two digits and a space, then anything
        // else, so "09:30 AM" matches but "9:30" does not.
        assertTrue(((TextView) row.findViewById(R.id.room_msg_time)).getText().toString().matches("\\d\\d:\\d\\d .+"));
        assertNotNull("avatar from the vCard", ((ImageView) row.findViewById(R.id.room_usr_avatar)).getDrawable());

        // The first screen is destroyed and removed from screens so tearDown does not destroy it
        // again.
        int before = list.getAdapter().getCount();
        screens.get(0).pause().stop().destroy();
        screens.clear();
        // Sent while no chat screen exists; the reopened screen, started with joined true, must
        // still show it.
        budRoom.sendMessage("while you were away");
        RoomChatActivity again = start(true);
        waitForRow(again, "left", "while you were away");
        // Exactly one row more than before: the new message is added, and earlier history is not
        // repeated on reopen.
        assertEquals(before + 1, rows(again).size());
        assertEquals(1, count(again, "left", "before you came"));
    }

    @Test
    public void sendGoesToRoomAndOtherOccupantArrivesLiveEmptySendsNothing() throws Exception {
        RoomChatActivity chat = openRoom(false, null);
        // A copy-on-write list, because Smack calls the listener on its own thread while the test
        // thread reads the list.
        List<String> heard = new CopyOnWriteArrayList<>();
        budRoom.addMessageListener(m -> {
            // Keeps only messages with a body that come from the occupant whose nick equals my
            // local part.
            if (m.getBody() != null && m.getFrom().getResourceOrEmpty().toString().equals(me)) {
                heard.add(m.getBody());
            }
        });
        EditText input = chat.findViewById(R.id.msg);

        // First click with the input still empty; the exact-list check further down proves it sent
        // nothing.
        chat.findViewById(R.id.send).performClick();
        input.setText("hello room");
        chat.findViewById(R.id.send).performClick();
        LocalServer.waitFor("bud hears me", 10000, () -> !heard.isEmpty());
        waitForRow(chat, "right", "hello room");
        assertEquals(Arrays.asList("hello room"), heard);
        // The input is cleared after a successful send.
        assertEquals("", input.getText().toString());

        // A message sent after the screen is open must arrive live as a "left" row.
        budRoom.sendMessage("hi back");
        waitForRow(chat, "left", "hi back");
    }

    @Test
    public void subjectDialogShowsAndChangesSubject() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        // The dialog is prefilled with the room's current subject.
        DialogFragment dialog = menu(chat, R.id.action_room_subject, "subject");
        EditText text = dialog.getView().findViewById(R.id.subject_text);
        assertEquals("Topic one", text.getText().toString());

        text.setText("Topic two");
        dialog.getView().findViewById(R.id.subject_change_btn).performClick();
        // Checks both sides: the subject as the buddy's handle sees it, and the subject view on
        // the chat screen.
        LocalServer.waitFor("new subject", 10000, () -> "Topic two".equals(budRoom.getSubject())
                && "Topic two".equals(((TextView) chat.findViewById(R.id.room_subject_text)).getText().toString()));
        // The dialog removes itself after the change.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void inviteBuddiesInvitesTheTickedBuddy() throws Exception {
        String guest = LocalServer.newUser("rguest");
        LocalServer.register(guest, PASS);
        AtomicReference<String> invited = new AtomicReference<>();
        XMPPTCPConnection guestConnection = login(guest);
        // accept_all makes the guest accept my subscription automatically, so the guest appears as
        // an online buddy.
        Roster.getInstanceFor(guestConnection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        MultiUserChatManager.getInstanceFor(guestConnection).addInvitationListener(
                (conn, muc, inviter, reason, password, message, invite) -> invited.set(muc.getRoom() + " " + reason));
        RoomChatActivity chat = openRoom(false, guest);
        // The invite dialog lists buddies from the app's buddy list, so the test waits until the
        // guest shows there as online.
        LocalServer.waitFor("buddy online", 10000, () -> app.getBuddies().stream()
                .anyMatch(s -> guest.equals(s.getName()) && "online".equals(s.getStatus())));

        DialogFragment dialog = menu(chat, R.id.action_room_invite, "invite");
        ListView list = dialog.getView().findViewById(R.id.list_buddies);
        // The guest is my only buddy, so it is the only row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(guest, ((TextView) row.findViewById(R.id.contact_id_text)).getText().toString());
        row.findViewById(R.id.contact_chkBox).performClick();
        dialog.getView().findViewById(R.id.buddy_invite_btn).performClick();

        LocalServer.waitFor("invitation", 10000, () -> invited.get() != null);
        // The invitation carries the room's full address, and my local part as the reason.
        assertEquals(room + MUC + " " + me, invited.get());
        assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
        // The app's stored selection is reset to null once the dialog is dismissed.
        assertNull("the ticks are cleared on dismiss", app.getInviteIds());
    }

    @Test
    public void occupantListListsOccupantsAndOpensRoomOptions() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        DialogFragment dialog = menu(chat, R.id.action_room_occupants, "occupants");
        // Two occupants: the buddy, and me.
        assertEquals("Total Occupant: 2", ((TextView) dialog.getView().findViewById(R.id.total_occupant)).getText().toString());
        ListView list = dialog.getView().findViewById(R.id.list_occupant);
        LocalServer.waitFor("two rows", 5000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Occupant order is not fixed, so budAt takes whichever index holds the buddy; if item 0
        // is the buddy, budAt is 0 and item 1 must read "You".
        int budAt = ((OccupantRecord) list.getAdapter().getItem(0)).getJid().equals(bud) ? 0 : 1;
        assertEquals("You", ((OccupantRecord) list.getAdapter().getItem(1 - budAt)).getJid());

        // Clears earlier starts so nextStarted returns the activity started by this click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        list.performItemClick(list.getAdapter().getView(budAt, null, list), budAt, budAt);
        Intent options = Screens.nextStarted("room options", 5000);
        assertEquals(RoomOptionActivity.class.getName(), options.getComponent().getClassName());
        assertEquals(bud, options.getStringExtra("user"));
        // The buddy created the room, so it is owner and moderator; my_aff is owner because of the
        // grant made in openRoom.
        assertEquals("owner", options.getStringExtra("user_aff"));
        assertEquals("moderator", options.getStringExtra("user_role"));
        assertEquals("owner", options.getStringExtra("my_aff"));
        assertEquals(room, options.getStringExtra("roomName"));
    }

    @Test
    public void roomConfigReadsFormAndSubmitsChanges() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        DialogFragment dialog = menu(chat, R.id.action_room_config, "configuration");
        View view = dialog.getView();
        // The submit button is enabled only once the configuration form has been read, so its
        // state signals that loading finished.
        LocalServer.waitFor("form read", 10000, () -> view.findViewById(R.id.configuration_submit_button).isEnabled());
        // Initial form values: changing nicks is allowed and nick registration is off.
        assertTrue("canchangenick read from the form", ((Switch) view.findViewById(R.id.configuration_changing_switch)).isChecked());
        assertFalse(((Switch) view.findViewById(R.id.configuration_register_switch)).isChecked());

        // Turns on registration and moderation; the change is checked through the buddy's handle
        // by reading the fields reservednick and moderatedroom.
        view.findViewById(R.id.configuration_register_switch).performClick();
        view.findViewById(R.id.configuration_moderator).performClick();
        view.findViewById(R.id.configuration_submit_button).performClick();

        LocalServer.waitFor("submitted form", 10000, () -> {
            Form form = budRoom.getConfigurationForm();
            return "1".equals(form.getField("x-muc#roomconfig_reservednick").getValues().get(0))
                    && "1".equals(form.getField("muc#roomconfig_moderatedroom").getValues().get(0));
        });
        // A field the test did not touch keeps its value after submission.
        assertEquals("1", budRoom.getConfigurationForm().getField("x-muc#roomconfig_canchangenick").getValues().get(0));
    }

    @Test
    public void roomConfigSaysWhenTheServerRefusesTheForm() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        RoboMenu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        chat.onPrepareOptionsMenu(menu);
        DialogFragment dialog = menu(chat, R.id.action_room_config, "configuration");
        View submit = dialog.getView().findViewById(R.id.configuration_submit_button);
        LocalServer.waitFor("form read", 10000, submit::isEnabled);
        // ShadowToast is reset afterwards so the latest-toast check can only see a toast raised by
        // this submit.
        budRoom.revokeMembership(JidCreate.bareFrom(me + "@" + LocalServer.DOMAIN)); // no longer an owner
        ShadowToast.reset();
        submit.performClick();
        LocalServer.waitFor("refusal told", 10000, () -> "Can't save configuration".equals(ShadowToast.getTextOfLatestToast()));
        // A refused save leaves the dialog open.
        assertTrue("stays open", dialog.getDialog().isShowing());

        // opened from the menu shown while still an owner: the form is refused, so nothing can be submitted
        dialog.dismiss();
        // Selecting straight from the old menu skips the visibility check that menu() would make.
        chat.onOptionsItemSelected(menu.findItem(R.id.action_room_config));
        // Waits for a new fragment under the same tag, not the dismissed one.
        LocalServer.waitFor("reopened", 5000, () -> chat.getSupportFragmentManager().findFragmentByTag("configuration") != null
                && chat.getSupportFragmentManager().findFragmentByTag("configuration") != dialog);
        LocalServer.waitFor("load refused", 10000, () -> "Can't get configuration".equals(ShadowToast.getTextOfLatestToast()));
        DialogFragment again = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("configuration");
        // The form was never loaded, so submit stays disabled.
        assertFalse(again.getView().findViewById(R.id.configuration_submit_button).isEnabled());
    }

    @Test
    public void roomTabsForOwnerWithOwnersAndConfiguration() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        DialogFragment dialog = menu(chat, R.id.action_room_manage, "room");
        // The dialog receives my affiliation as the "aff" argument, and the application keeps a
        // reference to it.
        assertEquals("owner", dialog.getArguments().getString("aff"));
        assertSame(dialog, app.getRoomDialogFragment());

        TabLayout tabs = dialog.getView().findViewById(R.id.active_room_tab_bar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // Six tabs for an owner; Configuration sits at index 5, which the next test uses.
        assertEquals(Arrays.asList("Occupants", "Owners", "Admins", "Members", "Outcasts", "Configuration"), titles);

        ((ViewPager) dialog.getView().findViewById(R.id.active_room_view_pager)).setCurrentItem(1);
        LocalServer.waitFor("owners listed", 10000, () -> {
            // The main looper is idled on each poll so page creation and posted results run; the
            // total of 2 counts the buddy and me.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TextView total = dialog.getView().findViewById(R.id.total_owner);
            return total != null && "Total Owner: 2".equals(total.getText().toString());
        });
    }

    private static void waitForText(ViewPager pager, int id, String text) throws Exception {
        // A page's views exist only once the pager has created that page, so the view may be null
        // at first; the lookup searches every attached page.
        LocalServer.waitFor(text, 10000, () -> pager.findViewById(id) != null
                && text.equals(((TextView) pager.findViewById(id)).getText().toString()));
    }

    @Test
    public void roomTabsSayWhenTheServerRefusesAListOrTheConfiguration() throws Exception {
        RoomChatActivity chat = openRoom(true, null);
        DialogFragment dialog = menu(chat, R.id.action_room_manage, "room");
        ViewPager pager = dialog.getView().findViewById(R.id.active_room_view_pager);
        // Jumps straight to Configuration without animation.
        pager.setCurrentItem(5, false);
        LocalServer.waitFor("form read", 10000, () -> pager.findViewById(R.id.configuration_submit_button) != null
                && pager.findViewById(R.id.configuration_submit_button).isEnabled());
        budRoom.revokeMembership(JidCreate.bareFrom(me + "@" + LocalServer.DOMAIN)); // no longer an owner
        ShadowToast.reset();
        pager.findViewById(R.id.configuration_submit_button).performClick();
        LocalServer.waitFor("refusal told", 10000, () -> "Can't save configuration".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue("stays open", dialog.getDialog().isShowing());

        // the tabs read after that are refused: each says so instead of a total
        pager.setCurrentItem(2, false);
        waitForText(pager, R.id.total_admin, "Can't get admin list");
        waitForText(pager, R.id.total_member, "Can't get member list");
        // On Outcasts the Configuration page is next to it again, and the test expects a
        // refused-load toast and a disabled submit.
        pager.setCurrentItem(4, false);
        waitForText(pager, R.id.total_outcast, "Can't get outcast list");
        LocalServer.waitFor("configuration refused", 10000, () -> "Can't get configuration".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pager.findViewById(R.id.configuration_submit_button).isEnabled());
    }

    @Test
    public void losingTheRoomShowsJoinDialogThatFinishesTheScreen() throws Exception {
        RoomChatActivity chat = openRoom(false, null);
        // Waits for the history so the screen is fully loaded before the kick.
        waitForRow(chat, "left", "before you came");

        // The buddy, as owner, kicks me by nick; the reason "bye" is shown in brackets in the
        // dialog text.
        budRoom.kickParticipant(Resourcepart.from(me), "bye");
        LocalServer.waitFor("dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog kicked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have been kicked from this room. (bye)",
                ((TextView) kicked.findViewById(R.id.report_status)).getText().toString());
        // Confirming the dialog finishes the chat screen.
        kicked.findViewById(R.id.report_ok_btn).performClick();
        assertTrue(chat.isFinishing());

        // Reopened after the kick: the same dialog; Back finishes the screen too.
        RoomChatActivity again = start(true);
        // Must be a new dialog instance, not the earlier kicked one.
        LocalServer.waitFor("second dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != kicked
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Cancelling stands in for Back; idling lets the cancel handler run before the check.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}
