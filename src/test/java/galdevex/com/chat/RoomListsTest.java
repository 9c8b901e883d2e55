/*
 * These Robolectric tests drive the app's Rooms tab against a live XMPP server, comparing what the
 * screens show with what the server holds. Helper connections made by `party` create
 * multi-user-chat rooms, join them and store the user's bookmarks before the app's own login
 * through `login`. The tests then pick pages with `roomsTab` and `page`, read rows through the
 * list adapters, tap rows, and check the dialogs and the started room-chat intent. `login` must
 * run before `roomsTab` and before any `party(null)`, since it sets `user` and `tabs`. Every
 * connection and app-made room is recorded in two lists so `tearDown` can close or destroy them.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.h.callbacks.RoomListFragment;
import galdevex.com.adi.h.callbacks.TrendingRoomsFragment;
import galdevex.com.adi.rooms.RoomsTabFragment;

/** The Rooms tab: its four lists, joining (and its failures), creating and searching rooms. */
@RunWith(RobolectricTestRunner.class)
public class RoomListsTest {
    /**
     * Each room address is built as the room name, then "@", then this domain, as in `muc`,
     * `waitOccupant` and the bookmark JIDs.
     */
    private static final String SERVICE = "conference." + LocalServer.DOMAIN;
    /**
     * Every connection from `party` is added here, including the user's own short-lived ones that
     * callers already disconnect, so `tearDown` can close them all.
     */
    private final List<XMPPTCPConnection> parties = new ArrayList<>();
    /**
     * Rooms the app user ends up owning; the tests add a name before the app creates the room, so
     * it is destroyed even if a later step fails.
     */
    private final List<String> madeByApp = new ArrayList<>();
    /**
     * Set by `login`. `party(null)` reads it to log in as the user, so it has no account name
     * before `login` runs.
     */
    private String user;
    private TabActivity tabs;

    @After
    public void tearDown() throws Exception {
        // The application object is cast to `ObjData` to reach the connection the app itself
        // logged in with.
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        // This is null when a test failed before the app's login set a connection.
        if (appData.getXmppConnection() != null) {
            appData.getXmppConnection().disconnect();
        }
        // The user logs in again only when there are rooms to destroy, since only the owner may
        // destroy them.
        if (!madeByApp.isEmpty()) {
            XMPPTCPConnection self = party(null);
            for (String room : madeByApp) {
                try {
                    // Each destroy failure is swallowed, so one room that was never made does not
                    // stop the others from being destroyed or the connections from being closed.
                    muc(self, room).destroy("test over", null);
                } catch (Exception ignored) {
                    // never created
                }
            }
        }
        // The loop runs last, so it also closes the `party(null)` connection opened just above.
        for (XMPPTCPConnection c : parties) {
            c.disconnect();
        }
    }

    // ---- the server side: other parties, their rooms, the user's bookmarks ----

    /** A logged-in connection: a new account, or (null) the app user's own account. */
    private XMPPTCPConnection party(String prefix) throws Exception {
        // A non-null prefix yields a fresh name from `newUser` that still needs registering. The
        // user's own account was already registered by `login`, so it is only logged in.
        String name = prefix == null ? user : LocalServer.newUser(prefix);
        if (prefix != null) {
            LocalServer.register(name, "pw");
        }
        XMPPTCPConnection c = LocalServer.login(name, "pw");
        parties.add(c);
        return c;
    }

