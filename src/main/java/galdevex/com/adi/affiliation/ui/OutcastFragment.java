/*
 * Lists the banned users of one multi-user chat room, fetched off the UI thread. onCreateView
 * reads the connection, the room name and the caller's affiliation, then calls bindViews to wire
 * the views and clear the total. It then calls loadAsync, which runs loadOutcasts on a worker
 * thread and posts the result to the list on the UI thread. loadOutcasts builds one row per
 * outcast, naming the current user "You" and starting each status empty. It then starts an avatar
 * and status loader on the same list and reports the total, or an error text, through showTotal.
 * Tapping a row other than "You" opens the affiliation option screen, and typing filters the
 * adapter.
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
import galdevex.com.adi.Public.Activities.AffiliationOptionActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.AffiliateRow;
import galdevex.com.adi.ui.adapter.OutcastAdapter;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;

/**
 * OutcastFragment Class
 * ---------------------
 */
public class OutcastFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

    ListView outcastList;
    View rootView;
    MultiUserChat chat;
    OutcastAdapter adapter;
    AbstractXMPPConnection connection;
    /**
     * affiliation is the caller's own affiliation from the "aff" argument, passed on as "my_aff".
     */
    String roomName, affiliation;
    ObjData appData;
    EmojiconEditText searchInput;
    Activity activity;
    TextView totalText;
    ProgressBar progressBar;

    // =============================================================
    // Add outcast to list
    // -------------------------------------------------------------
    private ArrayList<AffiliateRow> loadOutcasts() {
        ArrayList<AffiliateRow> outcasts = new ArrayList<>();
        try {
            chat = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
            // Asks the room server for its outcast list. An error reply throws into the catch,
            // which shows the error text instead of a count.
            List<Affiliate> outcastList = chat.getOutcasts();
            for (Affiliate e : outcastList) {
                AffiliateRow item = new AffiliateRow();
                // Compares local parts only. Unlike the occupant list there is no de-duplication,
                // so each outcast entry gets its own row.
                if(e.getJid().getLocalpartOrNull().equals(connection.getUser().getLocalpart())){
                    item.setName("You");
                }
                else {
                    item.setName(e.getJid().getLocalpartOrNull().toString());
                }
                // Starts empty, so a row whose vCard has no "user_status" field shows no status.
                item.setStatus("");
                outcasts.add(item);
            }
            // The loader works on this same list object, which loadAsync later hands to the
            // adapter.
            startAvatarLoading(outcasts);
            // The count is shown only when the list was read, so it never replaces the error text.
            showTotal(outcasts.size());
        } catch (Exception ex) {
            // -1 is the error signal for showTotal. The rows built before the failure are still
            // returned.
            showTotal(-1);
        }
        return outcasts;
    }

    // ==============================================================
    // Add logic to a bind ListView
    // --------------------------------------------------------------
    private void loadAsync() {
        try {
            // A new adapter is made on each call, replacing any earlier one.
            adapter = new OutcastAdapter(activity);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The network work runs here on the worker thread, and only the list
                        // binding below runs on the UI thread.
                        final ArrayList<AffiliateRow> outcasts = loadOutcasts();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The adapter is attached only once the rows are ready.
                                    outcastList.setAdapter(adapter);
                                    adapter.setItems(outcasts);
                                } catch (Exception ex) {
                                    System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                                            .getLineNumber() + "#" + "Ex: " + ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                                .getLineNumber() + "#" + "Ex: " + ex);
                    }
                }

            });
            thread.start();
        } catch (Exception ex) {
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    // ==============================================================
    // Bind the view you created with the logic
    // --------------------------------------------------------------
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.list_outcast_pb);
            totalText = rootView.findViewById(R.id.total_outcast);
            outcastList = rootView.findViewById(R.id.list_outcast);
            searchInput = rootView.findViewById(R.id.outcast_search);
            outcastList.setOnItemClickListener(this);
            searchInput.addTextChangedListener(this);
            // Left blank until showTotal writes the count or the error text.
            totalText.setText("");
        } catch (Exception ex) {
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.outcast_fragment, container, false);

        try {
            activity = getActivity();
            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();
            roomName = getArguments().getString("roomname");
            // Null if the caller sent no "aff" argument, and passed on as is.
            affiliation = getArguments().getString("aff");
            // Setup any handles to view objects here
            bindViews();
            // Load async
            loadAsync();
        } catch (Exception ex) {
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The current user's own row does nothing when tapped.
            if (!adapter.getItem(position).getName().toLowerCase().equals("you")) {
                Intent i = new Intent(activity, AffiliationOptionActivity.class);
                i.putExtra("user", adapter.getItem(position).getName());
                // Fixed, because every row in this list comes from the outcast list.
                i.putExtra("user_aff", "outcast");
                i.putExtra("my_aff", affiliation);
                i.putExtra("roomName", roomName);
                startActivity(i);
            }
        } catch (Exception ex) {
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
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

    // =========================================================================
    // Show total outcasts, or an error text for -1
    // -------------------------------------------------------------------------
    private void showTotal(final int total) {
        try {
            activity.runOnUiThread(new Runnable() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    try {
                        // A total of 0 still shows "Total outcast: 0"; only -1 shows the error
                        // text.
                        if (total == -1) {
                            totalText.setText("Can't get outcast list");
                        } else {
                            totalText.setText("Total outcast: " + total);
                        }
                        // The bar is hidden on both success and failure, so loading always ends
                        // visibly.
                        progressBar.setVisibility(View.INVISIBLE);
                    } catch (Exception ex) {
                        System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                                .getLineNumber() + "#" + "Ex: " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(OutcastFragment.class.getName() + "@" + new Throwable().getStackTrace()[0]
                    .getLineNumber() + "#" + "Ex: " + ex);
        }

    }

    // ======================================================================
    // Start background avatar loading
    // ----------------------------------------------------------------------
    private void startAvatarLoading(ArrayList<AffiliateRow> outcasts) {
        // Starts a new, unreferenced thread on each call, so nothing can stop or join it.
        Thread thread = new Thread(new OutcastAvatarLoader(this, outcasts));
        thread.start();
    }
}
