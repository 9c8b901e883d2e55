/*
 * Lets the user read and change the subject of one chat room in a dialog. onCreateView finds the
 * room from the "roomname" argument, fills the text field with the current subject and registers
 * the dialog as the button's click listener. onClick then sends the edited text as the new subject
 * through the same chat object.
 */
package galdevex.com.adi.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;

public class SubjectDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    EmojiconEditText subjectText;
    View rootView;
    String roomName;
    ObjData app;
    AbstractXMPPConnection connection;
    MultiUserChat chat;

    @Override
    public void onClick(View v) {
        try{
            // The dialog is dismissed only if changeSubject returns normally. On failure, a setup
            // that left chat null included, it stays open with the text kept and a toast says so.
            chat.changeSubject(subjectText.getText().toString());
            dismiss();
        } catch (Exception e) {
            System.err.println(SubjectDialogFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
            Toast.makeText(v.getContext(), "Can't change subject", Toast.LENGTH_SHORT).show();
        }
    }
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.subject_fragment, container);

        try{
            // A failure anywhere in this block, such as missing arguments, is only logged; the
            // dialog still shows whatever was set up, and chat may remain null.
            app = (ObjData) getActivity().getApplicationContext();
            connection = app.getXmppConnection();
            roomName = getArguments().getString("roomname");

            subjectText = rootView.findViewById(R.id.subject_text);
            Button changeBtn = rootView.findViewById(R.id.subject_change_btn);
            changeBtn.setOnClickListener(this);

            // Same room JID form as OccupantListFragment: room name plus
            // "@conference.messenger.example".
            chat =  MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));

            // The cursor is placed after the loaded subject, so typing extends it rather than
            // starting at the front.
            subjectText.setText(chat.getSubject());
            subjectText.setSelection(subjectText.length());
        } catch (Exception e) {
            System.err.println(SubjectDialogFragment.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return rootView;
    }
}
