/*
 * Lists rooms whose IDs sit in the shared application object's pending list. It fetches each
 * room's access type and occupant count from the XMPP multi-user chat service on background
 * threads, then merges the results into a filterable list on the UI thread. onCreateView binds the
 * views, restores the saved scroll state and starts the first load, and swipe-to-refresh repeats
 * that load. Tapping a row either reopens a room already in the recent IDs by reusing its stored
 * intent, or joins it on a worker thread behind a progress dialog. A successful join records the
 * room, bookmarks it if needed and drops its row, while a failed join turns the server error text
 * into a dialog.
 */
package galdevex.com.adi.h.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import galdevex.com.chat.R;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.ui.adapter.RecentRoomsAdapter;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.affiliation.model.RoomEntry;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * The fragment is its own row-click, search-text and refresh listener, all wired in bindViews. The
 * fields below are set in onCreateView and bindViews and are shared by the UI thread, the loader
 * threads and the join threads.
 */
public class RecentRoomsFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {

    ListView roomList;
    RecentRoomsAdapter adapter;
    /**
     * Backing rows for the adapter. They change only inside the runOnUiThread blocks of
     * addOrUpdateRoom and removeRoom, and the whole list is handed to the adapter after each
     * change.
     */
    ArrayList<RoomEntry> roomItems = new ArrayList<>();
    Activity activity;
    View rootView;
    AbstractXMPPConnection connection;
    EmojiconEditText searchBox;
    Intent intent;
    ProgressBar progressBar;
    /**
     * Fetched from the application object on each successful join so its list can be reloaded.
     */
    ActiveRoomsFragment activeRooms;
    /**
     * Created by showJoinDialog. joinRoom dismisses it on success and on every error branch, so a
     * fresh join needs showJoinDialog to have run first.
     */
    ProgressMessageDialog joinDialog;
    SwipeRefreshLayout refreshLayout;
    ObjData appData;
    /**
     * Holds the list's scroll state when appData has none stored yet.
     */
    Parcelable listState;

