/*
 * Shows a one-field dialog for entering a buddy id. The send button sends an XMPP subscribe
 * presence for that id and marks the contact as pending through the app's login task. The layout
 * is inflated and wired in the constructor before the inner AlertDialog is built, and show and
 * dismiss delegate to that inner dialog.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.chat.XmppLoginTask;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;

public class AddBuddyDialog extends AlertDialog implements View.OnClickListener {
    private View view;
    private EmojiconEditText input;
    @SuppressLint("InflateParams")
    public AddBuddyDialog(Context context) {
        super(context);
        try{
            view = LayoutInflater.from(context).inflate(R.layout.custom_add_dialog,null);
            Builder builder = new Builder(context);
            initViews();
            builder.setView(view);
            dialog = builder.create();
        }catch (Exception e){
            System.err.println(AddBuddyDialog.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    /**
     * Reads the input field and send button from the inflated view, so view must be assigned
     * first; this object becomes the send button's listener.
     */
    private void initViews(){
        try{
            input = view.findViewById(R.id.add_buddyId);
            Button sendBtn = view.findViewById(R.id.add_send_btn);
            sendBtn.setOnClickListener(this);
        }catch (Exception e){
            System.err.println(AddBuddyDialog.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }
    @Override
    public void dismiss() {
        dialog.dismiss();
    }
    private AlertDialog dialog;
    @Override
    public void onClick(View v) {
        try{
            // Only an empty string or exactly one space is rejected; "  " with two spaces passes
            // and is sent.
            if(!input.getText().toString().isEmpty()&& !input.getText().toString().equals(" ")){
                // The cast fails unless the application object is ObjData; that, a null connection
                // or a send failure all land in the catch, which shows the failure toast and
                // dismisses.
                ObjData appData = (ObjData) getContext().getApplicationContext();
                XmppLoginTask task = appData.getLoginTask();
                AbstractXMPPConnection connection = appData.getXmppConnection();
                Presence presence = new Presence(Presence.Type.subscribe);
                // The typed id gets the fixed server domain appended to form the recipient.
                presence.setTo(input.getText().toString()+"@messenger.example");
                connection.sendStanza(presence);
                // Records the contact locally as pending; the status argument is the presence's
                // status text, which this code never sets.
                task.updateContact(input.getText().toString(), presence.getStatus(), "pending", false);
                task.updateChatStatus(input.getText().toString(), "pending");
                Toast.makeText(getContext(), "Buddy request sent to "+input.getText().toString(),
                        Toast.LENGTH_SHORT).show();
                // The field is cleared before dismissing, so it is empty if the same dialog is
                // shown again.
                input.setText("");
                dismiss();
            }
        }catch (Exception e){
            System.err.println(AddBuddyDialog.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
            Toast.makeText(getContext(), "Buddy request not sent", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }
    @Override
    public void show() {
        dialog.show();
    }
}
