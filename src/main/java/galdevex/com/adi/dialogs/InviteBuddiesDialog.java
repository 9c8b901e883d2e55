/*
 * Shows the app's buddies in a searchable list and sends multi-user chat invitations to one room
 * for the ids held by the application object. onCreateView looks up the activity, the application
 * object, its XMPP connection and the room name argument. It then calls bindViews and
 * setupBuddyList in that order, because setupBuddyList uses the progress bar and list that
 * bindViews finds. Typing in the search field filters the list through the adapter's filter. Each
 * step catches its own exceptions and prints them to standard error.
 */
package galdevex.com.adi.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.adapter.ContactAdapter;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Invites buddies to the room named by the "roomname" argument. Invitees are the ids held in
 * app.getInviteIds(). Cancel and dismiss both clear that set, so each dialog opening starts empty.
 */
public class InviteBuddiesDialog extends DialogFragment implements TextWatcher, View.OnClickListener {

    /**
     * Inflated dialog layout; every widget lookup in bindViews goes through it.
     */
    private View rootView;
    ProgressBar progressBar;
    ContactAdapter buddiesAdapter;
    ListView buddiesList;
    EmojiconEditText searchField;
    Button inviteButton;
    Button cancelButton;
    /**
     * Looked up again on each inviteBuddies call and read nowhere else.
     */
    MultiUserChat room;
    Activity activity;
    /**
     * The application context cast to ObjData; it supplies the connection, the buddy list and the
     * shared invite ids.
     */
    ObjData app;
    AbstractXMPPConnection connection;
    /**
     * Bare room name; the conference domain is appended whenever the room JID is built.
     */
    String roomName;

    /**
     * Invites each id in turn and passes the user's own local part as the invitation reason. The
     * first exception stops the loop, so later ids get no invitation and the toast is skipped. An
     * empty id set still shows the toast.
     */
    private void inviteBuddies() {
        try {
            room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
            for (String id : app.getInviteIds()) {
                room.invite(JidCreate.entityBareFrom(id + "@messenger.example"), connection.getUser().getLocalpart().toString());
            }

            Toast.makeText(activity, "Invitation sent", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Logs the class name, the line where this Throwable is created, and the exception.
            System.err.println(InviteBuddiesDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Creates the adapter only if none exists, so repeated calls reuse it. It is called from
     * onCreateView on the UI thread, so runOnUiThread runs the block at once rather than queueing
     * it.
     */
    private void setupBuddyList() {
        try {
            if (buddiesAdapter == null) {
                buddiesAdapter = new ContactAdapter(activity);
            }

            // The adapter is attached and filled on the UI thread, using app.getBuddies() as the
            // contact source.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buddiesList.setAdapter(buddiesAdapter);
                    buddiesAdapter.updateContacts(app.getBuddies());
                }
            });

            // Relies on bindViews having set progressBar; if that is null, the exception is logged
            // below.
            progressBar.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            System.err.println(InviteBuddiesDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindViews() {
        try {
            progressBar = rootView.findViewById(R.id.list_buddies_pb);
            buddiesList = rootView.findViewById(R.id.list_buddies);
            searchField = rootView.findViewById(R.id.buddy_search);
            inviteButton = rootView.findViewById(R.id.buddy_invite_btn);
            cancelButton = rootView.findViewById(R.id.buddy_cancel_btn);

            // The dialog itself is the text watcher; only onTextChanged does any work.
            searchField.addTextChangedListener(this);
            inviteButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
        } catch (Exception ex) {
            System.err.println(InviteBuddiesDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.buddies_invite_fragment, container);

        try {
            activity = getActivity();

            // Throws if the application class is not ObjData; the catch then skips bindViews and
            // setupBuddyList, and an unwired layout is returned.
            this.app = (ObjData) activity.getApplicationContext();
            this.connection = app.getXmppConnection();

            // Missing arguments throw here, with the same effect as a failed cast above.
            this.roomName = getArguments().getString("roomname");

            bindViews();

            setupBuddyList();

        } catch (Exception ex) {
            System.err.println(InviteBuddiesDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside touch clears the invite ids here, before the base class
        // handles the cancel.
        app.clearInviteIds();
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        // dismiss() triggers onDismiss, which clears the invite ids. inviteBuddies must therefore
        // finish before dismiss() is called. Any other click, such as cancel, only closes the
        // dialog.
        if (v == this.inviteButton) {
            inviteBuddies();
            dismiss();
        } else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        app.clearInviteIds();
        super.onDismiss(dialog);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passes the full current text on every change; how contacts match is decided by
        // ContactAdapter's filter.
        buddiesAdapter.getFilter().filter(s);
    }


    /**
     * Empty because the TextWatcher interface requires it; only onTextChanged is used.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