    private void setupAdapter() {
        try {
            // Keeping the same adapter means rows loaded before the view was destroyed are still
            // there when onCreateView runs again.
            if (adapter == null) {
                adapter = new RecentRoomsAdapter(activity);
            }

            // On the first visit the current, still empty scroll state is stored, so every later
            // call takes the restore branch instead.
            if (appData.getRecentRoomsState() == null) {
                listState = roomList.onSaveInstanceState();
                appData.setRecentRoomsState(listState);
            } else {
                // Restoring into an empty list would have nothing to scroll to, so the state is
                // applied only when rows exist. The spinner is hidden then because those rows show
                // at once; otherwise addOrUpdateRoom hides it when the first row arrives.
                if (adapter.getCount() > 0) {
                    roomList.onRestoreInstanceState(appData.getRecentRoomsState());
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

            roomList.setAdapter(adapter);
            if (appData.getPendingIds() != null | appData.getPendingIds().size() != 0) {
                progressBar.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            // Errors here and in the other methods are only logged, with the class name and a line
            // taken from a Throwable made on the spot. The method then returns with whatever was
            // set up before the failure.
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    private void bindViews() {
        try {
            // These lookups need rootView, so onCreateView must inflate the layout before calling
            // bindViews.
            roomList = rootView.findViewById(R.id.recent_room_list);
            progressBar = rootView.findViewById(R.id.recent_pb);
            searchBox = rootView.findViewById(R.id.recent_search_room);
            refreshLayout = rootView.findViewById(R.id.recent_refresh);
            roomList.setOnItemClickListener(this);
            searchBox.addTextChangedListener(this);
            refreshLayout.setOnRefreshListener(this);
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Replaces joinDialog with a new progress dialog and shows it. onItemClick calls this on the
     * UI thread before it starts a join thread.
     */
    public void showJoinDialog(String title, String message) {
        joinDialog = new ProgressMessageDialog(activity, title, message);
        joinDialog.show();
    }

    @Override
    public void onRefresh() {
        try {
            // loadRooms blocks on the network, so it runs on a new thread. The refresh indicator
            // is cleared on the UI thread only after every pending room has been queried.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadRooms();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                } catch (Exception e) {
                                    System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Each pending ID is queried in turn, and every room that answers goes to addOrUpdateRoom.
     * Because that method merges by JID, calling this again updates the existing rows instead of
     * duplicating them. Any error other than an XMPP error response ends the whole loop in the
     * outer catch, so the IDs after it are not queried.
     */
    public void loadRooms() {
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(connection);
            // This does blocking network lookups, so it is only called from background threads.
            for (String id : appData.getPendingIds()) {
                RoomInfo info;
                try {
                    // The bare ID is joined to the fixed conference domain to form the room
                    // address, the same way joinRoom builds it. getRoomInfo waits for the server's
                    // reply.
                    info = mucManager.getRoomInfo(JidCreate.entityBareFrom(id + "@conference.messenger.example"));
                } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException ex) {
                    // the room is gone (item-not-found): the other bookmarks are still listed
                    continue;
                }
                RoomEntry model = new RoomEntry();
                // The row keeps the bare ID without the domain. That is the form removeRoom
                // compares against and joinRoom receives when the row is tapped.
                model.setJid(id);

                // The access label is kept in the access field. Password protection takes
                // precedence over members-only, so a room with both shows as "locked".
                if (info.isPasswordProtected()) {
                    model.setAccess("locked");
                } else if (info.isMembersOnly()) {
                    model.setAccess("member");
                } else {
                    model.setAccess("public");
                }

                model.setCount(info.getOccupantsCount());
                addOrUpdateRoom(model);
            }
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated before the try, so a view is still returned when setup fails.
        rootView = inflater.inflate(R.layout.roomtab2_recent, container, false);
        try {
            activity = getActivity();
            // The application context is cast to the shared ObjData. It holds the connection, the
            // pending and recent IDs, the stored intents, the list state and the active rooms
            // fragment.
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            bindViews();
            setupAdapter();
            // The first load runs off the UI thread, and rows appear one by one as each room's
            // info comes back.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadRooms();
                }
            }).start();
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            ArrayList<String> recentIds = appData.getRecentIds();
            // A room already in the recent IDs is reopened without a network call, so it stays on
            // the UI thread. Its position in the recent IDs picks the stored intent, which holds
            // because joinRoom appends to both lists together. Example: recent IDs [a, b] and
            // intents [ia, ib]; tapping b passes index 1 and reuses ib.
            if (recentIds.contains(adapter.getItem(position).getJid())) {
                joinRoom(adapter.getItem(position).getJid(), true, false, false, null, recentIds.indexOf(adapter.getItem(position).getJid()));
            } else {
                // The progress dialog is shown before the thread starts, because the join path
                // dismisses it whether it succeeds or fails.
                showJoinDialog(adapter.getItem(position).getJid(), "Joining...");
                final String roomName = adapter.getItem(position).getJid();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The index argument is ignored on this path; it is read only when the
                            // room is already joined.
                            joinRoom(roomName, false, false, false, null, 0);
                        } catch (Exception e) {
                            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }


    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Every keystroke filters the adapter with the whole current text. The other two watcher
        // callbacks do nothing.
        adapter.getFilter().filter(charSequence);
    }

    /**
     * The flags choose one of three paths: reopening the stored intent at index, creating and
     * configuring a room, or joining one. The password is used only when isPasswordProtected is
     * set, both for the join and for the bookmark.
     */
    public void joinRoom(String name, boolean isAlreadyJoined, boolean isForCreateRoom, boolean isPasswordProtected, String password, int index) {
        try {
            if (!isAlreadyJoined) {
                MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
                MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(
                        JidCreate.entityBareFrom(name + "@conference.messenger.example")
                );
                try {
                    if (isForCreateRoom) {
                        // The room is created with its own name as the nickname. The configuration
                        // form is then answered to make the room persistent and public.
                        multiUserChat.create(Resourcepart.from(name));
                        Form form = multiUserChat.getConfigurationForm();
                        Form answerForm = form.createAnswerForm();
                        answerForm.setAnswer("muc#roomconfig_persistentroom", true);
                        answerForm.setAnswer("muc#roomconfig_publicroom", true);
                        multiUserChat.sendConfigurationForm(answerForm);
                    } else {
                        if (isPasswordProtected) {
                            // The join uses the local part of the user's own JID as the nickname,
                            // as the bookmark below does.
                            multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                        } else {
                            multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()));
                        }
                    }
                    // Only a confirmed join records the room, opens the chat and updates the
                    // lists.
                    if (multiUserChat.isJoined()) {
                        ArrayList<Intent> intents = appData.getIntents();
                        ArrayList<String> recentIds = appData.getRecentIds();
                        intent = new Intent(activity, RoomChatActivity.class);
                        // The extra is false for a fresh join. The reopen path below sets it to
                        // true on the same stored intent.
                        intent.putExtra("joined", false);
                        intent.putExtra("roomname", name);
                        startActivity(intent);
                        joinDialog.dismiss();
                        // The intent and the name are appended together, keeping their indexes
                        // aligned for the reopen path in onItemClick.
                        intents.add(intent);
                        recentIds.add(name);
                        appData.setRecentIds(recentIds);
                        appData.setIntents(intents);
                        activeRooms = appData.getActiveRoomsFragment();
                        // The active rooms fragment reloads so the newly joined room appears there
                        // too.
                        activeRooms.loadRooms();
                        BookmarkManager bookmarkManager = BookmarkManager.getBookmarkManager(connection);
                        // Bookmarks are checked only when the server supports them. A bookmark is
                        // added only when no bookmarked conference has the same room address, so
                        // joining the same room again adds no duplicate.
                        if (bookmarkManager.isSupported()) {
                            List<BookmarkedConference> conferences = bookmarkManager.getBookmarkedConferences();
                            boolean bookmarked = false;
                            if (conferences != null) {
                                for (BookmarkedConference conference : conferences) {
                                    if (conference.getJid().equals(multiUserChat.getRoom())) {
                                        bookmarked = true;
                                    }
                                }
                            }
                            if (!bookmarked) {
                                System.out.println("Not founded");
                                if (isPasswordProtected) {
                                    // Autojoin is off and the nickname is the user's local part. A
                                    // protected room stores its password, and any other room
                                    // stores an empty string.
                                    bookmarkManager.addBookmarkedConference(name, multiUserChat.getRoom(), false, Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                                } else {
                                    bookmarkManager.addBookmarkedConference(name, multiUserChat.getRoom(), false, Resourcepart.from(connection.getUser().getLocalpart().toString()), "");
                                }
                            }
                        }
                        // The joined room leaves this list and is also removed from the pending
                        // IDs.
                        removeRoom(name);
                    }
                } catch (Exception e) {
                    System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    try {
                        // The server error is picked by matching substrings of the lower-cased
                        // exception message, and the first match wins. The final XMPPError check
                        // is case-sensitive. A message that matches none of them (or none at all)
                        // gets the generic dialog.
                        if (e.getMessage().toLowerCase().contains("not-authorized")) { //Is Password protected
                            // Every branch dismisses the progress dialog and posts a
                            // RoomJoinDialog to the UI thread, because this catch runs on the join
                            // thread.
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After a password attempt, not-authorized is reported as a
                                    // wrong password. Without an attempt, the dialog asks for one
                                    // and is handed this fragment.
                                    if (isPasswordProtected) {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, You entered wrong password.");
                                        roomJoinDialog.show();
                                    } else {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, This room is locked. Please enter password.");
                                        roomJoinDialog.setRecentRoomsFragment(RecentRoomsFragment.this);
                                        roomJoinDialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("registration-required")) { //Is members only
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, This room is member only.");
                                    roomJoinDialog.show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("forbidden")) { //Forbidden
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The same forbidden error means the room already exists when
                                    // creating, and a ban when joining.
                                    if (isForCreateRoom) {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, This room is already exist.");
                                        roomJoinDialog.show();
                                    } else {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "You are banned from this room.");
                                        roomJoinDialog.show();

                                    }
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("conflict")) { //Conflict
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "You are already in room.");
                                    roomJoinDialog.show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("no response")) { //No response
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "No response from room.");
                                    roomJoinDialog.show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("service-unavailable")) { //Service unavailable
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, You can't enter now. This room have maximum occupants.");
                                    roomJoinDialog.show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("item-not-found")) { //Not found
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // For item-not-found, only the join case passes this fragment
                                    // to the dialog, as the locked-room case does above.
                                    if (isForCreateRoom) {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, This room is already created.");
                                        roomJoinDialog.show();
                                    } else {
                                        RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Sorry, This room doesn't exist.");
                                        roomJoinDialog.setRecentRoomsFragment(RecentRoomsFragment.this);
                                        roomJoinDialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().contains("XMPPError")) { //Any other XMPP error
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Can't join this room, Something going wrong.");
                                    roomJoinDialog.show();
                                }
                            });
                        } else {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Can't join this room, Something going wrong.");
                                    roomJoinDialog.show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // This is reached when a branch above throws, for example on a null
                        // message. It still dismisses the dialog and shows the generic message.
                        System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        joinDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoomJoinDialog roomJoinDialog = new RoomJoinDialog(activity, name, "Can't join this room, Something going wrong.");
                                roomJoinDialog.show();
                            }
                        });
                    }
                }
            } else {
                // Reopen path: the stored intent is reused and marked as already joined. An index
                // outside the intents list falls through to the outer catch, and nothing opens.
                intent = appData.getIntents().get(index);
                intent.putExtra("joined", true);
                intent.putExtra("roomname", name);
                startActivity(intent);
            }
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }


