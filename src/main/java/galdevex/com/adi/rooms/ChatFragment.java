/*
 * Runs the chat-history tab: it inflates the layout, looks up the list, progress bar and search
 * box, attaches a HistoryAdapter and keeps the list's scroll state in the application-wide ObjData
 * so it survives re-creation. onCreateView calls bindViews before restoreListState, because the
 * restore step reads listView and progressBar. Typing in the search box filters the adapter on
 * each change. Tapping a row stores that JID as the current user in ObjData, then opens the room
 * private-chat screen when the JID contains the conference host, or the direct private chat
 * otherwise. A background thread hides the progress bar two seconds after creation, whether or not
 * rows have loaded.
 */
package galdevex.com.adi.rooms;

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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.PrivateChatActivity;
import galdevex.com.adi.Private.adapter.HistoryAdapter;
import galdevex.com.adi.Public.Activities.RoomPvtChatActivity;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class ChatFragment extends Fragment implements TextWatcher, AdapterView.OnItemClickListener {
    /**
     * List view state saved the first time the tab is built and handed to ObjData; later restores
     * read ObjData, not this field.
     */
    Parcelable listState;
    ObjData appData;
    View rootView;
    Activity activity;
    ListView listView;
    HistoryAdapter adapter;
    ProgressBar progressBar;
    AbstractXMPPConnection connection;
    EmojiconEditText searchBox;

    /**
     * Needs bindViews to have run. With no chat state in ObjData yet, the current list state is
     * saved there. Otherwise it is restored only when the adapter already has rows, and the
     * progress bar is hidden at once. The adapter is built once per fragment instance and attached
     * last in both branches.
     */
    private void restoreListState() {
        try {
            if (adapter == null) {
                adapter = new HistoryAdapter(activity);
            }
            if (appData.getChatState() == null) {
                listState = listView.onSaveInstanceState();
                appData.setChatState(listState);
            } else {
                if (adapter.getCount() > 0) {
                    listView.onRestoreInstanceState(appData.getChatState());
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            listView.setAdapter(adapter);

        } catch (Exception e) {
            // The logged position is taken from a new Throwable made inside this catch block, so
            // it points at the handler, not at the statement that failed.
            System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Any lookup or listener failure is only logged, which leaves the later fields null for the
     * rest of the fragment.
     */
    private void bindViews() {
        try {
            listView = rootView.findViewById(R.id.list_chat);
            progressBar = rootView.findViewById(R.id.chat_pb);
            searchBox = rootView.findViewById(R.id.chat_search);

            listView.setOnItemClickListener(this);
            searchBox.addTextChangedListener(this);
        } catch (Exception e) {
            System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation sits outside the try, so rootView is returned even when the setup below fails.
        rootView = inflater.inflate(R.layout.tab0_chat, container, false);
        try {
            activity = getActivity();
            appData = (ObjData) activity.getApplicationContext();
            appData.getTabActivity();
            // Puts this live instance into the application object, where code holding ObjData can
            // reach it.
            appData.setChatFragment(this);
            connection = appData.getXmppConnection();

            // Order matters: restoreListState uses the views found by bindViews.
            bindViews();
            restoreListState();

            // Waits 2000 ms on a plain thread, then hides the progress bar through runOnUiThread,
            // because view changes must run on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        Thread.sleep(2000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressBar.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            // The JID of the tapped row decides which screen opens and is what gets stored as the
            // current user.
            String user = adapter.getItem(pos).getJid();

            // A JID containing the conference host is a member inside a room, so it opens the room
            // private-chat screen instead of a direct chat.
            if (user.contains("conference.messenger.example")) {
                Intent chatIntent = new Intent(activity, RoomPvtChatActivity.class);
                String roomJid = "";

                for (int i = 0; i < user.length(); i++) {
                    System.out.println("Char: " + user.charAt(i));

                    if (user.charAt(i) != '/') {
                        roomJid = roomJid + user.charAt(i);
                    } else break;
                }

                // With no '/', nothing is removed and pvtUserId is the whole JID.
                String pvtUserId = user.replace(roomJid + "/", "");

                System.out.println("User: " + user);
                System.out.println("PvtUserID: " + pvtUserId + "\nRoom: " + user.replace("@conference.messenger.example/" + pvtUserId, ""));

                chatIntent.putExtra("pvtUserID", pvtUserId);
                // Dropping "@conference.messenger.example/" plus the member name leaves only the
                // room's local part, for example "lobby" in the example above.
                chatIntent.putExtra("roomName", user.replace("@conference.messenger.example/" + pvtUserId, ""));

                appData = (ObjData) activity.getApplicationContext();
                appData.setCurrentUser(user);

                startActivity(chatIntent);
            } else {
                // Direct contact: the full JID is the user id, and the row's last message is
                // passed as its status text.
                Intent chatIntent = new Intent(activity, PrivateChatActivity.class);
                chatIntent.putExtra("userID", user);
                chatIntent.putExtra("userStatus", adapter.getItem(pos).getLastMessage());

                appData = (ObjData) activity.getApplicationContext();
                appData.setCurrentUser(user);
                startActivity(chatIntent);
            }
        } catch (Exception e) {
            System.err.println(ChatFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Filters on every keystroke. This relies on restoreListState having created the adapter.
        adapter.getFilter().filter(charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
