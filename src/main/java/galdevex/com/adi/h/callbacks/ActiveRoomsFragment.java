/*
 * Shows a searchable, pull-to-refresh list of chat rooms, with room details read over an XMPP
 * connection kept in the shared application object, and opens or joins a room when the user taps
 * it. Room IDs come from the app data's recent-ID list. For each ID, loadRooms queries the
 * conference service on a worker thread, and addOrUpdateRoom merges each result into the rooms
 * list on the UI thread and hands that list to the adapter. A tapped room whose ID is already
 * recent reopens its saved intent. Any other room goes through joinRoom on a worker thread behind
 * a wait dialog, which records the new intent and ID in app data and turns join errors into
 * dialogs. onCreateView must run first, because it sets the activity, app data, connection and
 * views that every other method reads.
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

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.adi.ui.adapter.ActiveRoomAdapter;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.affiliation.model.RoomEntry;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class ActiveRoomsFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, SwipeRefreshLayout.OnRefreshListener {
    Activity activity;
    ObjData appData;
    View rootView;
    ListView roomList;
    ProgressBar progressBar;
    /**
     * Fetched from app data only after a successful join, so that the joined room can be dropped
     * from that other list.
     */
    RecentRoomsFragment recentRooms;
    /**
     * Created lazily in updateListState; the search box filters its items, and onItemClick reads
     * items by their position in it.
     */
    ActiveRoomAdapter adapter;
    /**
     * Rooms are fetched on worker threads but added on the UI thread, where the adapter reads them.
     */
    ArrayList<RoomEntry> rooms = new ArrayList<RoomEntry>();
    AbstractXMPPConnection connection;
    /**
     * On a fresh join this intent is also appended to the app data intent list, at the same index
     * as the room name in the recent IDs, which lets onItemClick find it again through indexOf.
     */
    Intent roomIntent;
    ProgressMessageDialog waitDialog;
    /**
     * Copy of the list view state that is also stored in app data, so it can be restored when this
     * fragment's view is rebuilt.
     */
    Parcelable listState;
    EmojiconEditText searchBox;
    SwipeRefreshLayout refreshLayout;

    /**
     * Runs once from onCreateView after bindViews, because it needs roomList and progressBar to be
     * bound already.
     */
    private void updateListState() {
        try {
            if (adapter == null) {
                adapter = new ActiveRoomAdapter(activity);
            }
            // With no restored state, the list's current state is saved into the shared app data.
            // Otherwise that state is restored only when the adapter already has rooms, and
            // the spinner is hidden then.
            if (appData.getActiveRoomsState() == null) {
                listState = roomList.onSaveInstanceState();
                appData.setActiveRoomsState(listState);
            } else if (adapter.getCount() > 0) {
                roomList.onRestoreInstanceState(appData.getActiveRoomsState());
                progressBar.setVisibility(View.INVISIBLE);
            }
            // The adapter is attached after the state step, whichever branch ran.
            roomList.setAdapter(adapter);
            // With no recent IDs, loadRooms has nothing to fetch and addOrUpdateRoom never runs,
            // so the spinner is hidden here instead.
            if (appData.getRecentIds() == null || appData.getRecentIds().size() == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }catch(Exception x) {
            // The Throwable is created at this line, so the logged line number points to this
            // catch and not to the place where the exception started.
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }

    /**
     * Must run after rootView is inflated; registers this fragment as the item-click, text-change
     * and refresh listener of the views it finds.
     */
    private void bindViews() {
        try {
            roomList = rootView.findViewById(R.id.active_room_list);
            progressBar = rootView.findViewById(R.id.active_pb);
            searchBox = rootView.findViewById(R.id.active_search_room);
            refreshLayout= rootView.findViewById(R.id.active_refresh);
            roomList.setOnItemClickListener(this);
            searchBox.addTextChangedListener(this);
            refreshLayout.setOnRefreshListener(this);
        }catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }

    /**
     * The dialog is kept in waitDialog so the join path can dismiss it on success or on an
     * error.
     */
    public void showWaitDialog(String title, String msg) {
        // Called on the UI thread before any join thread starts, so waitDialog is set by the time
        // joinRoom dismisses it.
        waitDialog = new ProgressMessageDialog(activity, title, msg);
        waitDialog.show();
    }

    @Override
    public void onRefresh() {
        try {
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
                                }catch (Exception x) {
                                    System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                                }
                            }
                        });
                    }catch (Exception x) {
                        System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                    }
                }
            }).start();

        }catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }

    /**
     * Blocking network code that must run off the UI thread. IDs are queried one at a time; an
     * exception ends the loop, keeps rooms merged so far, and pushes the current list to the
     * adapter from the catch.
     */
    public void loadRooms() {
        try {

            MultiUserChatManager chatManager = MultiUserChatManager.getInstanceFor(connection);
            for (String room : appData.getRecentIds()) {
                // Each stored ID is only a local part, and the full room JID is made by appending
                // the fixed conference domain.
                RoomInfo roomInfo = chatManager.getRoomInfo(JidCreate.entityBareFrom(room + "@conference.messenger.example"));
                RoomEntry entry = new RoomEntry();
                entry.setJid(room);
                // The access field carries the access label. Members-only takes precedence, so a
                // room that is members-only and password-protected shows "member".
                if (roomInfo.isMembersOnly()) {
                    entry.setAccess("member");
                } else if (roomInfo.isPasswordProtected()) {
                    entry.setAccess("locked");
                } else {
                    entry.setAccess("public");
                }
                // The entry's count is the occupant count the server reports for the room.
                entry.setCount(roomInfo.getOccupantsCount());
                addOrUpdateRoom(entry);
            }
        } catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
            // The catch runs on the calling worker thread, so the adapter update and spinner
            // change are posted to the UI thread.
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            adapter.updateRooms(rooms);
                            progressBar.setVisibility(View.INVISIBLE);
                        } catch (Exception x) {
                            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                        }
                    }
                });
            } catch (Exception x2) {
                System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x2);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated outside the try, so a view is still returned when later setup fails.
        rootView = inflater.inflate(R.layout.roomtab1_active, container, false);
        try {
            activity = getActivity();
            // The application context is cast to ObjData, which holds the connection, recent IDs,
            // intents and saved list state shared with other screens.
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            bindViews();
            updateListState();
            // The first load runs on its own thread for the same reason as in onRefresh.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadRooms();
                }
            }).start();
        } catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            final ArrayList<String> recentIds = appData.getRecentIds();
            // Positions index the adapter's current, possibly filtered, items. A recent room is
            // reopened straight away on the UI thread, with no dialog, using the room's index in
            // the recent IDs as the intent index.
            if (recentIds.contains(adapter.getItem(position).getJid())) {
                joinRoom(adapter.getItem(position).getJid(), true, false, false, null, recentIds.indexOf(adapter.getItem(position).getJid()));
            } else {
                // The dialog is shown before the thread starts so the join path always has one to
                // dismiss.
                showWaitDialog(adapter.getItem(position).getJid(), "Joining...");
                // Copied into a final local so the worker Runnable can use it.
                final String roomName = adapter.getItem(position).getJid();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            joinRoom(roomName, false, false, false, null, 0);
                        } catch (Exception x) {
                            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                        }
                    }
                }).start();
            }
        } catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit passes the full current search text to the adapter's filter.
        adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * isRecent picks the reopen path, which only uses pos as an index into the app data intents;
     * otherwise ifNewRoom creates the room instead of joining, and password picks a join with
     * roomPass. The join and create path blocks, so it needs a worker thread and a waitDialog
     * already shown.
     */
    public void joinRoom(final String roomName, boolean isRecent, boolean ifNewRoom, boolean password, String roomPass, int pos) {
        try {
            if (!isRecent) {
                try {
                    MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
                    final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                    try {
                        if (ifNewRoom) {
                            // A new room gets a nickname equal to its name; its configuration form
                            // is then answered as persistent and public and sent back.
                            multiUserChat.create(Resourcepart.from(roomName));
                            Form form = multiUserChat.getConfigurationForm();
                            Form answerForm = form.createAnswerForm();
                            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
                            answerForm.setAnswer("muc#roomconfig_publicroom", true);
                            multiUserChat.sendConfigurationForm(answerForm);
                        } else {
                            // The nickname used for joining is the local part of the connected
                            // user's own JID.
                            if (password)
                                multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()), roomPass);
                            else
                                multiUserChat.join(Resourcepart.from(connection.getUser().getLocalpart().toString()));
                        }
                        // Only a confirmed join starts the chat screen and updates app data;
                        // intent and name are appended in the same order so their indexes stay
                        // paired.
                        if (multiUserChat.isJoined()) {
                            ArrayList<Intent> intents = appData.getIntents();
                            ArrayList<String> recents = appData.getRecentIds();
                            roomIntent = new Intent(activity, RoomChatActivity.class);
                            // False marks a fresh join, unlike the true set when a saved intent is
                            // reopened.
                            roomIntent.putExtra("joined", false);
                            roomIntent.putExtra("roomname", roomName);
                            startActivity(roomIntent);
                            waitDialog.dismiss();
                            intents.add(roomIntent);
                            recents.add(roomName);
                            appData.setRecentIds(recents);
                            appData.setIntents(intents);
                            // Runs again on this worker thread, and now includes the room just
                            // added to the recent IDs.
                            loadRooms();
                            recentRooms = appData.getRecentRoomsFragment();
                            recentRooms.removeRoom(roomName);
                        }
                    } catch (Exception x) {
                        System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                        // Map the server's error condition to a message for the user.
                        try {
                            // The error is mapped by matching XMPP error condition names in the
                            // lowercased exception text, and the first match wins. The last branch
                            // matches "XMPPError" without lowercasing. Any other failure, and a null
                            // message (which throws inside this block and is logged), get the same
                            // generic dialog.
                            if (x.getMessage().toLowerCase().contains("not-authorized")) {
                                waitDialog.dismiss();
                                // This catch runs on the worker thread, so each dialog is built
                                // and shown on the UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (password) {
                                            // A not-authorized reply on a password join means the
                                            // password was wrong; without a password it means the
                                            // room needs one, and only that dialog gets a
                                            // reference to this fragment.
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, You entered wrong password.");
                                            dialog.show();
                                        } else {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is locked. Please enter password.");
                                            dialog.setActiveRoomsFragment(ActiveRoomsFragment.this);
                                            dialog.show();
                                        }
                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("registration-required")) {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is member only.");
                                        dialog.show();

                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("forbidden")) {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // For a create, forbidden is read as the room already
                                        // existing; for a join, as a ban.
                                        if (ifNewRoom) {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is already exist.");
                                            dialog.show();
                                        } else {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "You are banned from this room.");
                                            dialog.show();
                                        }
                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("conflict")) {
                                // A nickname conflict is shown as the user already being in the
                                // room.
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "You are already in room.");
                                        dialog.show();
                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("no response")) {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "No response from room.");
                                        dialog.show();
                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("service-unavailable")) {
                                // Service-unavailable is shown as the room being full.
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, You can't enter now. This room have maximum occupants.");
                                        dialog.show();
                                    }
                                });
                            } else if (x.getMessage().toLowerCase().contains("item-not-found")) {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When joining, item-not-found means no such room, and
                                        // that dialog gets a reference to this fragment; when
                                        // creating, the same error is shown as the room already
                                        // being created.
                                        if (!ifNewRoom) {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room doesn't exist.");
                                            dialog.setActiveRoomsFragment(ActiveRoomsFragment.this);
                                            dialog.show();
                                        } else {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is already created.");
                                            dialog.show();
                                        }
                                    }
                                });
                            } else if(x.getMessage().contains("XMPPError")) {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ifNewRoom) {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Can't create this room, Something went wrong.");
                                            dialog.show();
                                        } else {
                                            RoomJoinDialog dialog = new RoomJoinDialog(activity, roomName, "Can't join this room, Something went wrong.");
                                            dialog.show();
                                        }
                                    }
                                });
                            } else {
                                waitDialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ifNewRoom) {
                                            new RoomJoinDialog(activity, roomName, "Can't create this room, Something went wrong.").show();
                                        } else {
                                            new RoomJoinDialog(activity, roomName, "Can't join this room, Something went wrong.").show();
                                        }
                                    }
                                });
                            }
                        } catch (Exception x2) {
                            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x2);
                            // Whatever failed inside the error mapping, the dialog is dismissed
                            // and a generic create or join message is shown, chosen by ifNewRoom.
                            waitDialog.dismiss();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ifNewRoom) {
                                        new RoomJoinDialog(activity, roomName, "Can't create this room, Something went wrong.").show();
                                    } else {
                                        new RoomJoinDialog(activity, roomName, "Can't join this room, Something went wrong.").show();
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception x) {
                    // Failures building the room JID or getting the chat object are only logged.
                    System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                }
            } else {
                try {
                    // pos must be a valid index into the intent list; an out-of-range index throws
                    // and is logged. The stored Intent object is modified in place, so the new
                    // extras stay on the saved copy.
                    roomIntent = appData.getIntents().get(pos);
                    roomIntent.putExtra("joined", true);
                    roomIntent.putExtra("roomname", roomName);
                    startActivity(roomIntent);
                } catch (Exception x) {
                    System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                }
            }
        }catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }

    /**
     * Posts the merge to the UI thread. Entries match by JID ignoring case, so a fetched "lobby"
     * updates an existing "Lobby" in place instead of adding a second entry; an unmatched entry is
     * appended.
     */
    private void addOrUpdateRoom(final RoomEntry room) {
        try {

            // This runs on a worker thread, so the list, the adapter and progress bar are updated
            // on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isAdded = false;
                        // The loop does not stop at the first match, so every entry that matches
                        // ignoring case is updated.
                        for (int i = 0; i < rooms.size(); i++) {
                            if (rooms.get(i).getJid().equalsIgnoreCase(room.getJid())) {
                                rooms.get(i).setAccess(room.getAccess());
                                rooms.get(i).setCount(room.getCount());
                                rooms.get(i).setAccess(room.getAccess());
                                isAdded = true;
                            }
                        }
                        if (!isAdded) {
                            rooms.add(room);
                        }
                        // The whole list is handed over on every merge, so the first room fetched
                        // already hides the spinner.
                        adapter.updateRooms(rooms);
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (Exception x) {
                        System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
                    }
                }
            });
        } catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }

    /**
     * Works on rooms and the adapter directly without posting to the UI thread, so it is meant to
     * be called there; entries whose JID matches ignoring case are removed, then the adapter gets
     * the list.
     */
    public void removeRoom(String roomName) {
        try {
            if (rooms != null) {
                for (int i = 0; i < rooms.size(); i++) {
                    if (rooms.get(i).getJid().equalsIgnoreCase(roomName)) {
                        rooms.remove(i);
                    }
                }
                adapter.updateRooms(rooms);
            }
        } catch (Exception x) {
            System.err.println(ActiveRoomsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + x);
        }
    }
}