    /**
     * Rows are matched by JID case-insensitively. A match is updated in place; otherwise the row
     * is appended. The whole list is then pushed to the adapter. Both run on the UI thread, because
     * this is called from the loader threads.
     */
    private void addOrUpdateRoom(final RoomEntry model) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean found = false;
                        // The loop runs to the end rather than stopping at the first match, so
                        // every row with a matching JID gets the new count and access.
                        for (int i = 0; i < roomItems.size(); i++) {
                            if (roomItems.get(i).getJid().equalsIgnoreCase(model.getJid())) {
                                roomItems.get(i).setAccess(model.getAccess());
                                roomItems.get(i).setCount(model.getCount());
                                roomItems.get(i).setAccess(model.getAccess());
                                found = true;
                            }
                        }
                        if (!found) {
                            roomItems.add(model);
                        }
                        // The whole list is pushed so the adapter matches roomItems. The spinner
                        // is hidden as soon as any room has been merged.
                        adapter.updateRooms(roomItems);
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Drops every row whose JID equals the name, ignoring case. The name is also removed from the
     * pending IDs even when the visible list is empty. The joins call this from their worker
     * threads, so the rows are dropped on the UI thread, like they are added.
     */
    public void removeRoom(final String name) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no rows the adapter is not touched, but the pending ID below is
                        // still removed.
                        if (roomItems.size() != 0) {
                            for (int i = 0; i < roomItems.size(); i++) {
                                if (roomItems.get(i).getJid().equalsIgnoreCase(name)) {
                                    roomItems.remove(i);
                                }
                            }
                            adapter.updateRooms(roomItems);
                        }
                    } catch (Exception e) {
                        System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
            // This runs on the calling thread, not in the posted block. A join thread therefore
            // updates the pending list before the UI thread drops the row.
            ArrayList<String> pendings = appData.getPendingIds();
            // ArrayList.remove drops only the first exact, case-sensitive match, unlike the row
            // removal above. Example: pending [Lobby, lobby] with the name lobby leaves [Lobby].
            pendings.remove(name);
            appData.setPendingIds(pendings);
        } catch (Exception e) {
            System.err.println(RecentRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }
}
