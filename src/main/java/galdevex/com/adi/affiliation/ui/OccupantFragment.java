/*
 * Shows the occupants of one multi-user chat room in a searchable list. onCreateView reads the
 * connection from the application object and the room name from the arguments. It then calls
 * bindViews, which wires the views and sets the total, and loadList, which attaches the adapter
 * and fills it. loadOccupants reads the room's occupants, keeps one row per account local part and
 * marks the current user as "You", recording their affiliation. It then starts one background
 * avatar loader on the rows it built. Tapping a row other than "You" opens the room option screen,
 * and typing in the search box filters the adapter.
 */
package galdevex.com.adi.affiliation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.RoomOptionActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.OccupantRecord;
import galdevex.com.adi.ui.adapter.RoomAffiliationAdapter;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * OccupantFragment Class
 * -----------------------
 */
public class OccupantFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher{

    ListView occupantList;
    View rootView;
    /**
     * Replaced with the room's chat object on each loadOccupants call.
     */
    MultiUserChat chat;
    RoomAffiliationAdapter adapter;
    AbstractXMPPConnection connection;
    String roomName;
    ObjData appData;
    EmojiconEditText searchInput;
    Activity activity;
    TextView totalText;
    ProgressBar progressBar;
    /**
     * Local parts already listed, reset on each loadOccupants call and used to skip repeats.
     */
    List<String> occupantNames;
    /**
     * The current user's lowercased affiliation. It is set only when their own entry is found in
     * the room and is otherwise left as it was, null on first load.
     */
    String myAffiliation;

    // ==============================================================
    // Add occupant to list
    // --------------------------------------------------------------
    private ArrayList<OccupantRecord> loadOccupants() {
        ArrayList<OccupantRecord> occupantList = new ArrayList<>();
        occupantNames = new ArrayList<>();
        try {
            chat = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
            List<EntityFullJid> occupants = chat.getOccupants();
            for (EntityFullJid e : occupants) {
                // Reads the MUC extension from the occupant's presence to get the occupant's real
                // JID. If any part of this chain is null, the catch below returns the rows built
                // so far, and no avatar loader is started.
                MUCUser mucExtension = MUCUser.from(chat.getOccupantPresence(e));
                // The same account joined from two resources yields two occupants but only one
                // row.
                if(!occupantNames.contains(mucExtension.getItem().getJid().getLocalpartOrNull().toString())) {
                    occupantNames.add(mucExtension.getItem().getJid().getLocalpartOrNull().toString());
                    OccupantRecord item = new OccupantRecord();
                    // Change Yourself
                    if(mucExtension.getItem().getJid().getLocalpartOrNull().equals(connection.getUser().getLocalpart())){
                        // "You" is the marker that the avatar loader and onItemClick test
                        // case-insensitively.
                        item.setJid("You");
                        myAffiliation = mucExtension.getItem().getAffiliation().toString().toLowerCase();
                    }
                    else{
                        item.setJid(mucExtension.getItem().getJid().getLocalpartOrNull().toString());
                    }
                    // Enum names lowercased, for example an owner affiliation becomes "owner". The
                    // same text is later sent as "user_aff".
                    item.setAffiliation(mucExtension.getItem().getAffiliation().toString().toLowerCase());
                    item.setRole(mucExtension.getItem().getRole().toString().toLowerCase());
                    occupantList.add(item);
                }
            }
            // One loader for the whole list, started once every row exists.
            startAvatarLoading(occupantList);
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
        // On failure this is the partial or empty list built before the exception.
        return occupantList;
    }

    // ==============================================================
    // Add logic to a bind ListView
    // --------------------------------------------------------------
    private void loadList() {
        try {
            // Created once and reused on later calls.
            if (adapter == null) {
                adapter = new RoomAffiliationAdapter(activity);
            }
            // Called from onCreateView on the UI thread, where runOnUiThread runs the task at
            // once. This means loadOccupants and its network calls run on the UI thread before
            // loadList returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    occupantList.setAdapter(adapter);
                    adapter.setItems(loadOccupants());
                }
            });
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    // ==============================================================
    // Bind the view you created with the logic
    // --------------------------------------------------------------
    @SuppressLint("SetTextI18n")
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.list_occupant_pb);
            totalText = rootView.findViewById(R.id.total_occupant);
            occupantList = rootView.findViewById(R.id.list_occupant);
            searchInput = rootView.findViewById(R.id.occupant_search);
            occupantList.setOnItemClickListener(this);
            searchInput.addTextChangedListener(this);

            // Calls loadOccupants only for the count. That call builds its own list and starts an
            // avatar loader on it, separate from the list that loadList builds.
            totalText.setText("Total Occupant: " + loadOccupants().size());
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.occupant_fragment, container, false);

        try {
            activity = getActivity();
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            // Without arguments this throws. The catch then skips binding and loading, and the
            // empty inflated view is returned.
            roomName = getArguments().getString("roomname");
            // Setup any handles to view objects here
            bindViews();
            // Load list view
            loadList();
            // Hidden only after both load steps return, since both run synchronously here.
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The current user's own row does nothing when tapped.
            if (!adapter.getItem(position).getJid().toLowerCase().equals("you")) {
                Intent i = new Intent(activity, RoomOptionActivity.class);
                i.putExtra("user", adapter.getItem(position).getJid());
                i.putExtra("user_aff", adapter.getItem(position).getAffiliation());
                i.putExtra("user_role", adapter.getItem(position).getRole());
                // Null if the current user was not found among the occupants.
                i.putExtra("my_aff", myAffiliation);
                i.putExtra("roomName", roomName);
                startActivity(i);
            }
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters the adapter on every keystroke, using the full typed text.
        adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // ======================================================================
    // Start background avatar loading
    // ----------------------------------------------------------------------
    private void startAvatarLoading(ArrayList<OccupantRecord> occupants) {
        try {
            // Starts a new, unreferenced thread on each call, so nothing can stop or join it.
            Thread thread = new Thread(new OccupantAvatarLoader(this, occupants));
            thread.start();
        } catch (Exception ex) {
            System.err.println(OccupantFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }
}
