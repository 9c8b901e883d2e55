/*
 * Robolectric tests drive the app's room administration, room-private chat and blacklist screens
 * against a local XMPP server. The app's user logs in and owns a persistent public room, while
 * other accounts on their own Smack connections save vCards, join the room and record every
 * message and buddy request they get. Each test starts a screen from an intent whose extras
 * describe the occupant and the viewer. It reads list rows by joining the texts each adapter row
 * draws, taps rows or menu items, waits for the matching toast, and then polls the server through
 * the owner's or the occupant's MultiUserChat. Shared state lives in the ObjData application
 * (connection, blocked ids, message store, current user), and tearDown resets it and closes every
 * connection a test opened.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Private.ProfileActivity;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Public.Activities.AffiliationOptionActivity;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.Public.Activities.RoomOptionActivity;
import galdevex.com.adi.Public.Activities.RoomPvtChatActivity;
import galdevex.com.adi.blacklist.BlacklistFragment;
import galdevex.com.adi.dialogs.RoomDialogFragment;

/** Room administration, room-private chat and the blacklist: the app's user owns a room, others join it. */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminTest {
    /**
     * Suffix that turns a room's local part into its bare JID on the server's conference service;
     * the same string prefixed by the room name and followed by "/nick" is the key the app stores
     * room-private messages under.
     */
    private static final String MUC = "@conference." + LocalServer.DOMAIN;
    /**
     * Every extra connection from other() or reachesApp, so tearDown can disconnect them all.
     */
    private final List<XMPPTCPConnection> opened = new ArrayList<>();
    /**
     * Copy-on-write because Smack's async listeners append from their own threads while waitFor
     * lambdas stream over the list on the test thread.
     */
    private final List<Message> received = new CopyOnWriteArrayList<>();
    /**
     * Only presences of type subscribe, i.e. buddy requests arriving at the other accounts; tests
     * read index 0 as the first request.
     */
    private final List<Presence> subscribes = new CopyOnWriteArrayList<>();
    /**
     * owner is the app user's local part; room is the room's local part and also the owner's nick
     * in it.
     */
    private String owner, room;
    private EntityBareJid roomJid;
    /**
     * The owner's handle on the room over the app's connection, used to read occupants, members,
     * outcasts and the live configuration.
     */
    private MultiUserChat ownerRoom;
    /**
     * The logged-in main screen; openBlacklist clicks its menu.
     */
    private TabActivity tabs;

    @After
    public void tearDown() {
        // Disconnects the app's session and every extra connection, then empties the blocked ids
        // and message store and clears the current user, so a test doesn't inherit another's
        // ignores, history or open chat.
        ObjData app = app();
        // The connection is null when a test failed or ended before logging in.
        if (app.getXmppConnection() != null) {
            app.getXmppConnection().disconnect();
        }
        for (XMPPTCPConnection c : opened) {
            c.disconnect();
        }
        app.getBlockedIds().clear();
        app.getMessages().clear();
        app.setCurrentUser(null);
    }

    private static ObjData app() {
        // The cast only holds because the application class under test is ObjData.
        return (ObjData) RuntimeEnvironment.getApplication();
    }

    /** The app's user logs in and creates a room as RoomListFragment does (nick = room name). */
    private void ownerWithRoom() throws Exception {
        // Same login path as the main flow; the room's creation below goes over the app's own
        // connection, so the app's user is the room owner.
        owner = LocalServer.newUser("own");
        LocalServer.register(owner, "secret1");
        tabs = Screens.loginToTabs(owner, "secret1");
        room = LocalServer.newUser("room");
        roomJid = JidCreate.entityBareFrom(room + MUC);
        ownerRoom = MultiUserChatManager.getInstanceFor(app().getXmppConnection()).getMultiUserChat(roomJid);
        // The owner joins under the room's own name as nick, which is why pm() addresses the owner
        // as room@conference.../room.
        ownerRoom.create(Resourcepart.from(room));
        // Answer form built from the server's form; only the two fields below are set and the rest
        // keep their server defaults.
        Form form = ownerRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_publicroom", true);
        // Submitting the configuration unlocks the newly created room, as XEP-0045 requires before
        // others may join.
        ownerRoom.sendConfigurationForm(form);
    }

    /** Another account on its own connection, recording what it receives; with its vCard nick. */
    private XMPPTCPConnection other(String user) throws Exception {
        // The vCard fields user_nick and user_status are what the option screen's header shows,
        // e.g. "Nick occ1" as title and "Status occ1" below it.
        LocalServer.register(user, "secret1");
        XMPPTCPConnection c = LocalServer.login(user, "secret1");
        opened.add(c);
        VCard card = new VCard();
        card.setField("user_nick", "Nick " + user);
        card.setField("user_status", "Status " + user);
        VCardManager.getInstanceFor(c).saveVCard(card);
        // Records every Message stanza, chat and groupchat alike, including composing events,
        // which the private-chat test searches.
        c.addAsyncStanzaListener(s -> received.add((Message) s), s -> s instanceof Message);
        // Separate listener so buddy requests land only in subscribes.
        c.addAsyncStanzaListener(s -> subscribes.add((Presence) s),
                s -> s instanceof Presence && ((Presence) s).getType() == Presence.Type.subscribe);
        return c;
    }

    private MultiUserChat join(XMPPTCPConnection c, String nick) throws Exception {
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(roomJid);
        muc.join(Resourcepart.from(nick));
        // Waits until the owner's room view lists the nick; screens and actions started afterwards
        // can then find the occupant.
        LocalServer.waitFor("occupant seen by the owner", 10000, () -> self(ownerRoom, nick) != null);
        return muc;
    }

    private Occupant self(MultiUserChat muc, String nick) throws Exception {
        // Looks the occupant up by full room JID room@conference.../nick; null when nobody holds
        // that nick, which join and the kick/ban checks rely on.
        return muc.getOccupant(JidCreate.entityFullFrom(roomJid, Resourcepart.from(nick)));
    }

    private static Intent intent(Class<?> type, String... extras) {
        // Extras come as key, value pairs: intent(X, "user", "u1", "roomName", "r") puts two
        // string extras; an odd count throws at extras[k + 1].
        Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        return i;
    }

    private static String rowText(View v) {
        if (v instanceof TextView) {
            // Each TextView contributes its text plus "|", so a row with a name and a role reads
            // "u1|Participant|"; an empty TextView adds a bare "|", which is why callers collapse
            // "||".
            return ((TextView) v).getText() + "|";
        }
        StringBuilder b = new StringBuilder();
        // Groups are walked depth-first in child order; other views, such as images, add nothing.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(rowText(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The texts of each row of a list, as its adapter draws them. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // getView with a null convertView builds a fresh row for every position, whether or not it
        // is on screen; a list with no adapter yields no rows.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            rows.add(rowText(a.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the row showing the text, as a user does. */
    private static void tap(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching on text + "|" means the text must end one TextView's content, so "Kick"
            // matches "Kick|" but not "Kickoff|"; the first matching row wins.
            if (rows.get(i).contains(text + "|")) {
                // performItemClick runs the list's item-click listener with the row's position and
                // id, the same as a finger tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static void toast(String text) throws Exception {
        // Waits for an exact match with the latest toast, then resets it so a later wait for the
        // same text cannot be satisfied by this one.
        LocalServer.waitFor("toast " + text, 15000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    private static Intent next(Class<?> type) throws Exception {
        Intent next = Screens.nextStarted(type.getSimpleName(), 5000);
        // Checking the full class name guards against another activity that shares the simple
        // name.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private void act(ListView actions, String label, String toast) throws Exception {
        // Resetting first matters when the same action and toast repeat, as with the second
        // "Kick".
        ShadowToast.reset();
        tap(actions, label);
        toast(toast);
    }

    @Test
    public void occupantOptionsShowTheVCardAndOpenProfileChatBuddyRequestAndIgnore() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("occ");
        XMPPTCPConnection c = other(user);
        join(c, user);
        // The extras describe the occupant (no affiliation, participant role) and a member viewer,
        // for whom the screen offers four options.
        RoomOptionActivity screen = Screens.start(RoomOptionActivity.class, intent(RoomOptionActivity.class,
                "user", user, "user_aff", "none", "user_role", "participant", "my_aff", "member", "roomName", room));
        CollapsingToolbarLayout header = screen.findViewById(R.id.option_toolbar_layout);
        // The header is filled asynchronously from the vCard other() saved.
        LocalServer.waitFor("vCard header", 10000, () -> ("Nick " + user).contentEquals(header.getTitle()));
        assertEquals("Status " + user, ((TextView) screen.findViewById(R.id.profile_status)).getText().toString());
        ListView options = screen.findViewById(R.id.users_options_list);
        assertEquals(4, rows(options).size());
        // Drops earlier started activities so next() only sees those started by the taps below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        tap(options, "View profile");
        assertEquals(user, next(ProfileActivity.class).getStringExtra("userID"));
        tap(options, "Private chat");
        Intent chat = next(RoomPvtChatActivity.class);
        assertEquals(user, chat.getStringExtra("pvtUserID"));
        assertEquals(room, chat.getStringExtra("roomName"));
        // Opening the private chat also makes the occupant's full room JID the app's current user.
        assertEquals(room + MUC + "/" + user, app().getCurrentUser());

        tap(options, "Add to buddies");
        toast("Request sent");
        // The request comes from the owner's bare JID; afterwards the option list drops "Add to
        // buddies".
        assertEquals(owner + "@" + LocalServer.DOMAIN, subscribes.get(0).getFrom().asBareJid().toString());
        assertFalse(String.valueOf(rows(options)), String.valueOf(rows(options)).contains("Add to buddies"));

        // ignored: MessageReceiver drops the occupant's private messages until it is shown again
        tap(options, "Ignore");
        toast(user + " is ignored now");
        assertTrue(app().getBlockedIds().contains(user));
        // Clears the current user set by the private-chat tap before the messages below arrive.
        app().setCurrentUser(null);
        // Goes to the owner's nick in the room, so it reaches the app as a room-private message
        // while the occupant is ignored.
        c.sendStanza(pm("while ignored"));
        // A direct chat to the owner, stored under the plain user name; waiting for it gives the
        // earlier room-private message time to arrive too.
        Message direct = new Message(JidCreate.entityBareFrom(owner + "@" + LocalServer.DOMAIN), "direct, sent after");
        direct.setType(Message.Type.chat);
        c.sendStanza(direct);
        LocalServer.waitFor("later direct message stored", 10000, () -> bodies(user).contains("direct, sent after"));
        tap(options, "Show");
        toast(user + " is visible now");
        assertFalse(app().getBlockedIds().contains(user));
        c.sendStanza(pm("when shown"));
        // A room-private message is stored under room@conference.../user; after "Show" it is kept
        // again.
        LocalServer.waitFor("shown message stored", 10000, () -> bodies(room + MUC + "/" + user).contains("when shown"));
        // Only the later message is under that key, so the one sent while ignored was never
        // stored.
        assertEquals("[when shown]", bodies(room + MUC + "/" + user).toString());
        // With the buddy request sent, four options become three.
        assertEquals(rows(options).toString(), 3, rows(options).size());
    }

    private static List<String> bodies(String key) {
        List<String> bodies = new ArrayList<>();
        // Each stored ContactInfo carries the conversation key in its title and the body in its
        // name; bodies come back in store order.
        for (ContactInfo info : app().getMessages()) {
            if (key.equals(info.getTitle())) {
                bodies.add(info.getName());
            }
        }
        return bodies;
    }

    @Test
    public void occupantActionsChangeTheOccupantOnTheServerAndARefusalSaysCant() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("act");
        String nick = "nick" + user; // not its local part, as for a room's creator
        XMPPTCPConnection c = other(user);
        MultiUserChat otherRoom = join(c, nick);
        RoomOptionActivity screen = Screens.start(RoomOptionActivity.class, intent(RoomOptionActivity.class,
                "user", user, "user_aff", "none", "user_role", "participant", "my_aff", "owner", "roomName", room));
        ListView actions = screen.findViewById(R.id.users_actions_list);
        // Collapsing "||" removes the marks left by empty text views in each action row.
        assertEquals("[Grant Admin|, Grant Moderator|, Grant Membership|, Make Visitor|, Outcast|, Kick|]",
                rows(actions).toString().replaceAll("\\|\\|", "|"));

        act(actions, "Grant Moderator", user + " is moderator now");
        // Each change is confirmed from the occupant's own view of the room, not just from the
        // toast.
        LocalServer.waitFor("moderator", 10000, () -> self(otherRoom, nick).getRole() == MUCRole.moderator);
        act(actions, "Make Visitor", user + " is visitor now");
        LocalServer.waitFor("visitor", 10000, () -> self(otherRoom, nick).getRole() == MUCRole.visitor);
        act(actions, "Grant Membership", user + " is member now");
        LocalServer.waitFor("member", 10000, () -> self(otherRoom, nick).getAffiliation() == MUCAffiliation.member);

        // The action list depends on the extras, so the screen is restarted with the occupant's
        // new state; a visitor is offered "Make Participant".
        screen = Screens.start(RoomOptionActivity.class, intent(RoomOptionActivity.class,
                "user", user, "user_aff", "member", "user_role", "visitor", "my_aff", "owner", "roomName", room));
        actions = screen.findViewById(R.id.users_actions_list);
        act(actions, "Make Participant", user + " is participant now");
        // On a member, "Make Participant" both gives voice and removes the membership, leaving
        // affiliation none.
        LocalServer.waitFor("participant", 10000, () -> self(otherRoom, nick).getRole() == MUCRole.participant
                && self(otherRoom, nick).getAffiliation() == MUCAffiliation.none);
        act(actions, "Kick", user + " is kicked");
        LocalServer.waitFor("kicked", 10000, () -> !otherRoom.isJoined());
        act(actions, "Kick", "Can't kick"); // refused: no such occupant any more

        // Rejoins under the same nick so the admin and ban actions have an occupant to act on.
        join(c, nick);
        act(actions, "Grant Admin", user + " is admin now");
        LocalServer.waitFor("admin", 10000, () -> self(otherRoom, nick).getAffiliation() == MUCAffiliation.admin);
        act(actions, "Outcast", user + " is banned");
        LocalServer.waitFor("banned", 10000, () -> !otherRoom.isJoined());
        // A ban lists the bare JID among the room's outcasts.
        assertEquals(user + "@" + LocalServer.DOMAIN, ownerRoom.getOutcasts().get(0).getJid().toString());
    }

    @Test
    public void affiliationOptionsActOnAnAffiliateOnTheServer() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("aff");
        XMPPTCPConnection c = other(user);
        // Membership is granted before joining, so the occupant enters as a member.
        ownerRoom.grantMembership(JidCreate.bareFrom(user + "@" + LocalServer.DOMAIN));
        MultiUserChat otherRoom = join(c, user);
        AffiliationOptionActivity screen = Screens.start(AffiliationOptionActivity.class, intent(AffiliationOptionActivity.class,
                "user", user, "user_aff", "member", "my_aff", "owner", "roomName", room));
        ListView options = screen.findViewById(R.id.users_options_list);
        ListView actions = screen.findViewById(R.id.users_actions_list);
        // An owner viewing a member gets three actions.
        assertEquals("[Grant Admin|, Make Participant|, Outcast|]", rows(actions).toString().replaceAll("\\|\\|", "|"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(options, "View profile");
        assertEquals(user, next(ProfileActivity.class).getStringExtra("userID"));
        tap(options, "Add to buddies");
        toast("Request sent");
        assertEquals(owner + "@" + LocalServer.DOMAIN, subscribes.get(0).getFrom().asBareJid().toString());

        act(actions, "Grant Admin", user + " is admin now");
        LocalServer.waitFor("admin", 10000, () -> self(otherRoom, user).getAffiliation() == MUCAffiliation.admin);
        act(actions, "Make Participant", user + " is participant now");
        LocalServer.waitFor("participant", 10000, () -> self(otherRoom, user).getAffiliation() == MUCAffiliation.none
                && self(otherRoom, user).getRole() == MUCRole.participant);
        act(actions, "Outcast", user + " is banned");
        LocalServer.waitFor("banned", 10000, () -> !otherRoom.isJoined());

        // The extras now mark an outcast, which adds "Grant Membership" to the actions.
        screen = Screens.start(AffiliationOptionActivity.class, intent(AffiliationOptionActivity.class,
                "user", user, "user_aff", "outcast", "my_aff", "owner", "roomName", room));
        actions = screen.findViewById(R.id.users_actions_list);
        act(actions, "Grant Membership", user + " is member now");
        // Granting membership replaces the ban, making the user the room's only member.
        assertEquals(user + "@" + LocalServer.DOMAIN, ownerRoom.getMembers().get(0).getJid().toString());
        act(actions, "Make Participant", "Can't make participant"); // not in the room: no voice to grant
    }

    /** Opens the room screen and its Manage dialog from the menu, as the user does. */
    private ViewPager openRoomDialog() throws Exception {
        // Opens the room screen without joining and picks Manage from its menu.
        RoomChatActivity screen = Screens.start(RoomChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RoomChatActivity.class).putExtra("roomname", room).putExtra("joined", false));
        shadowOf(screen).clickMenuItem(R.id.action_room_manage);
        LocalServer.waitFor("room dialog", 5000, () -> screen.getSupportFragmentManager().findFragmentByTag("room") != null);
        RoomDialogFragment dialog = (RoomDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("room");
        // The dialog is added under the tag "room", and the app keeps a reference to the same
        // fragment.
        assertEquals(dialog, app().getRoomDialogFragment());
        return dialog.getView().findViewById(R.id.active_room_view_pager);
    }

    private static <T extends View> T page(ViewPager pager, int index, int id) throws Exception {
        // Switches page and waits until the page's view with that id is attached before returning
        // it.
        pager.setCurrentItem(index);
        LocalServer.waitFor("page " + index, 5000, () -> pager.findViewById(id) != null);
        return pager.findViewById(id);
    }

    @Test
    public void affiliationTabsListEachAffiliationWithCountsAndOpenTheOptions() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("tab");
        String admin = LocalServer.newUser("adm");
        String member = LocalServer.newUser("mem");
        String outcast = LocalServer.newUser("out");
        // The user from other() registers itself; these three only need accounts for their
        // affiliations.
        for (String u : new String[]{admin, member, outcast}) {
            LocalServer.register(u, "secret1");
        }
        ownerRoom.grantAdmin(JidCreate.bareFrom(admin + "@" + LocalServer.DOMAIN));
        ownerRoom.grantMembership(JidCreate.bareFrom(member + "@" + LocalServer.DOMAIN));
        ownerRoom.banUser(JidCreate.bareFrom(outcast + "@" + LocalServer.DOMAIN), "spam");
        // The room now holds two occupants: the owner and this user.
        join(other(user), user);

        ViewPager pager = openRoomDialog();
        TabLayout tabBar = ((View) pager.getParent()).findViewById(R.id.active_room_tab_bar);
        // Six tabs: occupants at 0, owner, admin, member and outcast at 1 to 4, and configuration
        // at 5.
        assertEquals(6, tabBar.getTabCount());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        TextView total = page(pager, 0, R.id.total_occupant);
        ListView list = pager.findViewById(R.id.list_occupant);
        assertEquals("Total Occupant: 2", total.getText().toString());
        assertEquals(2, rows(list).size());
        // The owner's own row reads "You" rather than its nick.
        assertTrue(rows(list).toString(), rows(list).contains("You|Owner|") && rows(list).contains(user + "|Participant|"));
        ((EditText) pager.findViewById(R.id.occupant_search)).setText(user.substring(0, 6));
        // The first six characters of the user name filter the occupant list down to that one row;
        // the name must be at least six characters long.
        LocalServer.waitFor("search", 5000, () -> list.getAdapter().getCount() == 1);
        tap(list, user);
        Intent options = next(RoomOptionActivity.class);
        assertEquals(user, options.getStringExtra("user"));
        assertEquals("participant", options.getStringExtra("user_role"));
        // Tapping an occupant passes its role and the viewer's affiliation on to the option
        // screen.
        assertEquals("owner", options.getStringExtra("my_aff"));

        // Each entry holds the tab index, the expected count text, the name shown in the row and,
        // except for the owner's own row, the affiliation passed on.
        String[][] tabsToCheck = {
                {"1", "Total Owner: 1", "You"},
                {"2", "Total Admin: 1", admin, "admin"},
                {"3", "Total Member: 1", member, "member"},
                {"4", "Total outcast: 1", outcast, "outcast"}};
        int[][] ids = {{R.id.total_owner, R.id.list_owner}, {R.id.total_admin, R.id.list_admin},
                {R.id.total_member, R.id.list_member}, {R.id.total_outcast, R.id.list_outcast}};
        // For k = 1: page 2, total_admin and list_admin, wait for "Total Admin: 1" and one row,
        // tap the admin's row, and expect AffiliationOptionActivity with user_aff "admin".
        for (int k = 0; k < tabsToCheck.length; k++) {
            String[] tab = tabsToCheck[k];
            TextView count = page(pager, Integer.parseInt(tab[0]), ids[k][0]);
            ListView rows = pager.findViewById(ids[k][1]);
            LocalServer.waitFor(tab[1], 10000, () -> tab[1].equals(count.getText().toString()) && rows(rows).size() == 1);
            assertTrue(rows(rows).toString(), rows(rows).get(0).contains(tab[2] + "|"));
            tap(rows, tab[2]);
            if (tab.length > 3) {
                Intent affiliate = next(AffiliationOptionActivity.class);
                assertEquals(tab[2], affiliate.getStringExtra("user"));
                assertEquals(tab[3], affiliate.getStringExtra("user_aff"));
                assertEquals("owner", affiliate.getStringExtra("my_aff"));
            } else {
                // Tapping the owner's own "You" row starts nothing.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            }
        }
    }

    @Test
    public void configurationTabLoadsTheFormSubmitsAnswersAndCloses() throws Exception {
        ownerWithRoom();
        Form form = ownerRoom.getConfigurationForm().createAnswerForm();
        // Non-default values are set on the server first, so the tab must show what it reads
        // rather than its defaults.
        form.setAnswer("muc#roomconfig_membersonly", true);
        List<String> pm = new ArrayList<>();
        pm.add("participants");
        form.setAnswer("muc#roomconfig_allowpm", pm);
        ownerRoom.sendConfigurationForm(form);

        ViewPager pager = openRoomDialog();
        Spinner spinner = page(pager, 5, R.id.configuration_pvt_spinner);
        // The submit button is enabled only once the form has been read from the server.
        LocalServer.waitFor("form read", 10000, () -> pager.findViewById(R.id.configuration_submit_button).isEnabled());
        // Position 2 is how the tab shows the allowpm value "participants"; position 1 is sent as
        // "moderators", as the server check below shows.
        assertEquals(2, spinner.getSelectedItemPosition());
        Switch members = pager.findViewById(R.id.configuration_member_switch);
        assertTrue(members.isChecked());
        assertFalse(((Switch) pager.findViewById(R.id.configuration_moderator)).isChecked());
        assertTrue(((Switch) pager.findViewById(R.id.configuration_changing_switch)).isChecked());

        spinner.setSelection(1);
        members.setChecked(false);
        ((Switch) pager.findViewById(R.id.configuration_moderator)).setChecked(true);
        ((Switch) pager.findViewById(R.id.configuration_register_switch)).setChecked(true);
        // A click rather than setChecked, so the switch's click handling runs; the password typed
        // next is expected as the room secret.
        pager.findViewById(R.id.configuration_private_switch).performClick();
        ((EditText) pager.findViewById(R.id.configuration_pass_text)).setText("roompw");
        // Runs pending main-thread work, such as selection and text callbacks, before submitting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Taken before submitting, because the submit closes the dialog.
        DialogFragment dialog = (DialogFragment) app().getRoomDialogFragment();
        pager.findViewById(R.id.configuration_submit_button).performClick();
        LocalServer.waitFor("dialog closed", 5000, () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        // Polls the server's form until every answer arrived: allowpm "moderators", moderated "1",
        // members-only "0", reserved nick "1" and secret "roompw".
        LocalServer.waitFor("configuration on the server", 10000, () -> {
            Form now = ownerRoom.getConfigurationForm();
            return "moderators".equals(now.getField("muc#roomconfig_allowpm").getValues().get(0))
                    && "1".equals(now.getField("muc#roomconfig_moderatedroom").getValues().get(0))
                    && "0".equals(now.getField("muc#roomconfig_membersonly").getValues().get(0))
                    && "1".equals(now.getField("x-muc#roomconfig_reservednick").getValues().get(0))
                    && "roompw".equals(now.getField("muc#roomconfig_roomsecret").getValues().get(0));
        });
    }

    private Message pm(String body) throws Exception {
        // A chat-type message to the owner's nick (the room name), which the room service passes
        // on privately to the owner.
        Message pm = new Message(JidCreate.entityFullFrom(roomJid, Resourcepart.from(room)), body);
        pm.setType(Message.Type.chat);
        return pm;
    }

    @Test
    public void roomPrivateChatSendsReceivesKeepsHistoryCopiesResendsAndMarksRead() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("pvt");
        XMPPTCPConnection c = other(user);
        join(c, user);
        // The key the app stores this conversation under.
        String key = room + MUC + "/" + user;
        c.sendStanza(pm("hello owner"));
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // An incoming room-private message raises notification id 1.
        LocalServer.waitFor("private message notification", 10000, () -> shadowOf(notes).getNotification(1) != null);
        // a message whose send failed earlier: the context menu offers Resend for it
        ContactInfo failed = new ContactInfo();
        failed.setTitle(key);
        // The email field holds the message id and the phone field the delivery status; this entry
        // has no status, so its send counts as failed.
        failed.setEmail("Msg1000");
        failed.setName("failed before");
        app().getMessages().add(failed);

        RoomPvtChatActivity screen = Screens.start(RoomPvtChatActivity.class, intent(RoomPvtChatActivity.class, "pvtUserID", user, "roomName", room));
        ListView list = screen.findViewById(R.id.msgview);
        // History shows the received message and the failed one.
        LocalServer.waitFor("history", 5000, () -> list.getAdapter().getCount() == 2);
        assertTrue(rows(list).get(0).contains("hello owner|"));
        // Opening the chat marks it read, which cancels notification 1, and makes it the open
        // conversation.
        assertNull("mark read clears the notification", shadowOf(notes).getNotification(1));
        assertEquals(key, app().getCurrentUser());

        EditText input = screen.findViewById(R.id.msg);
        input.setText("hi there");
        // Typing sends a jabber:x:event composing notice from the owner's room address.
        LocalServer.waitFor("typing notice", 10000, () -> received.stream().anyMatch(m -> {
            MessageEvent event = m.getExtension("x", "jabber:x:event");
            return event != null && event.isComposing() && m.getFrom().toString().equals(room + MUC + "/" + room);
        }));
        screen.findViewById(R.id.send).performClick();
        LocalServer.waitFor("message at the occupant", 10000, () -> received.stream().anyMatch(m -> "hi there".equals(m.getBody())));
        // The sent message appears as the third row once its status is "sent", and the input is
        // cleared.
        LocalServer.waitFor("sent row", 5000, () -> list.getAdapter().getCount() == 3 && "sent".equals(((ContactInfo) list.getAdapter().getItem(2)).getPhone()));
        assertEquals("", input.getText().toString());
        c.sendStanza(pm("second"));
        // A message arriving while the chat is open is appended live as the fourth row.
        LocalServer.waitFor("received live", 10000, () -> list.getAdapter().getCount() == 4);
        assertTrue(rows(list).get(3).contains("second|"));

        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        contextItem(list, 0, "Copy message");
        assertEquals("hello owner", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextItem(list, 0, "Copy username");
        // "Copy username" copies the conversation key, not the bare nick.
        assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Row 1 is the failed entry; Resend sends its body again.
        contextItem(list, 1, "Resend");
        LocalServer.waitFor("resent", 10000, () -> received.stream().anyMatch(m -> "failed before".equals(m.getBody())));

        // a room made in the app has its creator in it under the room's name: he gets the message too
        String made = LocalServer.newUser("made");
        String creator = LocalServer.newUser("cre");
        MultiUserChat madeRoom = MultiUserChatManager.getInstanceFor(other(creator)).getMultiUserChat(JidCreate.entityBareFrom(made + MUC));
        madeRoom.create(Resourcepart.from(made));
        madeRoom.sendConfigurationForm(madeRoom.getConfigurationForm().createAnswerForm());
        // The app's user joins that room under its own local part, so it can send privately to the
        // creator.
        MultiUserChatManager.getInstanceFor(app().getXmppConnection()).getMultiUserChat(madeRoom.getRoom()).join(Resourcepart.from(owner));
        RoomPvtChatActivity toCreator = Screens.start(RoomPvtChatActivity.class, intent(RoomPvtChatActivity.class, "pvtUserID", creator, "roomName", made));
        ((EditText) toCreator.findViewById(R.id.msg)).setText("to the creator");
        toCreator.findViewById(R.id.send).performClick();
        LocalServer.waitFor("message at the creator", 10000, () -> received.stream().anyMatch(m -> "to the creator".equals(m.getBody())));
    }

    @Test
    public void roomPrivateMessagesKeepTheirOwnStatusBesideAnOldUnsentHistory() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("ids");
        join(other(user), user);
        String key = room + MUC + "/" + user;
        // Fills the store with 999 failed entries for this conversation before the screen opens.
        for (int k = 0; k < 999; k++) { // earlier messages whose send failed, with ids Msg0 to Msg998
            ContactInfo old = new ContactInfo();
            old.setTitle(key);
            old.setEmail("Msg" + k);
            old.setName("old " + k);
            app().getMessages().add(old);
        }
        RoomPvtChatActivity screen = Screens.start(RoomPvtChatActivity.class, intent(RoomPvtChatActivity.class, "pvtUserID", user, "roomName", room));
        ListView list = screen.findViewById(R.id.msgview);
        LocalServer.waitFor("history", 5000, () -> list.getAdapter().getCount() == 999);
        ((EditText) screen.findViewById(R.id.msg)).setText("new one");
        screen.findViewById(R.id.send).performClick();
        LocalServer.waitFor("message at the occupant", 10000, () -> received.stream().anyMatch(m -> "new one".equals(m.getBody())));
        // The newly sent message is the last row, and its status turns "sent".
        LocalServer.waitFor("sent row", 5000, () -> "sent".equals(((ContactInfo) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getPhone()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 999 old rows plus the new one make 1000.
        assertEquals(1000, list.getAdapter().getCount());
        // Exactly one stored entry is marked sent, so the status update reaches only the new
        // message and none of the 999 old ones.
        assertEquals(1, app().getMessages().stream().filter(m -> "sent".equals(m.getPhone())).count());
    }

    /** Long-presses a row of the list and picks the context menu item with that title. */
    private static void contextItem(ListView list, int position, String title) throws Exception {
        // Laying out first makes the row exist as a child; getChildAt needs the position relative
        // to the first visible row, so the row must be on screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(list.showContextMenuForChild(row));
        // The context menu is shown as an alert dialog whose list adapter holds the MenuItems.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                // Runs the selection handler before returning, so callers can check the clipboard
                // or the network at once.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    private static MenuItem menuItem(Activity screen, int id) throws Exception {
        Toolbar toolbar = screen.findViewById(R.id.chat_toolbar);
        // The toolbar menu may not be populated at once, so the item is awaited.
        LocalServer.waitFor("menu", 5000, () -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    @Test
    public void roomPrivateChatMenusIgnoreAddBuddyProfileAndBackground() throws Exception {
        ownerWithRoom();
        String user = LocalServer.newUser("men");
        join(other(user), user);
        RoomPvtChatActivity screen = Screens.start(RoomPvtChatActivity.class, intent(RoomPvtChatActivity.class, "pvtUserID", user, "roomName", room));

        MenuItem ignore = menuItem(screen, R.id.action_ignore_contact);
        // One menu item toggles between Ignore and Show and keeps the blocked ids in step.
        assertEquals("Ignore", ignore.getTitle().toString());
        screen.onOptionsItemSelected(ignore);
        toast(user + " is ignored now");
        assertTrue(app().getBlockedIds().contains(user));
        assertEquals("Show", ignore.getTitle().toString());
        screen.onOptionsItemSelected(ignore);
        toast(user + " is visible now");
        assertFalse(app().getBlockedIds().contains(user));

        MenuItem add = menuItem(screen, R.id.action_add_contact);
        screen.onOptionsItemSelected(add);
        toast("Request sent");
        // After a buddy request the add item is hidden.
        assertFalse(add.isVisible());
        assertEquals(owner + "@" + LocalServer.DOMAIN, subscribes.get(0).getFrom().asBareJid().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_view_profile));
        assertEquals(user, next(ProfileActivity.class).getStringExtra("userID"));

        // change background: the picker's image goes through the uCrop stand-in into roomPvtBg.png
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A small 20x30 PNG in the cache directory serves as the image the picker returns.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(20, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.onOptionsItemSelected(menuItem(screen, R.id.action_change_bg));
        // Changing the background starts a chooser for a result.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // Delivering a file URI as the picker result makes the app store the image in
        // roomPvtBg.png and its path under the roomPvtBg preference.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        LocalServer.waitFor("background stored", 10000, () -> PreferenceManager.getDefaultSharedPreferences(screen).getString("roomPvtBg", null) != null);
        assertTrue(new File(screen.getCacheDir(), "roomPvtBg.png").length() > 0);
        EditText input = screen.findViewById(R.id.msg);
        // With an image background the input text turns white; after a reset it returns to
        // colorPrimaryDark.
        assertEquals(screen.getResources().getColor(R.color.White), input.getCurrentTextColor());

        screen.onOptionsItemSelected(menuItem(screen, R.id.action_reset_bg));
        LocalServer.waitFor("background removed", 10000, () -> PreferenceManager.getDefaultSharedPreferences(screen).getString("roomPvtBg", null) == null);
        assertEquals(screen.getResources().getColor(R.color.colorPrimaryDark), input.getCurrentTextColor());
    }

    @Test
    public void blacklistShowsBlocksAndUnblocksThePrivacyList() throws Exception {
        // No room is needed here; only the logged-in session and its privacy list.
        owner = LocalServer.newUser("blk");
        LocalServer.register(owner, "secret1");
        tabs = Screens.loginToTabs(owner, "secret1");
        String bad = LocalServer.newUser("bad");
        String worse = LocalServer.newUser("worse");
        LocalServer.register(bad, "secret1");
        LocalServer.register(worse, "secret1");
        // Reads on the server the privacy list the dialog writes.
        PrivacyListManager privacy = PrivacyListManager.getInstanceFor(app().getXmppConnection());

        ShadowToast.reset();
        BlacklistFragment dialog = openBlacklist();
        // Opening with no list on the server shows the empty toast.
        toast("Blacklist is empty");
        block(dialog, bad);
        toast("Contact blacklisted successfully");
        ListView list = dialog.getView().findViewById(R.id.black_list);
        // Dropping the Unblock button texts and collapsing runs of "|" leaves one row reading
        // bad|.
        assertEquals("[" + bad + "|]", rows(list).toString().replace("Unblock|", "").replaceAll("\\|+", "|"));
        // The dialog writes a privacy list named "blackList" holding the bare JID, and makes it
        // the active list.
        assertEquals(bad + "@" + LocalServer.DOMAIN, privacy.getPrivacyList("blackList").getItems().get(0).getValue());
        assertEquals("blackList", privacy.getActiveListName());
        // The field still holds the same id, so a second click is refused as a duplicate.
        dialog.getView().findViewById(R.id.blacklist_blockId_btn).performClick();
        toast("Contact already blacklisted");
        // a second id gets its own place in the list's order, and both are denied
        block(dialog, worse);
        toast("Contact blacklisted successfully");
        assertEquals(2, privacy.getPrivacyList("blackList").getItems().size());
        assertFalse(reachesApp(bad));
        assertFalse(reachesApp(worse));

        // A freshly opened dialog loads both entries from the server.
        dialog = openBlacklist();
        ListView shown = dialog.getView().findViewById(R.id.black_list);
        LocalServer.waitFor("list from the server", 10000, () -> rows(shown).size() == 2);
        unblock(shown, bad);
        toast(bad + " removed successfully");
        assertEquals(1, rows(shown).size());
        // Unblocking one id lets its requests through again while the other stays denied.
        assertTrue(reachesApp(bad));
        assertFalse(reachesApp(worse));
        unblock(shown, worse);
        toast(worse + " removed successfully");
        // blocking again in the same dialog shows just that id, not the ones unblocked
        block(dialog, bad);
        toast("Contact blacklisted successfully");
        assertEquals(1, rows(shown).size());
        unblock(shown, bad);
        toast(bad + " removed successfully");
        // With every id removed, opening the dialog again reports an empty list.
        openBlacklist();
        toast("Blacklist is empty");
    }

    private static void block(BlacklistFragment dialog, String user) {
        ((EditText) dialog.getView().findViewById(R.id.blacklist_blockId_text)).setText(user);
        dialog.getView().findViewById(R.id.blacklist_blockId_btn).performClick();
    }

    private static void unblock(ListView list, String user) {
        // Finds the first row whose text starts with the id; get() throws when there is none.
        int row = rows(list).indexOf(rows(list).stream().filter(r -> r.startsWith(user + "|")).findFirst().get());
        // Clicks the unblock button on a freshly built view of that row, so the adapter has to
        // wire the button in getView.
        list.getAdapter().getView(row, null, list).findViewById(R.id.blacklist_unblock_btn).performClick();
    }

    /** Whether an IQ from this account reaches the app's session; the server answers a denied one with an error. */
    private boolean reachesApp(String user) throws Exception {
        // A fresh login for the user, closed at tearDown like the others.
        XMPPTCPConnection c = LocalServer.login(user, "secret1");
        opened.add(c);
        try {
            // Asks for disco info from the app's full JID; only an error answer counts as denied,
            // and any other failure propagates.
            ServiceDiscoveryManager.getInstanceFor(c).discoverInfo(app().getXmppConnection().getUser(), null);
            return true;
        } catch (XMPPException.XMPPErrorException denied) {
            return false;
        }
    }

    private BlacklistFragment openBlacklist() throws Exception {
        // Running the main looper afterwards lets the fragment transaction commit, so the dialog
        // can be found under the tag "dialog".
        shadowOf(tabs).clickMenuItem(R.id.action_blacklist);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (BlacklistFragment) tabs.getSupportFragmentManager().findFragmentByTag("dialog");
    }
}
