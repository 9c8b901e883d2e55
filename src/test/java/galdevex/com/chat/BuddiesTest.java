/*
 * Robolectric tests that log the app into an XMPP server and play other users through extra Smack
 * connections. Each test registers new accounts, opens the tab screen through login, and has the
 * other parties send presences, messages, buddy requests and room invitations. It then waits for
 * the buddy and chat lists, the toolbar badge, system notifications and started intents to show
 * the result. Helpers find list rows by buddy name or chat address, read their texts and icon
 * resource ids, and check which presences a party received through the shared received list.
 * tearDown disconnects the app's connection and every party's connection.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Notifications.InviteFragment;
import galdevex.com.adi.Notifications.NotificationActivity;
import galdevex.com.adi.Notifications.RequestNotificationFragment;
import galdevex.com.adi.Private.PrivateChatActivity;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.Public.Activities.RoomPvtChatActivity;
import galdevex.com.adi.dialogs.InviteBuddiesDialog;
import galdevex.com.adi.rooms.ChatFragment;
import galdevex.com.adi.rooms.ContactsFragment;

/** Buddies, buddy requests, room invitations, the chats tab and buddies' presence (issue 6, jobs 9-13). */
@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
    /**
     * One password for every account these tests register.
     */
    private static final String PASS = "secret1";
    /**
     * Appended to a room name to form the room's address on the server's conference service.
     */
    private static final String MUC = "@conference." + LocalServer.DOMAIN;
    /**
     * Every party connection, kept so tearDown can disconnect all of them.
     */
    private final List<XMPPTCPConnection> others = new ArrayList<>();
    /**
     * Filled by async stanza listeners on Smack's threads while got iterates on the test thread,
     * so a copy-on-write list avoids concurrent modification.
     */
    private final List<Presence> received = new CopyOnWriteArrayList<>();
    /**
     * Set by login. It stays null in a test that fails before logging in, and tearDown checks for
     * that.
     */
    private ObjData app;

    @After
    public void tearDown() {
        // The connection may already be gone, as in the test that disconnects it on purpose.
        if (app != null && app.getXmppConnection() != null) {
            app.getXmppConnection().disconnect();
        }
        for (XMPPTCPConnection c : others) {
            c.disconnect();
        }
    }

    /** Another party, online, answering subscriptions itself (as the app does), recording presences sent to it. */
    private XMPPTCPConnection party(String prefix, String nick) throws Exception {
        // The party gets its own fresh account and connection.
        String name = LocalServer.newUser(prefix);
        LocalServer.register(name, PASS);
        XMPPTCPConnection c = LocalServer.login(name, PASS);
        others.add(c);
        // Manual mode means incoming subscribe requests are not answered automatically, so each
        // test decides who approves whom by calling send.
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // Records only presences from other accounts. The party's own presence, which comes from
        // its own bare address, is skipped. The cast is safe because the filter admits Presence
        // stanzas only.
        c.addAsyncStanzaListener(s -> received.add((Presence) s), s -> s instanceof Presence && s.getFrom() != null
                && !s.getFrom().asBareJid().equals(c.getUser().asBareJid()));
        // The nick is saved as the vCard field user_nick. The tests expect the app to show it
        // instead of the user name, for example "Bobby".
        if (nick != null) {
            VCard card = new VCard();
            card.setField("user_nick", nick);
            VCardManager.getInstanceFor(c).saveVCard(card);
        }
        return c;
    }

    private static String name(XMPPTCPConnection c) {
        // The local part of the full address, so for bob@host/res it is "bob". This is the key the
        // app's buddy rows and chat extras use.
        return c.getUser().getLocalpart().toString();
    }

    /**
     * A bare presence of the given type sent to a bare address. The subscription handshake is
     * built from these.
     */
    private static void send(XMPPTCPConnection from, Presence.Type type, BareJid to) throws Exception {
        Presence p = new Presence(type);
        p.setTo(to);
        from.sendStanza(p);
    }

    /** A new account for the app with a mutual presence subscription to each buddy (made on its own connection). */
    private String meWithBuddies(XMPPTCPConnection... buddies) throws Exception {
        // The app's account is prepared on a separate connection before the app logs in.
        String me = LocalServer.newUser("bme");
        LocalServer.register(me, PASS);
        XMPPTCPConnection mine = LocalServer.login(me, PASS);
        Roster.getInstanceFor(mine).setSubscriptionMode(Roster.SubscriptionMode.manual);
        // The four steps run in order: me asks b, b approves, b asks me, and me approves. This
        // leaves subscription type both on each side.
        for (XMPPTCPConnection b : buddies) {
            BareJid bj = b.getUser().asBareJid();
            BareJid mj = mine.getUser().asBareJid();
            send(mine, Presence.Type.subscribe, bj);
            send(b, Presence.Type.subscribed, mj);
            send(b, Presence.Type.subscribe, mj);
            send(mine, Presence.Type.subscribed, bj);
            // Waits after each buddy, so the next handshake starts only when this roster entry has
            // reached both.
            LocalServer.waitFor("mutual subscription", 10000, () -> {
                RosterEntry e = Roster.getInstanceFor(mine).getEntry(bj);
                return e != null && e.getType() == RosterPacket.ItemType.both;
            });
        }
        // The preparing connection is dropped so the app can log in as this account next, finding
        // the roster already set up.
        mine.disconnect();
        return me;
    }

    private TabActivity login(String me) throws Exception {
        // The app's Application object holds the XMPP connection and is read only after login.
        TabActivity tabs = Screens.loginToTabs(me, PASS);
        app = (ObjData) RuntimeEnvironment.getApplication();
        // Clears the intents started during login, so nextStarted later sees only screens opened
        // by the test's own taps.
        shadowOf(app).clearNextStartedActivities();
        return tabs;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Position of the row for this buddy (roster name) or conversation (address); -1 if none. */
    private static int pos(ListView list, String id) {
        // The index is within what the adapter holds now, so while a search is active it counts
        // only the matching rows.
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Buddy rows are StatusInfo, matched by name. Chat rows are ContactEntry, matched by
            // address. Any other item type throws ClassCastException.
            String key = item instanceof StatusInfo ? ((StatusInfo) item).getName() : ((ContactEntry) item).getJid();
            if (id.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** The row as the list shows it. */
    private static View row(ListView list, String id) {
        // A new row view with a null convertView, so it shows the adapter's current data without
        // any recycled state.
        return list.getAdapter().getView(pos(list, id), null, list);
    }

    /** The row showing this text, as the list shows it; null if none. */
    private static View rowWith(ListView list, int id, String shown) {
        // Binds every row in turn and compares the shown text, for lists whose items the pos
        // helper cannot read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            if (shown.equals(text(r, id))) {
                return r;
            }
        }
        return null;
    }

    /**
     * The text of one child view of a row, by view id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // The Robolectric shadow gives the drawable resource a view was set from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static void tap(ListView list, String id) {
        int p = pos(list, id);
        // Uses the position as both the position and the id of the clicked row.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
    }

    /**
     * True if any recorded presence of this type was addressed to this party's bare address.
     * received is shared by all parties, so matching on the recipient picks the party.
     */
    private boolean got(XMPPTCPConnection who, Presence.Type type) {
        for (Presence p : received) {
            if (p.getType() == type && who.getUser().asBareJid().equals(p.getTo().asBareJid())) {
                return true;
            }
        }
        return false;
    }

    private static Notification notification(int id) {
        // Reads the posted notification back from Robolectric's shadow NotificationManager. The
        // tests use id 0 for messages, 2 for room invitations and 3 for buddy requests.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String notificationText(int id) {
        Notification n = notification(id);
        // Returns null when the notification is absent, so tests can wait for a count text or
        // assert a cancelled notification.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String badge(TabActivity tabs) {
        // The counter on the toolbar's notification icon. It is an empty string when nothing is
        // pending.
        return ((TextView) tabs.findViewById(R.id.noty_text)).getText().toString();
    }

    /** Opens the notification screen the app started. */
    private NotificationActivity notificationScreen() throws Exception {
        // Checks that the next started intent targets NotificationActivity, then starts the screen
        // with that same intent so its extras reach the screen.
        Intent next = Screens.nextStarted("notification screen", 5000);
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(NotificationActivity.class, next);
    }

    @Test
    public void buddiesTabListsRosterSearchesOpensChatAndAddsPendingBuddy() throws Exception {
        // bob has a nick and carol has none. dave is not a buddy yet and is added later.
        XMPPTCPConnection bob = party("bbob", "Bobby");
        XMPPTCPConnection carol = party("bcarol", null);
        XMPPTCPConnection dave = party("bdave", null);
        TabActivity tabs = login(meWithBuddies(bob, carol));
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(0).select();
        View page = fragment(tabs, ContactsFragment.class).getView();
        ListView list = page.findViewById(R.id.list_contacts);
        // An available presence in away mode with a status text and priority 0.
        Presence away = new Presence(Presence.Type.available, "Busy here", 0, Presence.Mode.away);
        bob.sendStanza(away);

        // Each check in the condition needs an earlier one to hold first: both rows must exist
        // before a row view is built, and the nick and away icon come from separate updates.
        LocalServer.waitFor("bob away with his nick", 15000, () -> pos(list, name(bob)) >= 0 && pos(list, name(carol)) >= 0
                && "Bobby".equals(text(row(list, name(bob)), R.id.contact_id_text))
                && icon(row(list, name(bob)), R.id.contact_mode_ic) == R.drawable.ic_away_16dp);
        assertEquals("Busy here", text(row(list, name(bob)), R.id.contact_status_text));
        // With no nick, carol's row shows her user name.
        assertEquals(name(carol), text(row(list, name(carol)), R.id.contact_id_text));
        assertEquals(R.drawable.ic_online_16dp, icon(row(list, name(carol)), R.id.contact_mode_ic));

        // Five characters from inside carol's name, uppercased, so only a case-insensitive match
        // that is not anchored at the start of the name finds her.
        type(page, R.id.contact_search, name(carol).substring(1, 6).toUpperCase());
        LocalServer.waitFor("search", 5000, () -> list.getAdapter().getCount() == 1 && pos(list, name(carol)) == 0);
        type(page, R.id.contact_search, "");
        // An empty search brings back both buddies.
        LocalServer.waitFor("search cleared", 5000, () -> list.getAdapter().getCount() == 2);

        // the room's invite-buddies dialog: a row view recycled for another buddy shows that buddy's tick
        InviteBuddiesDialog invite = new InviteBuddiesDialog();
        Bundle args = new Bundle();
        args.putString("roomname", "aroom");
        invite.setArguments(args);
        invite.show(tabs.getSupportFragmentManager(), "invite");
        tabs.getSupportFragmentManager().executePendingTransactions();
        ListView ticks = invite.getView().findViewById(R.id.list_buddies);
        LocalServer.waitFor("two buddies to tick", 5000, () -> ticks.getAdapter() != null && ticks.getAdapter().getCount() == 2);
        // Row 0 is ticked first, then the same view object is rebound for row 1.
        View tickRow = ticks.getAdapter().getView(0, null, ticks);
        tickRow.findViewById(R.id.contact_chkBox).performClick();
        CheckBox recycled = ticks.getAdapter().getView(1, tickRow, ticks).findViewById(R.id.contact_chkBox);
        // The reused check box must not carry row 0's tick over to row 1.
        assertFalse(recycled.isChecked());
        recycled.performClick();
        // After ticking both rows the app holds two ids to invite.
        assertEquals(2, app.getInviteIds().size());
        // Rebinding the view for row 0 shows its tick again, so the tick comes from the data and
        // not from the view.
        assertTrue(((CheckBox) ticks.getAdapter().getView(0, tickRow, ticks).findViewById(R.id.contact_chkBox)).isChecked());
        invite.dismiss();

        // A tap on a buddy row starts the private chat. The status extra comes from bob's last
        // presence, which is away.
        tap(list, name(bob));
        Intent chat = Screens.nextStarted("private chat", 5000);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(name(bob), chat.getStringExtra("userID"));
        assertEquals("away", chat.getStringExtra("userStatus"));

        BareJid daveJid = dave.getUser().asBareJid();
        // A one-element array, because the lambda cannot assign a local variable. It records when
        // the app saw dave's unavailable presence.
        long[] ackAt = {0};
        app.getXmppConnection().addAsyncStanzaListener(s -> ackAt[0] = System.currentTimeMillis(), s -> s instanceof Presence
                && ((Presence) s).getType() == Presence.Type.unavailable && daveJid.equals(s.getFrom().asBareJid()));
        // The floating button opens the add-buddy dialog.
        page.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        type(add.getWindow().getDecorView(), R.id.add_buddyId, name(dave));
        add.findViewById(R.id.add_send_btn).performClick();
        assertEquals("Buddy request sent to " + name(dave), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isShowing());
        // The pending icon shows as soon as the request is sent, before the server answers.
        assertEquals(R.drawable.ic_pending_16dp, icon(row(list, name(dave)), R.id.contact_mode_ic));
        LocalServer.waitFor("subscribe at dave", 10000, () -> got(dave, Presence.Type.subscribe));
        // the roster push of the request and the server's unavailable acknowledgement leave dave pending
        LocalServer.waitFor("roster push and acknowledgement", 10000, () -> Roster.getInstanceFor(app.getXmppConnection()).getEntry(daveJid) != null
                && ackAt[0] > 0 && System.currentTimeMillis() > ackAt[0] + 1000);
        assertEquals(R.drawable.ic_pending_16dp, icon(row(list, name(dave)), R.id.contact_mode_ic));

        // dave accepts: he shows online
        send(dave, Presence.Type.subscribed, app.getXmppConnection().getUser().asBareJid());
        LocalServer.waitFor("dave online", 10000, () -> icon(row(list, name(dave)), R.id.contact_mode_ic) == R.drawable.ic_online_16dp);
        // a search cleared shows the buddies sorted again: online ones by name, then away
        LocalServer.waitFor("dave sorted among the online", 10000, () -> pos(list, name(dave)) == 1);
        // dave can be found by search as well.
        type(page, R.id.contact_search, name(dave));
        LocalServer.waitFor("search dave", 5000, () -> list.getAdapter().getCount() == 1);
        type(page, R.id.contact_search, "");
        LocalServer.waitFor("search cleared again", 5000, () -> list.getAdapter().getCount() == 3);
        // Once the search is cleared, carol and dave are online and bob is away. That gives the
        // order carol, dave, bob, as long as carol's name sorts before dave's.
        assertEquals(0, pos(list, name(carol)));
        assertEquals(1, pos(list, name(dave)));
        assertEquals(2, pos(list, name(bob)));
    }

    @Test
    public void buddyRequestsShowInBadgeNotificationAndPageAndAreAnswered() throws Exception {
        // A new account with no buddies, so only the two incoming requests count.
        String me = LocalServer.newUser("bme");
        LocalServer.register(me, PASS);
        XMPPTCPConnection dave = party("bdave", "Davy");
        XMPPTCPConnection erin = party("berin", null);
        TabActivity tabs = login(me);
        BareJid meJid = app.getXmppConnection().getUser().asBareJid();
        // erin's request is counted before dave's is sent, which fixes the order the requests
        // arrive in.
        send(erin, Presence.Type.subscribe, meJid);
        LocalServer.waitFor("badge 1", 10000, () -> "1".equals(badge(tabs)));
        send(dave, Presence.Type.subscribe, meJid);

        // The badge and the text of notification 3 both count the pending requests.
        LocalServer.waitFor("badge 2 and its notification", 10000, () -> "2".equals(badge(tabs))
                && "2 new buddy request received.".equals(notificationText(3)));
        // Tapping the toolbar icon opens the notification screen. Its title shows the
        // buddy-request page is the one open.
        tabs.findViewById(R.id.noty_img).performClick();
        NotificationActivity notes = notificationScreen();
        assertEquals("Buddy Request", notes.getSupportActionBar().getTitle().toString());
        ListView list = fragment(notes, RequestNotificationFragment.class).getView().findViewById(R.id.request_list);
        LocalServer.waitFor("two requests", 5000, () -> list.getAdapter().getCount() == 2);
        // The request row shows dave's vCard nick once it has been fetched.
        LocalServer.waitFor("dave's nick", 5000, () -> "Davy".equals(text(rowWith(list, R.id.request_from, "From: " + name(dave)), R.id.request_user_nick)));

        // Accepting sends subscribed to dave. The badge, the list and the notification text then
        // each drop by one.
        rowWith(list, R.id.request_from, "From: " + name(dave)).findViewById(R.id.request_accept_btn).performClick();
        LocalServer.waitFor("subscribed at dave", 10000, () -> got(dave, Presence.Type.subscribed));
        LocalServer.waitFor("one request left", 5000, () -> list.getAdapter().getCount() == 1 && "1".equals(badge(tabs)));
        assertEquals("1 new buddy request received.", notificationText(3));
        // the buddy sees me online, and I list him
        LocalServer.waitFor("me online for dave", 10000, () -> Roster.getInstanceFor(dave).getPresence(meJid).isAvailable());
        ListView buddies = fragment(tabs, ContactsFragment.class).getView().findViewById(R.id.list_contacts);
        LocalServer.waitFor("dave in my buddies", 10000, () -> pos(buddies, name(dave)) >= 0);

        // Declining sends unsubscribed, and erin never gets a subscribed presence.
        rowWith(list, R.id.request_from, "From: " + name(erin)).findViewById(R.id.request_decline_btn).performClick();
        LocalServer.waitFor("unsubscribed at erin", 10000, () -> got(erin, Presence.Type.unsubscribed));
        LocalServer.waitFor("no request left", 5000, () -> list.getAdapter().getCount() == 0 && badge(tabs).isEmpty());
        // With no request left, notification 3 is cancelled and not just updated.
        assertNull(notification(3));
        assertFalse(got(erin, Presence.Type.subscribed));
        tabs.findViewById(R.id.noty_img).performClick();
        // A tap on the icon with nothing pending shows a toast instead of opening the screen.
        assertEquals("No notification pending", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void roomInvitationsShowAndJoinOpensTheRoomOrRejectClears() throws Exception {
        String me = LocalServer.newUser("bme");
        LocalServer.register(me, PASS);
        XMPPTCPConnection carol = party("bcarol", null);
        TabActivity tabs = login(me);
        EntityBareJid meJid = app.getXmppConnection().getUser().asEntityBareJid();
        String joinName = LocalServer.newUser("bjoin");
        String rejectName = LocalServer.newUser("brej");
        MultiUserChat join = MultiUserChatManager.getInstanceFor(carol).getMultiUserChat(JidCreate.entityBareFrom(joinName + MUC));
        // makeInstant accepts the default room configuration, so the room exists before the
        // invitation is sent.
        join.create(Resourcepart.from(name(carol))).makeInstant();
        join.invite(meJid, "come");
        MultiUserChat reject = MultiUserChatManager.getInstanceFor(carol).getMultiUserChat(JidCreate.entityBareFrom(rejectName + MUC));
        reject.create(Resourcepart.from(name(carol))).makeInstant();
        reject.invite(meJid, "come too");

        // the badge and the notification are updated one after the other
        LocalServer.waitFor("badge 2 and its notification", 10000, () -> "2".equals(badge(tabs))
                && "2 room invitation received.".equals(notificationText(2)));
        // a message notification posted after it leaves the invitation's tap target as it was
        Message hello = new Message(meJid, Message.Type.chat);
        hello.setBody("hello");
        carol.sendStanza(hello);
        LocalServer.waitFor("message notification", 10000, () -> notification(0) != null);
        // tapping the system notification opens the tabs, which open the notification screen
        Intent[] stack = shadowOf(notification(2).contentIntent).getSavedIntents();
        Screens.start(TabActivity.class, stack[stack.length - 1]);
        NotificationActivity notes = notificationScreen();
        // Page 1 of the pager is the invitations page.
        assertEquals(1, ((ViewPager) notes.findViewById(R.id.container)).getCurrentItem());
        assertEquals("Room Invitation", notes.getSupportActionBar().getTitle().toString());
        ListView list = fragment(notes, InviteFragment.class).getView().findViewById(R.id.invite_list);
        LocalServer.waitFor("two invitations", 5000, () -> list.getAdapter().getCount() == 2);
        View first = rowWith(list, R.id.invite_room_name, joinName);
        assertEquals("From: " + name(carol), text(first, R.id.invite_from));

        first.findViewById(R.id.invite_join_btn).performClick();
        Intent room = Screens.nextStarted("room chat", 15000);
        assertEquals(RoomChatActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(joinName, room.getStringExtra("roomname"));
        // The joined extra is false when a room is opened from an invitation.
        assertFalse(room.getBooleanExtra("joined", true));
        // The app joins with the user name as its nickname, so it shows up in the room under that
        // full address.
        LocalServer.waitFor("me in the room", 10000, () -> join.getOccupants().contains(JidCreate.entityFullFrom(joinName + MUC + "/" + me)));
        LocalServer.waitFor("one invitation left", 5000, () -> list.getAdapter().getCount() == 1 && "1".equals(badge(tabs)));
        assertEquals("1 room invitation received.", notificationText(2));

        rowWith(list, R.id.invite_room_name, rejectName).findViewById(R.id.invite_reject_btn).performClick();
        LocalServer.waitFor("no invitation left", 5000, () -> list.getAdapter().getCount() == 0 && badge(tabs).isEmpty());
        assertNull(notification(2));
        // After the reject, carol is the only occupant of the other room.
        assertEquals(1, reject.getOccupants().size());
    }

    @Test
    public void quickAnswersDropEachRequestAndInvitationOnceAndAFailedJoinIsShown() throws Exception {
        String me = LocalServer.newUser("bme");
        LocalServer.register(me, PASS);
        XMPPTCPConnection dave = party("bdave", null);
        XMPPTCPConnection erin = party("berin", null);
        XMPPTCPConnection carol = party("bcarol", null);
        TabActivity tabs = login(me);
        BareJid meJid = app.getXmppConnection().getUser().asBareJid();
        send(erin, Presence.Type.subscribe, meJid);
        LocalServer.waitFor("badge 1", 10000, () -> "1".equals(badge(tabs)));
        send(dave, Presence.Type.subscribe, meJid);
        LocalServer.waitFor("badge 2", 10000, () -> "2".equals(badge(tabs)));
        String[] rooms = {LocalServer.newUser("bfirst"), LocalServer.newUser("bsecond")};
        for (int i = 0; i < rooms.length; i++) {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(carol).getMultiUserChat(JidCreate.entityBareFrom(rooms[i] + MUC));
            room.create(Resourcepart.from(name(carol))).makeInstant();
            room.invite(meJid.asEntityBareJidIfPossible(), "come");
            // The badge already counts two buddy requests, so each invitation brings the total to
            // 3 and then 4.
            String total = String.valueOf(3 + i);
            LocalServer.waitFor("badge " + total, 10000, () -> total.equals(badge(tabs)));
        }
        tabs.findViewById(R.id.noty_img).performClick();
        NotificationActivity notes = notificationScreen();
        ListView requests = fragment(notes, RequestNotificationFragment.class).getView().findViewById(R.id.request_list);
        ListView invites = fragment(notes, InviteFragment.class).getView().findViewById(R.id.invite_list);
        LocalServer.waitFor("two requests and two invitations", 5000, () -> requests.getAdapter().getCount() == 2 && invites.getAdapter().getCount() == 2);

        // the first row answered, then the second before the list refreshes: each drops its own request
        rowWith(requests, R.id.request_from, "From: " + name(erin)).findViewById(R.id.request_decline_btn).performClick();
        rowWith(requests, R.id.request_from, "From: " + name(dave)).findViewById(R.id.request_accept_btn).performClick();
        // With both requests answered, only the two invitations remain in the badge.
        LocalServer.waitFor("no request left", 5000, () -> requests.getAdapter().getCount() == 0 && "2".equals(badge(tabs)));

        // a double tap on reject drops that invitation only
        View first = rowWith(invites, R.id.invite_room_name, rooms[0]);
        first.findViewById(R.id.invite_reject_btn).performClick();
        first.findViewById(R.id.invite_reject_btn).performClick();
        LocalServer.waitFor("first invitation gone", 5000, () -> rowWith(invites, R.id.invite_room_name, rooms[0]) == null);
        // The second tap may be handled after the row is gone. Waiting an extra second lets it
        // finish before the count is checked.
        long settled = System.currentTimeMillis() + 1000;
        LocalServer.waitFor("both taps handled", 5000, () -> System.currentTimeMillis() > settled);
        assertEquals(1, invites.getAdapter().getCount());
        assertEquals("1", badge(tabs));

        // joining while the connection is down: the progress dialog goes and the error shows
        app.getXmppConnection().disconnect();
        rowWith(invites, R.id.invite_room_name, rooms[1]).findViewById(R.id.invite_join_btn).performClick();
        // The error dialog is found by its report_status view and must be showing.
        LocalServer.waitFor("join error", 10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.report_status) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Can't join this room, Something going wrong.", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.report_status));
        // No shown dialog that has a dialog_msg view may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.findViewById(R.id.dialog_msg) != null && d.isShowing());
        }
    }

    @Test
    public void chatsTabListsConversationsSearchesAndOpensChatsByAddress() throws Exception {
        XMPPTCPConnection bob = party("bbob", null);
        XMPPTCPConnection carol = party("bcarol", null);
        String me = meWithBuddies(bob);
        String roomName = LocalServer.newUser("broom");
        // carol's room, where she later whispers to the user.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(carol).getMultiUserChat(JidCreate.entityBareFrom(roomName + MUC));
        room.create(Resourcepart.from(name(carol))).makeInstant();
        TabActivity tabs = login(me);
        // the user is in carol's room (joined elsewhere in the app)
        MultiUserChatManager.getInstanceFor(app.getXmppConnection()).getMultiUserChat(room.getRoom()).join(Resourcepart.from(me));
        ListView list = fragment(tabs, ChatFragment.class).getView().findViewById(R.id.list_chat);
        // A room private conversation is keyed by the room address plus the other occupant's
        // nickname.
        String pvt = roomName + MUC + "/" + name(carol);

        // Each message must appear as the last shown text in bob's row before the next one is
        // sent.
        for (String body : new String[]{"hello", "second"}) {
            Message m = new Message(app.getXmppConnection().getUser().asBareJid(), Message.Type.chat);
            m.setBody(body);
            bob.sendStanza(m);
            LocalServer.waitFor(body, 10000, () -> pos(list, name(bob)) >= 0 && body.equals(text(row(list, name(bob)), R.id.history_msg_text)));
        }
        // A chat message to my occupant address in the room, which the app treats as a room
        // private message.
        Message whisper = new Message(JidCreate.entityFullFrom(roomName + MUC + "/" + me), Message.Type.chat);
        whisper.setBody("psst");
        carol.sendStanza(whisper);

        // The tab counter adds up unread messages: two from bob and one from carol.
        LocalServer.waitFor("room private conversation and unread count", 10000, () -> pos(list, pvt) >= 0
                && "(3)".equals(((TextView) tabs.findViewById(R.id.chat_count_text)).getText().toString()));
        View bobRow = row(list, name(bob));
        assertEquals("2", text(bobRow, R.id.history_msg_count));
        // The time shows as two digits, a colon, two digits and a space, followed by more text.
        assertTrue(text(bobRow, R.id.history_msg_time).matches("\\d\\d:\\d\\d .+"));
        assertEquals(R.drawable.ic_online_16dp, icon(bobRow, R.id.history_user_mode));
        View pvtRow = row(list, pvt);
        // A room private row is labelled as the room name with the nick in brackets.
        assertEquals(roomName + " (" + name(carol) + ")", text(pvtRow, R.id.history_id_text));
        assertEquals("psst", text(pvtRow, R.id.history_msg_text));
        assertEquals("1", text(pvtRow, R.id.history_msg_count));

        // carol's name appears only in the room private conversation's address, so that is the
        // only match.
        type(fragment(tabs, ChatFragment.class).getView(), R.id.chat_search, name(carol));
        LocalServer.waitFor("search", 5000, () -> list.getAdapter().getCount() == 1 && pos(list, pvt) == 0);
        type(fragment(tabs, ChatFragment.class).getView(), R.id.chat_search, "");
        LocalServer.waitFor("search cleared", 5000, () -> list.getAdapter().getCount() == 2);

        tap(list, name(bob));
        Intent chat = Screens.nextStarted("private chat", 5000);
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(name(bob), chat.getStringExtra("userID"));
        // bob's status is online because his connection sent a default available presence.
        assertEquals("online", chat.getStringExtra("userStatus"));
        tap(list, pvt);
        Intent pvtChat = Screens.nextStarted("room private chat", 5000);
        assertEquals(RoomPvtChatActivity.class.getName(), pvtChat.getComponent().getClassName());
        // The room private chat gets the nick and the room name as separate extras.
        assertEquals(name(carol), pvtChat.getStringExtra("pvtUserID"));
        assertEquals(roomName, pvtChat.getStringExtra("roomName"));
    }

    @Test
    public void presenceFromBuddyUpdatesBuddyAndChatLists() throws Exception {
        XMPPTCPConnection bob = party("bbob", null);
        TabActivity tabs = login(meWithBuddies(bob));
        ListView buddies = fragment(tabs, ContactsFragment.class).getView().findViewById(R.id.list_contacts);
        // bob must appear in both lists, and the chat row exists only after a message from him.
        ListView chats = fragment(tabs, ChatFragment.class).getView().findViewById(R.id.list_chat);
        Message m = new Message(app.getXmppConnection().getUser().asBareJid(), Message.Type.chat);
        m.setBody("hi");
        bob.sendStanza(m);
        LocalServer.waitFor("chat with bob", 10000, () -> pos(chats, name(bob)) >= 0 && pos(buddies, name(bob)) >= 0);

        // Each presence mode paired with the icon both lists should show for it.
        Object[][] modes = {
                {Presence.Mode.away, R.drawable.ic_away_16dp}, {Presence.Mode.dnd, R.drawable.ic_dnd_16dp},
                {Presence.Mode.xa, R.drawable.ic_xa_green_16dp}, {Presence.Mode.chat, R.drawable.ic_chat_blue_16dp},
                {Presence.Mode.available, R.drawable.ic_online_16dp}};
        for (Object[] mode : modes) {
            // The status text names the mode, so each update is told apart by its text.
            bob.sendStanza(new Presence(Presence.Type.available, "as " + mode[0], 0, (Presence.Mode) mode[0]));
            LocalServer.waitFor("bob " + mode[0], 10000, () -> icon(row(buddies, name(bob)), R.id.contact_mode_ic) == (int) mode[1]
                    && icon(row(chats, name(bob)), R.id.history_user_mode) == (int) mode[1]);
            assertEquals("as " + mode[0], text(row(buddies, name(bob)), R.id.contact_status_text));
        }
        // An unavailable presence shows as the offline icon in both lists.
        bob.sendStanza(new Presence(Presence.Type.unavailable));
        LocalServer.waitFor("bob offline", 10000, () -> icon(row(buddies, name(bob)), R.id.contact_mode_ic) == R.drawable.ic_offline_16dp
                && icon(row(chats, name(bob)), R.id.history_user_mode) == R.drawable.ic_offline_16dp);

        // An unsubscribe removes bob from the buddies list. His chat row stays, now showing the
        // pending icon.
        send(bob, Presence.Type.unsubscribe, app.getXmppConnection().getUser().asBareJid());
        LocalServer.waitFor("bob gone from buddies", 10000, () -> pos(buddies, name(bob)) < 0
                && icon(row(chats, name(bob)), R.id.history_user_mode) == R.drawable.ic_pending_16dp);
    }
}
