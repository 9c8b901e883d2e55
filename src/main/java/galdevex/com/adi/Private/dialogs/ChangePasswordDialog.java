/*
 * Shows a form for a new password, sends it to the XMPP server as an in-band register request, and
 * reports the server's answer. The outer AlertDialog is only a shell: show and dismiss forward to
 * an inner dialog built from the inflated layout. A click on the change button checks the input,
 * registers a one-shot IQ listener, and sends a set request with a random id that the listener
 * matches. The reply arrives on a Smack thread and is handed to the activity's UI thread to show a
 * toast and close the dialog. The click handler and the listener share the pending id and the
 * current listener through fields.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.Random;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class ChangePasswordDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Layout inflated once in the constructor; initViews finds the password input and the change
     * button in it.
     */
    private View dialogView;
    private EmojiconEditText passwordInput;
    /**
     * The dialog that actually appears; show and dismiss act on this one, not on the superclass
     * instance.
     */
    private AlertDialog dialog;
    /**
     * Application object cast to ObjData; it provides the XMPP connection used both for sending
     * and for listening.
     */
    private ObjData appData;
    private AbstractXMPPConnection connection;
    private Random random = new Random();
    private Activity activity;
    /**
     * Id of the latest request sent; each click overwrites it, so only a reply to the newest
     * request matches.
     */
    private String requestId;
    /**
     * Listener of the latest click, kept so that the next click can unregister it.
     */
    private StanzaListener listener;

    @SuppressLint("InflateParams")
    public ChangePasswordDialog(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        dialogView = LayoutInflater.from(context).inflate(R.layout.custom_password_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The application context must be an ObjData, otherwise this cast throws and the dialog
        // cannot be built; the connection is read once and this instance is used from then on.
        appData = (ObjData) getContext().getApplicationContext();
        connection = appData.getXmppConnection();
        // initViews needs dialogView, so it runs after inflation and before the view goes into the
        // builder.
        initViews();
        builder.setView(dialogView);
        dialog = builder.create();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(final View view) {
        try {
            // Blank means empty or exactly one space; two spaces, or a password with spaces around
            // it, pass the check and are sent as typed.
            if (passwordInput.getText().toString().isEmpty() || passwordInput.getText().toString().equals(" ")) {
                // Flags the field with an error that has no message text and sends nothing.
                passwordInput.setError("");
            } else {
                try {
                    // The reply listener is registered before the request is sent, so a quick
                    // reply cannot arrive before it.
                    listenForResult(view);

                    IQ packet = new IQ("query") {
                        // The appended text starts with the register namespace attribute and the
                        // closing bracket of the query start tag, then adds the local part of the
                        // logged-in user and the password; escape() turns XML special characters
                        // into entities, so a password a<b goes out as a&lt;b.
                        protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder buf) {
                            return (IQ.IQChildElementXmlStringBuilder) buf.append(" xmlns='jabber:iq:register'><username>").append(connection.getUser().getLocalpart()).append("</username><password>").escape(passwordInput.getText().toString()).append("</password>");
                        }
                    };
                    // Sent to the server domain, the same domain the listener compares replies
                    // against.
                    packet.setTo("messenger.example");
                    // A set request in the register namespace that carries username and password
                    // asks the server to change that account's password.
                    packet.setType(IQ.Type.set);
                    // The id is "Galdevex" plus 0 to 998, for example "Galdevex417". The listener
                    // answers only the reply carrying this id.
                    requestId = "Galdevex" + random.nextInt(999);
                    packet.setStanzaId(requestId);
                    // If sending throws, the catch below shows the failure toast instead.
                    connection.sendStanza(packet);
                }catch (Exception e){
                    System.out.println("Pass:" + e);
                    Toast.makeText(getContext(), "Can't change password, something is not right", Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception ex) {
            // Logs the class name, the source line of this statement taken from a new Throwable's
            // top stack frame, and the exception.
            System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    @Override
    public void show() {
        dialog.show();
    }

    private void initViews() {
        try {
            passwordInput = dialogView.findViewById(R.id.change_new_password);
            Button changeButton = dialogView.findViewById(R.id.change_btn);
            // The dialog itself is the button's listener, so each click lands in onClick.
            changeButton.setOnClickListener(this);
        }catch (Exception ex) {
            System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
        }
    }

    /**
     * Listens to incoming IQs until the reply to this request arrives, then removes itself. A
     * listener of an earlier click is removed first, so only the latest request is answered.
     */
    private void listenForResult(final View view) {
        try {
            connection.removeAsyncStanzaListener(listener);
            listener = new StanzaListener() {

                public void processStanza(final Stanza packet) {
                    try {
                        // The cast holds for every stanza that reaches here, since the listener is
                        // added with an IQ-only type filter.
                        IQ iq = (IQ) packet;
                        // Only type and id are printed; an error reply may echo the request with the password
                        System.out.println(iq.getType() + " " + iq.getStanzaId());

                        // Only the reply to this request from the server domain is handled.
                        // Result means success and error means failure, and both close the
                        // dialog. Any other type is ignored.
                        if (iq.getFrom().getDomain().toString().equals("messenger.example") && iq.getStanzaId().equals(requestId)){
                            // Removal comes before the type check, so a matching reply of any type
                            // ends the listening.
                            connection.removeAsyncStanzaListener(this);
                            if (iq.getType() == IQ.Type.result) {
                                try {
                                    // Smack runs async listeners off the UI thread, so the toast
                                    // and dismiss are posted to the activity's UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(view.getContext(), "Password changed successfully", Toast.LENGTH_SHORT).show();
                                            // dismiss() is this class's override and closes the
                                            // inner dialog.
                                            dismiss();
                                        }
                                    });
                                }catch (Exception ex){
                                    System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
                                }

                            } else if (iq.getType() == IQ.Type.error){
                                try {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {

                                            Toast.makeText(view.getContext(), "Can't change password, something is not right", Toast.LENGTH_SHORT).show();
                                            dismiss();

                                        }
                                    });
                                }catch (Exception ex){
                                    System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
                                }
                            }
                        }
                    }catch (Exception ex){
                        System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
                    }
                }
            };
            // Only IQ stanzas reach the listener; the domain and id checks inside narrow them to
            // the one reply.
            connection.addAsyncStanzaListener(listener, new StanzaTypeFilter(IQ.class));
        }catch (Exception ex) {
            System.err.println(ChangePasswordDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
        }
    }
}