    /**
     * Gets the room handle for a bare room name through the connection's manager, using the
     * address form described at `SERVICE`.
     */
    private static MultiUserChat muc(XMPPTCPConnection c, String room) throws Exception {
        return MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(room + "@" + SERVICE));
    }

    /**
     * A public room the owner makes and stays in; not persistent, so it goes with the test. Its
     * display name differs from its address: the lists name and join rooms by address.
     */
    private static String room(XMPPTCPConnection owner, String prefix, String secret, boolean membersOnly) throws Exception {
        // The room name comes from `newUser`, so each call gets a fresh address. The owner's nick
        // is its own local part.
        String name = LocalServer.newUser(prefix);
        MultiUserChat muc = muc(owner, name);
        // Under XEP-0045, a created room stays unusable to others until its configuration form is
        // sent. The missing-room test relies on this.
        muc.create(Resourcepart.from(owner.getUser().getLocalpart().toString()));
        Form form = muc.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Room " + name.toUpperCase());
        form.setAnswer("muc#roomconfig_publicroom", true);
        // The members-only answer is always sent, including `false`. A password is set only when a
        // secret is given.
        form.setAnswer("muc#roomconfig_membersonly", membersOnly);
        if (secret != null) {
            form.setAnswer("muc#roomconfig_roomsecret", secret);
        }
        muc.sendConfigurationForm(form);
        return name;
    }

    /**
     * The nick is the joiner's local part, the same form that `waitOccupant` checks.
     */
    private static void join(XMPPTCPConnection c, String room) throws Exception {
        muc(c, room).join(Resourcepart.from(c.getUser().getLocalpart().toString()));
    }

    /**
     * Reads the user's stored bookmarks over a separate login and returns their room JIDs. The
     * connection is closed at once but stays listed in `parties`.
     */
    private List<EntityBareJid> bookmarks() throws Exception {
        XMPPTCPConnection self = party(null);
        List<EntityBareJid> jids = new ArrayList<>();
        for (BookmarkedConference b : BookmarkManager.getBookmarkManager(self).getBookmarkedConferences()) {
            jids.add(b.getJid());
        }
        self.disconnect();
        return jids;
    }

    /** A new user with these rooms bookmarked logs in: login screen, splash, tabs. */
    private void login(String... bookmarked) throws Exception {
        // Each test gets a fresh account, so bookmarks and Recent entries from other tests cannot
        // show up.
        user = LocalServer.newUser("rooms");
        LocalServer.register(user, "pw");
        // Bookmarks are stored on the server before the app logs in, so the app finds them at
        // login. For example, `login(gone, first, second)` stores three.
        if (bookmarked.length > 0) {
            XMPPTCPConnection self = party(null);
            for (String room : bookmarked) {
                // Each bookmark is stored with autojoin off, the user's name as nick and an empty
                // password.
                BookmarkManager.getBookmarkManager(self).addBookmarkedConference(room,
                        JidCreate.entityBareFrom(room + "@" + SERVICE), false, Resourcepart.from(user), "");
            }
            self.disconnect();
        }
        tabs = Screens.loginToTabs(user, "pw");
    }

    // ---- the screens ----

    /** Taps the third main tab and waits for the Rooms tab. */
    private RoomsTabFragment roomsTab() throws Exception {
        ((TabLayout) tabs.findViewById(R.id.tabs)).getTabAt(2).select();
        // A one-element array lets the lambda record its result, since captured locals must be
        // effectively final.
        RoomsTabFragment[] found = new RoomsTabFragment[1];
        LocalServer.waitFor("rooms tab", 10000, () -> {
            for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
                // Only fragments whose view exists count. If several match, the last one seen is
                // kept.
                if (f instanceof RoomsTabFragment && f.getView() != null) {
                    found[0] = (RoomsTabFragment) f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps an inner room tab and returns its page's fragment once shown. */
    private <T extends Fragment> T page(RoomsTabFragment rooms, int index, Class<T> type) throws Exception {
        ((TabLayout) rooms.getView().findViewById(R.id.room_tab)).getTabAt(index).select();
        // The inner pages are children of the Rooms tab fragment, so they are searched in its
        // child fragment manager.
        FragmentManager fm = rooms.getChildFragmentManager();
        List<T> found = new ArrayList<>();
        LocalServer.waitFor("room page " + index, 10000, () -> {
            for (Fragment f : fm.getFragments()) {
                // `isResumed` keeps only the page on screen. `found` is not cleared between
                // checks, so the first match ever seen is returned.
                if (type.isInstance(f) && f.getView() != null && f.isResumed()) {
                    found.add(type.cast(f));
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static ListView list(RoomsTabFragment rooms, int listId) {
        // The id is looked up across the whole Rooms tab view, so it finds lists on any page whose
        // view is attached.
        return rooms.getView().findViewById(listId);
    }

    private static View row(ListView list, int position) {
        // Passing no convert view makes the adapter bind a new row on each call, rather than
        // reading the on-screen children.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The loading footer shown while a page is fetched is counted by the adapter, so it is
        // subtracted. For example, a count of 12 with one footer gives 11 names.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            names.add(text(row(list, i), R.id.room_name));
        }
        return names;
    }

    /** Waits for the room's row; returns "<count> <type icon>" as the row shows them. */
    private static String shown(ListView list, String room) throws Exception {
        LocalServer.waitFor(room + " listed", 30000, () -> names(list).contains(room));
        View row = row(list, names(list).indexOf(room));
        // Robolectric's shadow records the resource the drawable came from. That id selects the
        // type word: the password icon gives "locked", the members-only icon gives "member", and
        // any other gives "public".
        int icon = shadowOf(((ImageView) row.findViewById(R.id.room_status)).getDrawable()).getCreatedFromResId();
        String type = icon == R.drawable.ic_pass_blue_24dp ? "locked" : icon == R.drawable.ic_member_only_blue_24dp ? "member" : "public";
        // The result is the row's user-count text plus the type, for example "2 public" for an
        // open room holding the owner and one guest.
        return text(row, R.id.room_users) + " " + type;
    }

    /** Binds rows one after another: each row's icon keeps the colour it was given. */
    private static void iconsKeepTheirColours(ListView list) {
        List<GradientDrawable> icons = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        // The ten bindings wrap over the rows by modulo, so callers wait for rows first; an empty
        // list would divide by zero. With 11 rows it binds rows 0 to 9; with 2 rows it alternates
        // 0 and 1. Colours are read at bind time and checked again only after all ten binds, so a
        // drawable shared and recoloured by a later bind fails.
        for (int i = 0; i < 10; i++) {
            View row = row(list, i % (list.getAdapter().getCount() - list.getFooterViewsCount()));
            icons.add((GradientDrawable) row.findViewById(R.id.room_icon).getBackground());
            colours.add(icons.get(i).getColor().getDefaultColor());
        }
        for (int i = 0; i < icons.size(); i++) {
            assertEquals("icon " + i, (int) colours.get(i), icons.get(i).getColor().getDefaultColor());
        }
    }

    private static void tap(ListView list, String room) throws Exception {
        LocalServer.waitFor(room + " listed", 30000, () -> names(list).contains(room));
        int position = names(list).indexOf(room);
        // The position doubles as the row id passed to the click.
        list.performItemClick(row(list, position), position, position);
    }

    /** Scrolls the Available list down, page by page, until the room is loaded. */
    private static void scrollTo(RoomListFragment available, ListView list, String room) throws Exception {
        LocalServer.waitFor(room + " paged in", 60000, () -> {
            if (names(list).contains(room)) {
                return true;
            }
            // It scrolls only when no footer shows (no page loading) and rows exist. It reports
            // the last five rows as visible: with 16 rows, `onScroll(list, 11, 5, 16)` puts the
            // end in view. The touch-scroll state is set first, as in the paging test.
            if (list.getFooterViewsCount() == 0 && list.getAdapter().getCount() > 0) {
                int total = list.getAdapter().getCount();
                available.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                available.onScroll(list, total - 5, 5, total);
            }
            return false;
        });
    }

    /** The text of a view of the latest dialog; "" while that is still another dialog (a wait dialog). */
    private static String dialogText(int id) {
        // Right after a tap the latest dialog may be the wait dialog, which lacks the id.
        // `findViewById` then returns null and this yields "".
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static Intent roomChat(String room) throws Exception {
        // Takes the next started intent, checks that it opens the room chat, and checks that the
        // "roomname" extra holds the room's address.
        Intent chat = Screens.nextStarted("room chat", 30000);
        assertEquals(RoomChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(room, chat.getStringExtra("roomname"));
        return chat;
    }

    private static void waitOccupant(XMPPTCPConnection owner, String room, String nick) throws Exception {
        MultiUserChat muc = muc(owner, room);
        // The occupant's full JID is the room address plus "/" and the nick. It stays null until
        // the server reports that nick in the room.
        LocalServer.waitFor(nick + " in " + room, 20000,
                () -> muc.getOccupant(JidCreate.entityFullFrom(room + "@" + SERVICE + "/" + nick)) != null);
    }

    // ---- jobs ----

    @Test
    public void roomsTabHasFourTitledPagesAndFabMenuOpensAndCloses() throws Exception {
        login();
        RoomsTabFragment rooms = roomsTab();
        TabLayout inner = rooms.getView().findViewById(R.id.room_tab);
        // The four inner tabs must appear in this order, which the page indices used in later
        // tests assume: 0 is Available, 1 Trending, 2 Joined, 3 Recent.
        assertEquals(4, inner.getTabCount());
        String[] titles = {"Available", "Trending", "Joined", "Recent"};
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], String.valueOf(inner.getTabAt(i).getText()));
        }
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        // These three list fragments must be reachable through `ObjData` once the tab is shown.
        assertNotNull(appData.getRoomListFragment());
        assertNotNull(appData.getActiveRoomsFragment());
        assertNotNull(appData.getRecentRoomsFragment());

        View create = rooms.getView().findViewById(R.id.create_room_fab);
        View search = rooms.getView().findViewById(R.id.search_room_fab);
        // The main button toggles. The first click makes both small buttons clickable and starts
        // the create card's animation; the second click makes both unclickable.
        rooms.getView().findViewById(R.id.fab).performClick();
        assertTrue(create.isClickable() && search.isClickable());
        assertNotNull(rooms.getView().findViewById(R.id.create_card).getAnimation());
        rooms.getView().findViewById(R.id.fab).performClick();
        assertFalse(create.isClickable() || search.isClickable());
    }

    @Test
    public void availableRoomsShowTypeAndCountPageRefreshAndFilter() throws Exception {
        XMPPTCPConnection owner = party("owner");
        XMPPTCPConnection guest = party("guest");
        String locked = room(owner, "lock", "sesame", false);
        String members = room(owner, "memb", null, true);
        String open = room(owner, "open", null, false);
        join(guest, open);
        // enough hosted rooms for a second page
        int hosted = MultiUserChatManager.getInstanceFor(owner).getHostedRooms(JidCreate.domainBareFrom(SERVICE)).size();
        for (int i = hosted; i < 13; i++) {
            room(owner, "fill", null, false);
        }
        login();
        RoomsTabFragment rooms = roomsTab();
        RoomListFragment available = page(rooms, 0, RoomListFragment.class);
        ListView list = list(rooms, R.id.available_room_list);
        LocalServer.waitFor("first page", 30000, () -> names(list).size() == 11);
        iconsKeepTheirColours(list);
        available.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // With the first row at 6 and 5 rows visible, the last of the 11 rows is in view. This
        // must add a footer while the next page loads.
        available.onScroll(list, 6, 5, 11);
        assertEquals(1, list.getFooterViewsCount());
        LocalServer.waitFor("second page", 30000, () -> names(list).size() > 11 && list.getFooterViewsCount() == 0);

        // The server's hosted-room order is not fixed, so each room may sit on any page and is
        // paged in separately.
        scrollTo(available, list, open);
        scrollTo(available, list, locked);
        scrollTo(available, list, members);
        // The locked and members-only rooms hold only the owner, giving a count of 1. The open
        // room holds the owner and the guest, giving 2.
        assertEquals("1 locked", shown(list, locked));
        assertEquals("1 member", shown(list, members));
        assertEquals("2 public", shown(list, open));

        // After the guest leaves, a refresh must reset the list to one page of 11. The open room
        // then has to be paged in again, now showing 1.
        muc(guest, open).leave();
        SwipeRefreshLayout refresh = rooms.getView().findViewById(R.id.popular_refresh);
        // The spinner is turned on by hand, as a swipe would; the wait ends when the fragment
        // turns it off.
        refresh.setRefreshing(true);
        available.onRefresh();
        LocalServer.waitFor("refreshed", 30000, () -> !refresh.isRefreshing());
        assertEquals(11, names(list).size());
        scrollTo(available, list, open);
        assertEquals("1 public", shown(list, open));

        ((EditText) rooms.getView().findViewById(R.id.search_room)).setText(open.substring(2).toUpperCase());
        LocalServer.waitFor("filtered", 10000, () -> names(list).size() == 1);
        assertEquals(open, names(list).get(0));
    }

    @Test
    public void trendingListsRoomsOfThreeOrMoreRefreshesAndFilters() throws Exception {
        XMPPTCPConnection owner = party("owner");
        XMPPTCPConnection second = party("second");
        XMPPTCPConnection third = party("third");
        // The busy room holds the owner, second and third, which is 3. The quiet room holds 2 and
        // must not be listed, so Trending needs at least three occupants.
        String busy = room(owner, "busy", null, false);
        String quiet = room(owner, "quiet", null, false);
        join(second, busy);
        join(third, busy);
        join(second, quiet);
        login();
        RoomsTabFragment rooms = roomsTab();
        TrendingRoomsFragment trending = page(rooms, 1, TrendingRoomsFragment.class);
        ListView list = list(rooms, R.id.trending_room_list);
        assertEquals("3 public", shown(list, busy));
        assertFalse(names(list).contains(quiet));

        EditText search = rooms.getView().findViewById(R.id.trending_search_room);
        search.setText(busy);
        LocalServer.waitFor("filtered", 10000, () -> names(list).equals(java.util.Collections.singletonList(busy)));
        // The filter is cleared so the refresh check below sees the whole list.
        search.setText("");

        // With third gone, the busy room drops to 2 and must vanish after the refresh.
        muc(third, busy).leave();
        SwipeRefreshLayout refresh = rooms.getView().findViewById(R.id.trending_refresh);
        refresh.setRefreshing(true);
        trending.onRefresh();
        LocalServer.waitFor("refreshed", 30000, () -> !refresh.isRefreshing());
        LocalServer.waitFor(busy + " gone", 10000, () -> !names(list).contains(busy));
    }

    @Test
    public void tapJoinsOpensChatMovesRoomFromRecentToJoinedAndReopensWithoutJoin() throws Exception {
        XMPPTCPConnection owner = party("owner");
        String room = room(owner, "join", null, false);
        login(room);
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        // The bookmarked room must reach the app's pending ids read at login before the tabs are
        // checked.
        LocalServer.waitFor("bookmarks read", 10000, () -> appData.getPendingIds().contains(room));
        RoomsTabFragment rooms = roomsTab();
        RoomListFragment available = page(rooms, 0, RoomListFragment.class);
        ListView list = list(rooms, R.id.available_room_list);
        scrollTo(available, list, room);

        tap(list, room);
        // The latest dialog right after the tap is the join wait dialog; it must close once the
        // join completes.
        Dialog joining = ShadowDialog.getLatestDialog();
        assertEquals("Joining...", dialogText(R.id.dialog_msg));
        Intent chat = roomChat(room);
        // The first open passes `joined` as false. The user must still end up in the room under
        // their own name as nick.
        assertFalse(chat.getBooleanExtra("joined", true));
        waitOccupant(owner, room, user);
        LocalServer.waitFor("joining dialog closed", 10000, () -> !joining.isShowing());

        // The Joined page must list the room with 2 occupants, the owner and the user. Recent must
        // no longer list it, and the bookmark count must stay 1.
        page(rooms, 2, Fragment.class);
        assertEquals("2 public", shown(list(rooms, R.id.active_room_list), room));
        page(rooms, 3, Fragment.class);
        ListView recent = list(rooms, R.id.recent_room_list);
        // Recent's contents are checked only once its progress bar stops showing.
        LocalServer.waitFor("recent settled", 10000, () -> rooms.getView().findViewById(R.id.recent_pb).getVisibility() != View.VISIBLE);
        assertFalse(names(recent).contains(room));
        assertEquals(1, bookmarks().size());

        page(rooms, 0, Fragment.class);
        // A second tap on a joined room opens the chat with `joined` true, without a new wait
        // dialog: the latest dialog is still the first one.
        tap(list, room);
        Intent again = roomChat(room);
        assertTrue(again.getBooleanExtra("joined", false));
        assertSame(joining, ShadowDialog.getLatestDialog());
    }

    @Test
    public void passwordRoomAsksForPasswordWrongOneIsToldMissingRoomOffersCreate() throws Exception {
        XMPPTCPConnection owner = party("owner");
        String locked = room(owner, "pass", "sesame", false);
        // a room the owner has begun to make but not configured: to the server it does not exist yet
        String missing = LocalServer.newUser("gone");
        // This room is only created, never configured. Bookmarking it puts it in Recent while the
        // server treats it as absent.
        muc(owner, missing).create(Resourcepart.from("owner"));
        login(missing);
        RoomsTabFragment rooms = roomsTab();
        RoomListFragment available = page(rooms, 0, RoomListFragment.class);
        ListView list = list(rooms, R.id.available_room_list);
        scrollTo(available, list, locked);

        tap(list, locked);
        // Tapping the locked room must open a report dialog whose status mentions "locked" and
        // whose password field is visible.
        LocalServer.waitFor("password asked", 20000, () -> dialogText(R.id.report_status).contains("locked"));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.report_room_pass).getVisibility());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.report_room_pass)).setText("wrong");
        ShadowDialog.getLatestDialog().findViewById(R.id.report_ok_btn).performClick();
        LocalServer.waitFor("wrong password told", 20000, () -> "Sorry, You entered wrong password.".equals(dialogText(R.id.report_status)));

        // A second tap asks again with a "Join Room" button. The right secret opens the chat, and
        // the user joins the room.
        tap(list, locked);
        LocalServer.waitFor("password asked again", 20000, () -> dialogText(R.id.report_status).contains("locked"));
        assertEquals("Join Room", dialogText(R.id.report_ok_btn));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.report_room_pass)).setText("sesame");
        ShadowDialog.getLatestDialog().findViewById(R.id.report_ok_btn).performClick();
        roomChat(locked);
        waitOccupant(owner, locked, user);

        page(rooms, 3, Fragment.class);
        tap(list(rooms, R.id.recent_room_list), missing);
        LocalServer.waitFor("missing told", 20000, () -> "Sorry, This room doesn't exist.".equals(dialogText(R.id.report_status)));
        assertEquals("Create Room", dialogText(R.id.report_ok_btn));
        // The owner leaves so the unconfigured room is free for the app to create, and the name is
        // recorded first for `tearDown`.
        muc(owner, missing).leave();
        madeByApp.add(missing);
        // The "Create Room" button of the missing-room dialog creates the room and opens its chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.report_ok_btn).performClick();
        roomChat(missing);
    }

    @Test
    public void createDialogRefusesShortNamesAndCreatesPersistentPublicRoom() throws Exception {
        login();
        RoomsTabFragment rooms = roomsTab();
        rooms.getView().findViewById(R.id.fab).performClick();
        rooms.getView().findViewById(R.id.create_room_fab).performClick();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.room_create_roomName);
        View create = ShadowDialog.getLatestDialog().findViewById(R.id.room_create_createBtn);
        // A two-character name is refused with a toast, and the dialog stays usable for the next
        // attempt.
        name.setText("ab");
        create.performClick();
        assertEquals("Room name must be longer then 2 characters", ShadowToast.getTextOfLatestToast());

        String room = LocalServer.newUser("made");
        madeByApp.add(room);
        name.setText(room);
        create.performClick();
        assertEquals("Creating room...", dialogText(R.id.dialog_msg));
        roomChat(room);
        XMPPTCPConnection other = party("other");
        MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(other);
        // Another account checks the room's info until it reports persistence. The room must then
        // appear among hosted rooms, which shows it is public, and in the user's bookmarks.
        LocalServer.waitFor("room configured", 20000, () -> manager.getRoomInfo(JidCreate.entityBareFrom(room + "@" + SERVICE)).isPersistent());
        boolean listed = false;
        for (HostedRoom hosted : manager.getHostedRooms(JidCreate.domainBareFrom(SERVICE))) {
            // `|=` keeps the match found across all hosted rooms.
            listed |= hosted.getJid().getLocalpart().toString().equals(room);
        }
        assertTrue("public room listed", listed);
        LocalServer.waitFor("bookmarked", 20000, () -> bookmarks().contains(JidCreate.entityBareFrom(room + "@" + SERVICE)));
    }

    @Test
    public void searchDialogRefusesShortQueriesListsMatchesAndJoinsOnTap() throws Exception {
        XMPPTCPConnection owner = party("owner");
        String open = room(owner, "find", null, false);
        // This room's name is the open room's name plus "x", so searching for the open room finds
        // both. It is configured only with a secret.
        MultiUserChat lockedRoom = muc(owner, open + "x");
        lockedRoom.create(Resourcepart.from("owner"));
        Form form = lockedRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomsecret", "sesame");
        lockedRoom.sendConfigurationForm(form);
        login();
        RoomsTabFragment rooms = roomsTab();
        rooms.getView().findViewById(R.id.fab).performClick();
        rooms.getView().findViewById(R.id.search_room_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText query = dialog.findViewById(R.id.search_roomName);
        // A two-character query is refused with a toast.
        query.setText("fi");
        dialog.findViewById(R.id.search_roomBtn).performClick();
        assertEquals("Enter at least 3 keywords to search", ShadowToast.getTextOfLatestToast());

        // The upper-cased query must still find both rooms: the open one with 1 occupant and the
        // locked one.
        query.setText(open.toUpperCase());
        dialog.findViewById(R.id.search_roomBtn).performClick();
        ListView results = dialog.findViewById(R.id.search_room_list);
        LocalServer.waitFor("two matches", 20000, () -> names(results).size() == 2);
        assertEquals("1 public", shown(results, open));
        assertEquals("1 locked", shown(results, open + "x"));

        // A suffix that no room has must show the error text and empty the results.
        query.setText(open + "-none");
        dialog.findViewById(R.id.search_roomBtn).performClick();
        TextView error = dialog.findViewById(R.id.search_error_txt);
        LocalServer.waitFor("no match told", 20000, () -> error.getVisibility() == View.VISIBLE);
        assertEquals("No room is found with this keyword.", error.getText().toString());
        assertEquals(0, names(results).size());

        // The search is repeated to refill the results before tapping.
        query.setText(open.toUpperCase());
        dialog.findViewById(R.id.search_roomBtn).performClick();
        tap(results, open);
        assertEquals("Joining...", dialogText(R.id.dialog_msg));
        roomChat(open);
        waitOccupant(owner, open, user);
        LocalServer.waitFor("bookmarked", 20000, () -> bookmarks().contains(JidCreate.entityBareFrom(open + "@" + SERVICE)));
    }

    @Test
    public void recentListsBookmarksReadAtLoginAndTapJoins() throws Exception {
        XMPPTCPConnection owner = party("owner");
        String first = room(owner, "book", null, false);
        // Both rooms use the "book" prefix; only the second has a password.
        String second = room(owner, "book", "sesame", false);
        // a room that was not persistent and emptied is gone; the bookmarks after it are still listed
        String gone = room(owner, "gone", null, false);
        muc(owner, gone).leave();
        login(gone, first, second);
        ObjData appData = (ObjData) RuntimeEnvironment.getApplication();
        // All three bookmarks count as pending, the gone room included, even though Recent will
        // not show it.
        LocalServer.waitFor("bookmarks read", 10000, () -> appData.getPendingIds().size() == 3);
        RoomsTabFragment rooms = roomsTab();
        page(rooms, 3, Fragment.class);
        ListView recent = list(rooms, R.id.recent_room_list);
        assertEquals("1 public", shown(recent, first));
        assertEquals("1 locked", shown(recent, second));
        iconsKeepTheirColours(recent);

        // The tap joins through the wait dialog and opens the chat.
        tap(recent, first);
        assertEquals("Joining...", dialogText(R.id.dialog_msg));
        roomChat(first);
        waitOccupant(owner, first, user);
        // After the join, the room must leave Recent, leaving only the locked room, since the gone
        // room was never shown.
        LocalServer.waitFor(first + " leaves Recent", 10000, () -> !names(recent).contains(first));
        assertEquals(1, names(recent).size());
        page(rooms, 2, Fragment.class);
        // `shown` waits for the row, so this asserts that the room reached the Joined page.
        shown(list(rooms, R.id.active_room_list), first);
    }

    @Test
    public void joinFailingWithAnUnmappedErrorClosesTheWaitAndSaysSo() throws Exception {
        XMPPTCPConnection owner = party("owner");
        // Three occupants make the room trending, and the bookmark puts it in Recent. Each of the
        // three lists must show it before the connection drops.
        String room = room(owner, "fail", null, false);
        join(party("second"), room);
        join(party("third"), room);
        login(room);
        RoomsTabFragment rooms = roomsTab();
        RoomListFragment available = page(rooms, 0, RoomListFragment.class);
        scrollTo(available, list(rooms, R.id.available_room_list), room);
        page(rooms, 1, Fragment.class);
        shown(list(rooms, R.id.trending_room_list), room);
        page(rooms, 3, Fragment.class);
        shown(list(rooms, R.id.recent_room_list), room);

        // the connection is gone: a join fails with "not connected", which no mapped error matches
        ((ObjData) RuntimeEnvironment.getApplication()).getXmppConnection().disconnect();
        // Each pair is an inner-tab index and the list on that page. The Joined page is not tried.
        int[][] pages = {{0, R.id.available_room_list}, {1, R.id.trending_room_list}, {3, R.id.recent_room_list}};
        for (int[] p : pages) {
            page(rooms, p[0], Fragment.class);
            tap(list(rooms, p[1]), room);
            Dialog joining = ShadowDialog.getLatestDialog();
            assertEquals("Joining...", dialogText(R.id.dialog_msg));
            // The wait ends when a new dialog replaces the wait dialog. That dialog must carry the
            // generic failure text, and the wait dialog must be closed.
            LocalServer.waitFor("failure told", 20000, () -> ShadowDialog.getLatestDialog() != joining);
            assertEquals("Can't join this room, Something going wrong.", dialogText(R.id.report_status));
            assertFalse(joining.isShowing());
        }
    }
}
