/*
 * Lists the group chat rooms hosted on one conference service and lets the user page through them,
 * filter them, refresh them and join them. A worker thread fetches the hosted room list. loadRooms
 * then queries each room's info and passes an entry per room to upsertRoom, which changes rooms on
 * the UI thread before the list is handed to the adapter. Touch-scrolling to the bottom loads the
 * next slice, pull-to-refresh clears and reloads the first slice, and typing filters the adapter.
 * Tapping a room either reopens its saved chat intent or joins it on a worker thread, recording
 * the join in the application's recent ids and intents lists, which are kept index-aligned.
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
import android.widget.AbsListView;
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
import galdevex.com.adi.affiliation.model.RoomEntry;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.ui.adapter.AvailableRoomAdapter;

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
 * Serves as its own click, scroll, refresh and text-change listener; bindViews registers all four.
 */
public class RoomListFragment extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Application object shared across screens; it supplies the connection, the recent ids and
     * intents lists, the saved list state and the other room fragments.
     */
    ObjData app;
    AbstractXMPPConnection connection;
    MultiUserChatManager chatManager;
    Activity activity;
    ProgressBar progressBar;
    ListView roomListView;
    Parcelable listState;
    View footerView;
    /**
     * Entries in the order the hosted rooms were first loaded. Only runnables posted to the UI
     * thread change this list: upsertRoom and the clear in onRefresh.
     */
    ArrayList<RoomEntry> rooms = new ArrayList<RoomEntry>();
    RecentRoomsFragment recentRooms;
    AvailableRoomAdapter adapter;
    ActiveRoomsFragment activeRooms;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set only when the user drags the list and cleared when a page load starts, so one drag
     * triggers at most one extra load.
     */
    boolean canLoadMore = false;
    EmojiconEditText searchBox;
    /**
     * Progress dialog created by showJoiningDialog and dismissed by joinRoom on success or on any
     * reported failure.
     */
    ProgressMessageDialog joinDialog;
    View rootView;
    /**
     * Null until loadHostedRooms succeeds; loadRooms and onScroll index into it, and their catch
     * blocks absorb the exception while it is still null.
     */
    List<HostedRoom> hostedRooms;
    /**
     * Chat intent most recently started; after a fresh join it is also appended to the
     * application's intents list.
     */
    Intent intent;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.roomtab0_popular, container, false);
        try {
            activity = getActivity();
            // Requires the application class to be ObjData; otherwise the cast throws, the catch
            // below logs it and the uninitialised view is still returned.
            app = (ObjData) activity.getApplicationContext();

            /*
             * Getting instance of connection and callback from Application class
             * */
            connection = app.getXmppConnection();
            activeRooms = app.getActiveRoomsFragment();


            // Loading-more footer, inflated once and then added to and removed from the list as
            // pages load.
            footerView = inflater.inflate(R.layout.progress_layout, roomListView, false);

            // bindViews must run before restoreListState, which reads roomListView and
            // progressBar.
            bindViews();
            restoreListState();

            // load the hosted rooms off the UI thread
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Listing rooms and querying each room's info are network calls, so they run
                    // here. loadHostedRooms must finish first because loadRooms indexes
                    // hostedRooms. With the inclusive bound, arguments 1 and 10 read indices 0 to
                    // 10, which is 11 rooms when more than 10 exist.
                    loadHostedRooms();
                    loadRooms(1, 10);

                }
            });
            thread.start();

        } catch (Exception e) {
            // Every catch in this class logs in this format: the class name, the line where the
            // Throwable is created, and the exception. No catch rethrows.
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // joinRoom appends to the recent ids and to the application's intents list together, so a
        // room's index here also selects its saved intent.
        ArrayList<String> recentIds = app.getRecentIds();

        try {
            if (recentIds.contains(adapter.getRoom(position).getJid())) {
                // The room is already joined, so its saved intent is reopened with no network
                // work, directly on the UI thread.
                joinRoom(adapter.getRoom(position).getJid(), true, false, false, null, recentIds.indexOf(adapter.getRoom(position).getJid()));
            } else {
                // The dialog is shown here on the UI thread before the worker starts, because
                // joinRoom dismisses it.
                showJoiningDialog(adapter.getRoom(position).getJid(), "Joining...");
                final String jid = adapter.getRoom(position).getJid();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Prepares a Looper for this worker. Looper.prepare throws on a thread
                            // that already has one, so it suits only a newly created thread like
                            // this.
                            Looper.prepare();
                            joinRoom(jid, false, false, false, null, 0);
                        } catch (Exception e) {
                            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Only a finger drag arms the next page load.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {

            canLoadMore = true;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

        try {
            if (canLoadMore) {
                // True when the last visible row is the last row. For example, rows 5 to 10 of 11
                // give 5 + 6 == 11.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    RoomEntry entry = adapter.getRoom(adapter.getCount() - 1);
                    int lastIndex = hostedRooms.size() - 1;

                    // The last loaded entry's jid is compared with the local part of the last
                    // hosted room, because entries store the room's local part as their jid. A
                    // match means every hosted room is already in the list.
                    if (entry.getJid().equals(hostedRooms.get(lastIndex).getJid().getLocalpart().toString())) {
                        //This is the end of the list

                    } else {
                        // Cleared before the load so that further onScroll calls during the same
                        // drag start no second load. The next drag sets it again.
                        canLoadMore = false;
                        // The guard keeps the footer from being added twice when a load is still
                        // running.
                        if (roomListView.getFooterViewsCount() == 0) {
                            roomListView.addFooterView(footerView);
                        }

                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Looper.prepare();
                                // With 25 hosted rooms and 11 rows shown, loadRooms(11, 21) reads
                                // indices 10 to 21: index 10 is read again and updated in place by
                                // upsertRoom, and 11 to 21 are appended. The next call,
                                // loadRooms(22, 32), passes the end of the list and is clamped to
                                // indices 21 to 24.
                                loadRooms(totalItemCount, totalItemCount + 10);

                            }
                        });
                        thread.start();
                    }
                }
            }
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Narrows what the adapter shows through its Filter without changing rooms.
        adapter.getFilter().filter(charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onRefresh() {
        try {
            // Runs the whole reload off the UI thread. The refreshing spinner is stopped only
            // after loadRooms has posted its adapter update.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        loadHostedRooms();
                        // Cleared after the hosted list is fetched again, so a refreshed list is
                        // rebuilt from the first page. Like every change to rooms, this runs on the
                        // UI thread, where the adapter copies the list.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rooms.clear();
                            }
                        });
                        // runOnUiThread from a worker queues runnables in order, so the clear
                        // above runs before every upsert this call posts.
                        loadRooms(1, 10);

                        // Queued after the adapter update from loadRooms, so the spinner stops
                        // once the new first page has been handed to the adapter.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (refreshLayout.isRefreshing()) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                } catch (Exception e) {
                                    System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Keeps the dialog in joinDialog for joinRoom to dismiss, so it has to be shown before the
     * join starts.
     */
    public void showJoiningDialog(String roomName, String message) {
        joinDialog = new ProgressMessageDialog(activity, roomName, message);
        joinDialog.show();
    }

    /**
     * roomName is the room's local part, and the full room address is built on the conference
     * domain. When inRecentList is true, only index is used, to pick the saved intent. Otherwise
     * the call blocks on the network, and onItemClick runs it on a worker thread. isNew creates
     * and configures the room instead of joining it, and isPassword selects the join that uses
     * password.
     */
    public void joinRoom(final String roomName, boolean inRecentList, boolean isNew, final boolean isPassword, String password, final int index) {

        MultiUserChat multiUserChat;

        /**Joining and creating room**/
        if (!inRecentList) {
            try {
                multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                try {
                    if (isNew) {
                        // Creating uses the room name itself as the nickname, while joining below
                        // uses the user's local part.
                        multiUserChat.create(Resourcepart.from(roomName));
                        // The answer form is derived from the server's configuration form, so only
                        // the two fields set here change: the room persists after all occupants
                        // leave and is marked public.
                        Form submitForm = multiUserChat.getConfigurationForm().createAnswerForm();
                        submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                        submitForm.setAnswer("muc#roomconfig_publicroom", true);
                        multiUserChat.sendConfigurationForm(submitForm);

                    } else {
                        if (isPassword) {
                            multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                        } else {
                            multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()));
                        }
                    }
                    // Both the create path and the join path reach this check; only a joined room
                    // is recorded and opened.
                    if (multiUserChat.isJoined()) {
                        final ArrayList<Intent> intents = app.getIntents();
                        final ArrayList<String> recents = app.getRecentIds();
                        // Paired with the intents append below, which keeps both lists
                        // index-aligned for onItemClick.
                        recents.add(roomName);
                        app.setRecentIds(recents);
                        try {
                            intent = new Intent(activity, RoomChatActivity.class);
                            // false marks a fresh join; the reopen path below sends true for the
                            // same key.
                            intent.putExtra("joined", false);
                            intent.putExtra("roomname", roomName);
                            startActivity(intent);
                        } catch (Exception e) {
                            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }

                        joinDialog.dismiss();
                        intents.add(intent);
                        app.setIntents(intents);
                        // Refreshes the active rooms fragment so that it can pick up the newly
                        // joined room.
                        activeRooms.loadRooms();

                        // Bookmarks the room at most once. Existing bookmarks are scanned for this
                        // room address, and a bookmark with autojoin off and the user's local part
                        // as nickname is added only when none matches. This step is skipped when
                        // the server does not support bookmarks.
                        BookmarkManager manager = BookmarkManager.getBookmarkManager(connection);
                        boolean added = false;
                        if (manager.isSupported()) {
                            List<BookmarkedConference> bookmarkedConferences = manager.getBookmarkedConferences();
                            if (bookmarkedConferences != null) {
                                for (BookmarkedConference bookmarkedConference : bookmarkedConferences) {
                                    if (bookmarkedConference.getJid().equals(multiUserChat.getRoom())) {
                                        added = true;
                                    }
                                }
                            }
                            if (!added) {
                                System.out.println("Not founded");
                                if (isPassword) {
                                    manager.addBookmarkedConference(roomName, multiUserChat.getRoom(), false, Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                                } else {
                                    // An empty password is stored when the room was joined without
                                    // one.
                                    manager.addBookmarkedConference(roomName, multiUserChat.getRoom(), false, Resourcepart.from(connection.getUser().getLocalpart().toString()), "");
                                }
                            }
                        }

                        recentRooms = app.getRecentRoomsFragment();
                        // Drops the room from the recent rooms fragment now that it is open.
                        recentRooms.removeRoom(roomName);
                    }
                } catch (Exception e) {
                    System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    try {
                        // Failures are told apart by substrings of the exception message,
                        // lowercased, and the first match wins. The order of these branches
                        // therefore decides which dialog appears. A message matching none of them
                        // (or none at all) gets the generic one.
                        if (e.getMessage().toLowerCase().contains("not-authorized")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A wrong password is only reported. When no password was
                                    // given, the dialog also gets this fragment.
                                    if (isPassword) {
                                        new RoomJoinDialog(activity, roomName, "Sorry, You entered wrong password.").show();
                                    } else {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is locked. Please enter password.");
                                        dialog.setRoomListFragment(RoomListFragment.this);
                                        dialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("registration-required")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "Sorry, This room is member only.").show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("forbidden")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // forbidden is read differently for creating and for joining,
                                    // so isNew picks the text.
                                    if (isNew) {
                                        new RoomJoinDialog(activity, roomName, "Sorry, This room is already exist.").show();
                                    } else {
                                        new RoomJoinDialog(activity, roomName, "You are banned from this room.").show();
                                    }
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("conflict")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "You are already in room.").show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("no response")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "No response from room.").show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("service-unavailable")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "Sorry, You can't enter now. This room have maximum occupants.").show();
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("item-not-found")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // On creation this error shows as the room already existing.
                                    // When joining, the dialog gets this fragment, as in the
                                    // unlocked not-authorized case.
                                    if (isNew) {
                                        new RoomJoinDialog(activity, roomName, "Sorry, This room is already created.").show();
                                    } else {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room doesn't exist.");
                                        dialog.setRoomListFragment(RoomListFragment.this);
                                        dialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().toLowerCase().contains("not-allowed")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isNew) {
                                        new RoomJoinDialog(activity, roomName, "Sorry, Room creation is not allowed.").show();
                                    } else {
                                        new RoomJoinDialog(activity, roomName, "Room is protected, You can't enter now.").show();
                                    }
                                }
                            });
                        } else if (e.getMessage().contains("XMPPError")) {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                                }
                            });
                        } else {
                            joinDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                                }
                            });
                        }
                    } catch (Exception e1) {
                        // Calling toLowerCase on a null message throws and lands here, so that
                        // case still gets the generic dialog.
                        System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e1);
                        joinDialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.").show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Errors in building the room address or the chat object are only logged here.
                System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
            }
        } else {
            try {
                // Reuses the intent saved at the same position as the room's recent id; an index
                // out of range is caught below.
                intent = app.getIntents().get(index);
                intent.putExtra("joined", true);
                intent.putExtra("roomname", roomName);
                startActivity(intent);
            } catch (Exception e) {
                System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
            }
        }
    }

    /**
     * start is 1-based, while last is a 0-based inclusive index, so (1, 10) covers indices 0 to
     * 10. It must run off the UI thread after loadHostedRooms, since each room costs one blocking
     * getRoomInfo query.
     */
    public void loadRooms(final int start, int last) {

        try {
            // When last reaches past the end, the loop is clamped to the final hosted room. With 7
            // rooms, (1, 10) reads indices 0 to 6.
            if (last >= hostedRooms.size()) {
                for (int m = start - 1; m < hostedRooms.size(); m++) {
                    RoomEntry entry = new RoomEntry();
                    // Entries keep only the local part, which onScroll and onItemClick compare
                    // against.
                    entry.setJid(hostedRooms.get(m).getJid().getLocalpart().toString());

                    RoomInfo roomInfo = chatManager.getRoomInfo(hostedRooms.get(m).getJid());
                    // Password protection is checked first. A room that is both locked and
                    // members-only is shown as locked. The access field carries this access
                    // kind.
                    if (roomInfo.isPasswordProtected()) {
                        entry.setAccess("locked");
                    } else if (roomInfo.isMembersOnly()) {
                        entry.setAccess("member");
                    } else {
                        entry.setAccess("public");
                    }
                    // The occupant count comes from the same info query as the access kind.
                    entry.setCount(roomInfo.getOccupantsCount());
                    upsertRoom(entry);
                }
            } else {
                // The bound is inclusive, so the slice holds last - start + 2 rooms, for example
                // 11 for (1, 10).
                for (int m = start - 1; m <= last; m++) {
                    RoomEntry entry = new RoomEntry();
                    entry.setJid(hostedRooms.get(m).getJid().getLocalpart().toString());

                    RoomInfo roomInfo = chatManager.getRoomInfo(hostedRooms.get(m).getJid());
                    if (roomInfo.isPasswordProtected()) {
                        entry.setAccess("locked");
                    } else if (roomInfo.isMembersOnly()) {
                        entry.setAccess("member");
                    } else {
                        entry.setAccess("public");
                    }
                    entry.setCount(roomInfo.getOccupantsCount());
                    upsertRoom(entry);
                }
            }

            try {
                // Posted after every upsert from this thread, so the adapter receives rooms with
                // all of them applied; the footer and progress bar are cleared in the same step.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.updateRooms(rooms);
                            progressBar.setVisibility(View.INVISIBLE);
                            roomListView.removeFooterView(footerView);
                        } catch (Exception e) {
                            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                });
            } catch (Exception e) {
                System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
            }

        } catch (Exception e) {
            // A failure part way, such as a null hostedRooms or a failed info query, still posts
            // the same update. Rooms already upserted are shown and the loading indicators go
            // away.
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.updateRooms(rooms);
                            progressBar.setVisibility(View.INVISIBLE);
                            roomListView.removeFooterView(footerView);
                        } catch (Exception e) {
                            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                });
            } catch (Exception e1) {
                System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e1);
            }
        }
    }

    /**
     * Fetches every room the conference service hosts in one request and keeps the manager for
     * loadRooms. If the request fails, hostedRooms keeps its previous value.
     */
    private void loadHostedRooms() {
        try {

            DomainBareJid jid = JidCreate.domainBareFrom("conference.messenger.example");

            chatManager = MultiUserChatManager.getInstanceFor(connection);
            hostedRooms = chatManager.getHostedRooms(jid);
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * The adapter is reused when the fragment instance outlives its view. The first call saves the
     * list's scroll state in the application. Later calls restore it only when the adapter already
     * holds rows, hiding the spinner because those rows are already on screen.
     */
    private void restoreListState() {
        try {
            if (adapter == null) {
                adapter = new AvailableRoomAdapter(activity);
            }

            if (app.getRoomListState() == null) {
                listState = roomListView.onSaveInstanceState();
                app.setRoomListState(listState);
            } else {
                if (adapter.getCount() > 0) {
                    roomListView.onRestoreInstanceState(app.getRoomListState());
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            roomListView.setAdapter(adapter);
            // When the application holds search results, the adapter is seeded with the
            // application's stored room entries and the spinner is hidden.
            if (app.getSearchResults().size() != 0) {
                progressBar.setVisibility(View.INVISIBLE);
                adapter.updateRooms(app.getRoomEntries());
            }
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Looks up the views in rootView and registers this fragment as their listener;
     * restoreListState and the loaders depend on the fields set here.
     */
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.popular_pb);
            roomListView = rootView.findViewById(R.id.available_room_list);
            refreshLayout = rootView.findViewById(R.id.popular_refresh);

            searchBox = rootView.findViewById(R.id.search_room);

            roomListView.setOnItemClickListener(this); // assigning onItemClickListener
            roomListView.setOnScrollListener(this);
            refreshLayout.setOnRefreshListener(this);
            searchBox.addTextChangedListener(this);
        } catch (Exception e) {
            System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Rooms are matched by jid ignoring case. A match has its access kind and occupant count
     * overwritten in place, keeping its list position. Otherwise the entry is appended, so rooms
     * keeps first-seen order. The loaders call this from their worker threads, so the change is
     * made on the UI thread, where the adapter copies rooms.
     */
    private void upsertRoom(final RoomEntry entry) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean updated = false;
                    // Each entry scans the whole list, so appending 10 new rooms to an empty list
                    // costs 0 + 1 + ... + 9 = 45 comparisons.
                    for (int i = 0; i < rooms.size(); i++) {
                        if (rooms.get(i).getJid().equalsIgnoreCase(entry.getJid())) {
                            rooms.get(i).setAccess(entry.getAccess());
                            rooms.get(i).setCount(entry.getCount());
                            rooms.get(i).setAccess(entry.getAccess());
                            updated = true;
                            break;
                        }
                    }
                    if (!updated) {
                        rooms.add(entry);
                    }
                } catch (Exception e) {
                    System.err.println(RoomListFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                }
            }
        });
    }
}
