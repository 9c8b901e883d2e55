/*
 * Shows a searchable, pull-to-refresh list of group chat rooms that have more than two occupants,
 * and joins the one the user taps. On view creation the views are bound, any saved list position
 * and search results held by the application object are restored, and a worker thread loads rooms.
 * The load asks the conference service for its hosted rooms, queries each room's info, and merges
 * the qualifying rooms into the shared list through posts to the UI thread. A refresh clears the
 * list on the UI thread and repeats the same load. A tap either reopens a stored chat intent for a
 * room in the application's recent ids, or joins on a worker thread, opens the room chat screen,
 * records the room and bookmarks it when the server supports bookmarks.
 */
package galdevex.com.adi.h.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.ui.adapter.TrendingRoomsAdapter;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.affiliation.model.RoomEntry;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * bindViews registers the fragment as the list's item click listener, the search field's text
 * watcher and the swipe layout's refresh listener, so these three callbacks arrive on the UI
 * thread.
 */
public class TrendingRoomsFragment extends Fragment implements AdapterView.OnItemClickListener,
        TextWatcher, SwipeRefreshLayout.OnRefreshListener {
    /**
     * This list is filled from worker threads but changed only on the UI thread, where it is
     * handed to the adapter.
     */
    ArrayList<RoomEntry> rooms = new ArrayList<>();
    /**
     * Taken from the application object in onCreateView; every room query and join goes through
     * it.
     */
    AbstractXMPPConnection connection;
    /**
     * Application-wide holder cast from the application context; it keeps the saved list state,
     * search results, room entries, recent ids, chat intents and the other room fragments across
     * fragment instances.
     */
    ObjData app;
    View rootView;
    Activity activity;
    /**
     * Last intent used to open a room chat; joinRoom sets it on both paths, and after a new join
     * it is also appended to app's intent list.
     */
    Intent chatIntent;

    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    /**
     * Created by showLoadingDialog before a fresh join; joinRoom dismisses it on success and in
     * every error branch, so the not-done path expects it to be set first.
     */
    ProgressMessageDialog loadingDialog;
    TrendingRoomsAdapter adapter;
    EmojiconEditText searchField;
    ListView roomList;
    /**
     * Scroll state of the list, captured the first time and stored in app so that a later instance
     * can put the list back where it was.
     */
    Parcelable listState;
    /**
     * Result of the last hosted room query; each run of loadHostedRooms replaces it.
     */
    List<HostedRoom> hostedRooms;
    MultiUserChatManager chatManager;
    /**
     * Fetched from app on view creation; after a successful join it is asked to reload its rooms.
     */
    ActiveRoomsFragment activeRooms;
    /**
     * Fetched from app only after a successful join, when the joined room is removed from it.
     */
    RecentRoomsFragment recentRooms;

    /**
     * Runs on a worker thread because every room costs a network round trip: one query lists the
     * rooms of the conference service, then one info query runs per room. Rooms with enough
     * occupants go to addOrUpdateRoom one at a time, so rows appear as they arrive. Any failure
     * stops the loop, keeps the rooms already added and falls through to showRooms.
     */
    private void loadHostedRooms() {
        try {
            // The service domain is fixed here, and joinRoom builds room addresses by appending
            // the same domain to a room name, so the two must stay in step.
            DomainBareJid serviceName = JidCreate.domainBareFrom("conference.messenger.example");
            chatManager = MultiUserChatManager.getInstanceFor(connection);
            hostedRooms = chatManager.getHostedRooms(serviceName);
            for (HostedRoom room : hostedRooms) {
                RoomEntry entry = new RoomEntry();
                // Only the local part of the room address is kept, so a room whose address starts
                // with lobby@ is stored as lobby; joinRoom rebuilds the full address from that
                // name.
                entry.setJid(room.getJid().getLocalpart().toString());
                // One failing info query throws out of the whole loop, so the rooms after it are
                // skipped on this run.
                RoomInfo roomInfo = chatManager.getRoomInfo(room.getJid());
                // The access field carries the access kind. Password protection wins over
                // members-only, so a room that is both shows as "locked".
                if (roomInfo.isPasswordProtected()) {
                    entry.setAccess("locked");
                } else if (roomInfo.isMembersOnly()) {
                    entry.setAccess("member");
                } else {
                    entry.setAccess("public");
                }
                final int occupants = roomInfo.getOccupantsCount();
                // Rooms with two or fewer occupants are left out: a count of 2 is dropped and a
                // count of 3 is shown.
                if (occupants > 2) {
                    entry.setCount(occupants);
                    addOrUpdateRoom(entry);
                }
            }
        } catch (Exception e) {
            // The log tag is built from the stack frame of a fresh Throwable, which points at this
            // catch, so each message tells which handler fired; nothing is rethrown.
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        // The list is pushed once more when the load ends, so the spinner also stops when no room
        // qualifies or the load failed, and a refresh that found none clears the old rows.
        showRooms();
    }

    /**
     * Called once from onCreateView after bindViews, because it needs roomList and progressBar. On
     * the first instance app holds no saved state, so the current list state is captured and
     * stored; later instances apply the stored state only when the adapter already has rows. A new
     * adapter is built only when none exists, so rows carry over only when this fragment object
     * keeps its adapter across view recreation.
     */
    private void restoreListState() {
        try {
            if (adapter == null) {
                adapter = new TrendingRoomsAdapter(activity);
            }
            if (app.getTrendingRoomsState() == null) {
                listState = roomList.onSaveInstanceState();
                app.setTrendingRoomsState(listState);
            } else if (adapter.getCount() > 0) {
                roomList.onRestoreInstanceState(app.getTrendingRoomsState());
                // Rows are already present, so the spinner is hidden without waiting for a load.
                progressBar.setVisibility(View.INVISIBLE);
            }
            roomList.setAdapter(adapter);

            // When app holds search results, the adapter is filled from app's room entries
            // and the spinner is hidden without waiting for a load.
            if (app.getSearchResults().size() != 0) {
                progressBar.setVisibility(View.INVISIBLE);
                adapter.setRooms(app.getRoomEntries());
            }
        } catch (Exception e) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * All four views come from the inflated layout, so rootView must be set before this runs. A
     * failed lookup is logged and leaves the fields after it null.
     */
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.trending_pb);
            roomList = rootView.findViewById(R.id.trending_room_list);
            refreshLayout = rootView.findViewById(R.id.trending_refresh);
            searchField = rootView.findViewById(R.id.trending_search_room);

            // These registrations are what route clicks, swipes and typing to onItemClick,
            // onRefresh and onTextChanged.
            roomList.setOnItemClickListener(this);
            refreshLayout.setOnRefreshListener(this);
            searchField.addTextChangedListener(this);
        } catch (Exception e) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Called by the swipe layout on the UI thread; the network load moves to a new thread so the
     * UI thread is not blocked while it runs.
     */
    @Override
    public void onRefresh() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The clear is posted to the UI thread, which runs posts in order, so it
                        // runs before any add that the load below posts.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rooms.clear();
                            }
                        });
                        // Runs the load on this worker thread; it returns only after every info
                        // query has finished or the load has failed.
                        loadHostedRooms();
                        // The refresh indicator stops after the load, whether rooms were found or
                        // not.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                } catch (Exception e) {
                                    System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * The layout is inflated outside the try, so the view is returned even when the setup below
     * fails. The activity, application object and connection are read before bindViews and the
     * load, which use them, and the first load runs on a new thread because it makes network
     * calls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.roomtab_trending, container, false);
        try {
            activity = getActivity();
            // The cast expects the application class to be ObjData; any other type throws, is
            // logged and skips all setup below.
            app = (ObjData) activity.getApplicationContext();
            connection = app.getXmppConnection();
            activeRooms = app.getActiveRoomsFragment();

            bindViews();
            restoreListState();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadHostedRooms();
                }
            }).start();
        } catch (Exception e) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }

    /**
     * A tapped room is matched against app's recent ids by name. A room already listed there is
     * reopened at once with done set, using the index of its name as the position in app's intent
     * list; this relies on joinRoom appending a name and its intent in the same success branch.
     * Any other room gets a loading dialog and is joined on a new thread with done unset.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            final ArrayList<String> recentIds = app.getRecentIds();
            // With recent ids [a, b], a tap on b reopens the intent at index 1.
            if (recentIds.contains(adapter.getRoom(position).getJid())) {
                joinRoom(
                        adapter.getRoom(position).getJid(), true, false,
                        false, null, recentIds.indexOf(adapter.getRoom(position).getJid())
                );
            } else {
                // The dialog is shown here on the UI thread before the worker starts, because
                // joinRoom dismisses it when it ends.
                showLoadingDialog(adapter.getRoom(position).getJid(), "Joining...");
                // The name is read now, on the UI thread, because the adapter's rows can change
                // through filtering while the worker runs.
                final String roomName = adapter.getRoom(position).getJid();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Gives the worker thread a Looper, which Android requires of any
                            // thread that creates a Handler.
                            Looper.prepare();
                            joinRoom(roomName, false, false, false, null, 0);
                        } catch (Exception e) {
                            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change filters the adapter with the whole current text; a Filter works
        // asynchronously and publishes its result on the UI thread, and the matching rules are the
        // adapter's own.
        adapter.getFilter().filter(s);
    }

    /**
     * TextWatcher requires this and beforeTextChanged; only onTextChanged acts.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each call replaces the field with a new dialog, so joinRoom dismisses the most recent one;
     * like any dialog it must be shown from the UI thread, as onItemClick does.
     */
    public void showLoadingDialog(String roomName, String title) {
        loadingDialog = new ProgressMessageDialog(activity, roomName, title);
        loadingDialog.show();
    }

    /**
     * done means the room was joined before, so only the stored intent at position is reopened and
     * the other arguments besides roomName are unused. Otherwise the room address is built from
     * the name, and the room is either created and configured when create is set, or joined under
     * the user's local name, with the password when hasPassword is set. On success the room is
     * recorded, opened and bookmarked; on failure the error is mapped to a dialog. The not-done
     * path makes blocking network calls, so it runs off the UI thread.
     */
    public void joinRoom(final String roomName, final boolean done, boolean create, final boolean hasPassword,
                         String password, int position) {
        if (!done) {
            final MultiUserChat multiUserChat;
            try {
                MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);
                // The name lobby becomes lobby@ followed by the conference domain; an invalid
                // address is logged and ends the call before any network step.
                multiUserChat = manager.getMultiUserChat(
                        JidCreate.entityBareFrom(roomName + "@conference.messenger.example")
                );
            } catch (Exception e) {
                System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                return;
            }
            try {
                if (create) {
                    // On create the nickname is the room name, while a join uses the user's own
                    // local name.
                    multiUserChat.create(Resourcepart.from(roomName));
                    Form configurationForm = multiUserChat.getConfigurationForm();
                    Form answerForm = configurationForm.createAnswerForm();
                    // The answers make the room persistent and public, so it can show up in the
                    // hosted room query, which still lists it only once it has three or more
                    // occupants.
                    answerForm.setAnswer("muc#roomconfig_persistentroom", true);
                    answerForm.setAnswer("muc#roomconfig_publicroom", true);
                    multiUserChat.sendConfigurationForm(answerForm);
                } else if (hasPassword) {
                    // The nickname is the local part of the user's own address; if the room
                    // already has that nickname, the server answers with a conflict, which maps to
                    // the already-in-room dialog below.
                    multiUserChat.join(
                            Resourcepart.from(connection.getUser().getLocalpart().toString()),
                            password
                    );
                } else {
                    multiUserChat.join(
                            Resourcepart.from(connection.getUser().getLocalpart().toString())
                    );
                }
                // The bookkeeping below runs only when the room reports being joined; in Smack a
                // create also enters the room, so the create path lands here too.
                if (multiUserChat.isJoined()) {
                    final ArrayList<Intent> intents = app.getIntents();
                    ArrayList<String> recentIds = app.getRecentIds();
                    // The name is appended in the same branch as the intent further down, in the
                    // order that onItemClick relies on when it reads the intent at a name's index.
                    recentIds.add(roomName);
                    app.setRecentIds(recentIds);
                    try {
                        chatIntent = new Intent(activity, RoomChatActivity.class);
                        // The joined extra carries done, which is false here and true when the
                        // same intent is later reopened on the done path.
                        chatIntent.putExtra("joined", done);
                        chatIntent.putExtra("roomname", roomName);
                        startActivity(chatIntent);
                    } catch (Exception ex) {
                        System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                    // The dialog that onItemClick showed is dismissed only after the chat screen
                    // has been started.
                    loadingDialog.dismiss();
                    intents.add(chatIntent);
                    app.setIntents(intents);
                    activeRooms.loadRooms();
                    // Bookmarks are compared by room address, so a room that was already
                    // bookmarked is not added a second time.
                    BookmarkManager bookmarkManager = BookmarkManager.getBookmarkManager(connection);
                    if (bookmarkManager.isSupported()) {
                        boolean contains = false;
                        List<BookmarkedConference> bookmarkedConferences = bookmarkManager.getBookmarkedConferences();
                        // A null list is treated like an empty one, so the room gets a new
                        // bookmark.
                        if (bookmarkedConferences != null) {
                            for (BookmarkedConference conference : bookmarkedConferences) {
                                if (conference.getJid().equals(multiUserChat.getRoom())) {
                                    contains = true;
                                }
                            }
                        }
                        if (!contains) {
                            System.out.println("Not founded");
                            if (hasPassword) {
                                // The bookmark stores the room name, its address, auto-join off,
                                // the user's nickname and the password for protected rooms.
                                bookmarkManager.addBookmarkedConference(roomName, multiUserChat.getRoom(),
                                        false, Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                            } else {
                                bookmarkManager.addBookmarkedConference(roomName, multiUserChat.getRoom(),
                                        false, Resourcepart.from(connection.getUser().getLocalpart().toString()), "");
                            }
                        }
                    }
                    // Any exception from here on, even after a successful join, goes to the error
                    // mapping below.
                    recentRooms = app.getRecentRoomsFragment();
                    recentRooms.removeRoom(roomName);
                }
            } catch (Exception e) {
                System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                // Map the XMPP error condition to a message for the user
                try {
                    // Errors are told apart by substring of the lowercased message, and the first
                    // match wins, so the order of these checks matters. A null message throws
                    // inside this block and is logged below; like a message matching none of the
                    // checks, it gets the generic dialog.
                    if (e.getMessage().toLowerCase().contains("not-authorized")) {
                        // Each branch dismisses the loading dialog on the calling thread and shows
                        // its message dialog through the UI thread.
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // not-authorized means the password was wrong or missing: a wrong
                                // one gets a plain message, and a missing one gets a dialog that
                                // is handed this fragment.
                                if (hasPassword) {
                                    new RoomJoinDialog(activity, roomName, "Sorry, You entered wrong password.").show();
                                } else {
                                    RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName,
                                            "Sorry, This room is locked. Please enter password.");
                                    dialog.setTrendingRoomsFragment(TrendingRoomsFragment.this);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("registration-required")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RoomJoinDialog(activity, roomName, "Sorry, This room is member only.").show();
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("forbidden")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // forbidden reads differently by mode: on create it is reported as
                                // an existing room, and on join as a ban.
                                if (create) {
                                    new RoomJoinDialog(activity, roomName, "Sorry, This room is already exist.").show();
                                } else {
                                    new RoomJoinDialog(activity, roomName, "You are banned from this room.").show();
                                }
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("conflict")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // conflict is checked after forbidden, so a message that contains
                                // both words gets the forbidden text.
                                new RoomJoinDialog(activity, roomName, "You are already in room.").show();
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("no response")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This matches a timeout message from the client library, not an
                                // error condition sent by the server.
                                new RoomJoinDialog(activity, roomName, "No response from room.").show();
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("service-unavailable")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // service-unavailable is reported as a full room, the condition
                                // the group chat standard uses when a room has reached its
                                // occupant limit.
                                new RoomJoinDialog(activity, roomName, "Sorry, You can't enter now. This room have maximum occupants.").show();
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("item-not-found")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On join, the dialog that reports a missing room is handed this
                                // fragment, like the missing-password case.
                                if (create) {
                                    new RoomJoinDialog(activity, roomName, "Sorry, This room is already created.").show();
                                } else {
                                    RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName,
                                            "Sorry, This room doesn't exist.");
                                    dialog.setTrendingRoomsFragment(TrendingRoomsFragment.this);
                                    dialog.show();
                                }
                            }
                        });
                    } else if (e.getMessage().toLowerCase().contains("not-allowed")) {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // not-allowed is reported as the server refusing to let this user
                                // create rooms.
                                new RoomJoinDialog(activity, roomName, "Sorry, Room creation is not allowed.").show();
                            }
                        });
                    } else if (e.getMessage().contains("XMPPError")) {
                        // Unlike the checks above, this one is case-sensitive on the raw message,
                        // and it shows the same text as the final else.
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                            }
                        });
                    } else {
                        loadingDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                            }
                        });
                    }
                } catch (Exception ex) {
                    System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    // A throw from the dismiss calls above also lands here, so this fallback
                    // dismisses again before it shows the generic dialog.
                    loadingDialog.dismiss();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                        }
                    });
                }
            }
        } else {
            try {
                // position comes from the room name's index in recent ids; an index out of range
                // is logged and nothing is opened.
                chatIntent = app.getIntents().get(position);
                // The stored intent is reused with its extras overwritten, so joined becomes true
                // for a reopened room.
                chatIntent.putExtra("joined", done);
                chatIntent.putExtra("roomname", roomName);
                startActivity(chatIntent);
            } catch (Exception ex) {
                System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }
        }
    }

    /**
     * Rooms are matched by JID ignoring case, so "Lobby" updates an existing "lobby" entry instead
     * of adding a second one. Each call updates the list and pushes it whole to the adapter on the
     * UI thread.
     */
    private void addOrUpdateRoom(final RoomEntry entry) {
        try {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            boolean roomExist = false;
                            // A linear scan: with n rooms, a full load makes n calls of up to n
                            // comparisons each.
                            for (int i = 0; i < rooms.size(); i++) {
                                if (rooms.get(i).getJid().equalsIgnoreCase(entry.getJid())) {
                                    rooms.get(i).setAccess(entry.getAccess());
                                    rooms.get(i).setCount(entry.getCount());
                                    rooms.get(i).setAccess(entry.getAccess());
                                    roomExist = true;
                                    break;
                                }
                            }
                            if (!roomExist) {
                                // New rooms go to the end, so rows keep the order in which the
                                // server listed them.
                                rooms.add(entry);
                            }
                            // The list is handed over after every change, so rows show up one at a
                            // time during a load.
                            adapter.setRooms(rooms);
                            // Hiding the spinner on the first added room lets rows show while the
                            // load continues.
                            progressBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                });
            } catch (Exception ex) {
                System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }
        } catch (Exception e) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.setRooms(rooms);
                            progressBar.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                });
            } catch (Exception ex) {
                System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }
        }
    }

    /** Hands the list to the adapter and stops the spinner, on the UI thread. */
    private void showRooms() {
        // Posting through runOnUiThread keeps every read of the list on the UI thread, where
        // addOrUpdateRoom writes; from a worker thread this post queues behind every earlier add.
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.setRooms(rooms);
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(TrendingRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
