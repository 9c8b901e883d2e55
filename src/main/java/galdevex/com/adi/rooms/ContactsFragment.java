/*
 * Runs the contacts tab: it inflates the layout, binds the list, progress bar, search box and add
 * button, attaches a ContactListAdapter and keeps the list's scroll state in ObjData's contacts
 * slot. onCreateView calls bindViews before restoreListState, since the restore reads the bound
 * views. The search box filters the adapter as text changes, and the floating button opens an
 * AddBuddyDialog. Tapping a contact stores its name as the current user in ObjData and opens
 * PrivateChatActivity with that name and its status. As in the chat tab, a background thread hides
 * the progress bar two seconds after creation.
 */
package galdevex.com.adi.rooms;

import android.annotation.SuppressLint;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.PrivateChatActivity;
import galdevex.com.adi.Private.adapter.ContactListAdapter;
import galdevex.com.adi.Private.dialogs.AddBuddyDialog;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Besides the usual callbacks, this fragment listens for list taps, search text changes and
 * add-button clicks.
 */
@SuppressLint("ValidFragment")
public class ContactsFragment extends Fragment implements TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener {
    EmojiconEditText searchBox;
    View rootView;
    Activity activity;
    ListView listView;
    /**
     * State taken on the first build and handed to ObjData; restores read ObjData rather than this
     * field.
     */
    Parcelable listState;
    FloatingActionButton addButton;
    ProgressBar progressBar;
    /**
     * Created lazily in restoreListState and kept for the life of this instance, so the filter and
     * click handlers use the same adapter that is shown.
     */
    private ContactListAdapter adapter;
    XMPPConnection connection;
    ObjData appData;

    /**
     * The framework uses this no-argument constructor when it re-creates the fragment, so fields
     * set by the other constructor are not present then.
     */
    public ContactsFragment() {
    }

    /**
     * Stores only the given connection; it keeps no reference to the configuration or the
     * activity.
     */
    @SuppressLint("ValidFragment")
    public ContactsFragment(AbstractXMPPConnection connection, XMPPTCPConnectionConfiguration config, TabActivity tabActivity) {
        try {
            this.connection = connection;
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Needs bindViews to have run. The check and the restore read getContactsState, while the
     * first-time save goes to setContactsState. The scroll position is restored only when the adapter
     * has rows.
     */
    private void restoreListState() {
        try {
            if (adapter == null) {
                adapter = new ContactListAdapter(activity);
            }
            if (appData.getContactsState() == null) {
                listState = listView.onSaveInstanceState();
                appData.setContactsState(listState);
            } else {
                if (adapter.getCount() > 0) {
                    listView.onRestoreInstanceState(appData.getContactsState());
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            listView.setAdapter(adapter);
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    private void bindViews() {
        try {
            // Finds all four views in rootView, so this must run after inflation in onCreateView.
            listView = rootView.findViewById(R.id.list_contacts);
            progressBar = rootView.findViewById(R.id.contacts_pb);
            searchBox = rootView.findViewById(R.id.contact_search);
            addButton = rootView.findViewById(R.id.fab);

            listView.setOnItemClickListener(this);
            searchBox.addTextChangedListener(this);
            // The add button is the only view registered with this click listener, so onClick
            // needs no view check.
            addButton.setOnClickListener(this);
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Each click builds and shows a new AddBuddyDialog bound to the fragment's context.
            new AddBuddyDialog(getContext()).show();
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Here inflation is inside the try, so if it throws, rootView stays unset and the
            // method returns null.
            rootView = inflater.inflate(R.layout.tab1_contacts, container, false);
            activity = getActivity();
            appData = (ObjData) activity.getApplicationContext();

            bindViews();
            restoreListState();

            // Sleeps 2000 ms off the main thread, then hides the progress bar through
            // runOnUiThread, since views may only change on the UI thread.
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
                                    System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            }).start();
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        try {
            Intent chatIntent = new Intent(activity, PrivateChatActivity.class);
            // The contact's name serves as both the user id extra and the current user stored in
            // ObjData.
            chatIntent.putExtra("userID", adapter.getItem(pos).getName());
            chatIntent.putExtra("userStatus", adapter.getItem(pos).getStatus());

            appData = (ObjData) activity.getApplicationContext();
            appData.setCurrentUser(adapter.getItem(pos).getName());
            startActivity(chatIntent);
        } catch (Exception e) {
            System.err.println(ContactsFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on each text change. The adapter must already exist, which restoreListState
        // ensures when it succeeds.
        adapter.getFilter().filter(s);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
