/*
 * Reads and edits a multi-user chat room's settings: who may send private messages, reserved
 * nicknames, nickname changes, moderation, members-only access and a password. onCreateView calls
 * setupViews, which wires the widgets and starts a worker thread. That thread runs
 * loadConfiguration to copy the server's form into plain fields, then posts those values to the
 * widgets on the UI thread. Submit fetches a fresh form on another thread, fills an answer form
 * from the widget states and sends it. The four spinner options, the pvtIndex values 0 to 3 and
 * the server's allowpm strings must stay in the same order.
 */
package galdevex.com.adi.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.ui.adapter.RoleSpinnerAdapter;
import galdevex.com.adi.affiliation.model.RoleText;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.impl.JidCreate;

public class RoomConfigDialog extends DialogFragment {

    /**
     * Also used to post work back to the UI thread from the worker threads.
     */
    View rootView;
    MultiUserChat room;
    AbstractXMPPConnection connection;
    ObjData app;
    Switch registerSwitch;
    Switch changingSwitch;
    Switch moderatorSwitch;
    Switch memberSwitch;
    Switch privateSwitch;
    EditText passwordText;
    Spinner pvtSpinner;
    /**
     * Lowercased text of the selected option, such as "participant" for position 2; it is set only
     * by the spinner listener and stays null until that listener first fires.
     */
    String pvtChoice;
    ArrayList<RoleText> pvtOptions;
    String roomName;
    Activity activity;

    /**
     * Spinner position derived from the server's allowpm value: anyone 0, moderators 1,
     * participants 2, none 3.
     */
    int pvtIndex;
    /**
     * These flags, pvtIndex and roomSecret are written by the loader thread and read in the
     * runnable it posts afterwards.
     */
    boolean moderated;
    boolean reservedNick;
    boolean canChangeNick;
    boolean membersOnly;
    boolean passwordProtected;
    String roomSecret;
    /**
     * Whether the last loadConfiguration read the whole form. Submit is enabled only then.
     */
    boolean loaded;

    /**
     * Reads the current form into the fields below. A missing field throws, is logged and stops
     * the read, and loaded stays false. Flags not yet read keep their defaults: false, or null for
     * roomSecret.
     */
    private void loadConfiguration() {
        // Reset first, so a failed reload cannot keep a true value from an earlier call.
        loaded = false;
        try {
            room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));

            Form form = room.getConfigurationForm();

            // Each test rereads the first value, and at most one of them matches. Any other value
            // leaves pvtIndex as it was, which is 0 on a first load. A field with no values throws
            // on get(0) and ends the read.
            if (form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("anyone"))
                pvtIndex = 0;
            if (form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("moderators"))
                pvtIndex = 1;
            if (form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("participants")) {
                System.out.println( form.getField("muc#roomconfig_allowpm").getValues().get(0));
                pvtIndex = 2;
            }
            if (form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("none"))
                pvtIndex = 3;

            // Only the string "1" counts as true; "0" or any other value gives false.
            reservedNick = form.getField("x-muc#roomconfig_reservednick").getValues().get(0).equals("1");
            canChangeNick = form.getField("x-muc#roomconfig_canchangenick").getValues().get(0).equals("1");
            moderated = form.getField("muc#roomconfig_moderatedroom").getValues().get(0).equals("1");
            membersOnly = form.getField("muc#roomconfig_membersonly").getValues().get(0).equals("1");

            // The secret is read only when protection is on, so an unprotected room needs no
            // secret field.
            if (form.getField("muc#roomconfig_passwordprotectedroom").getValues().get(0).equals("1")) {
                passwordProtected = true;
                roomSecret = form.getField("muc#roomconfig_roomsecret").getValues().get(0);
            } else {
                passwordProtected = false;
                roomSecret = null;
            }
            // Reached only if every field above was read.
            loaded = true;
        } catch (Exception ex) {
            System.err.println(RoomConfigDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupViews() {
        try {
            activity = getActivity();

            // The order must match pvtIndex. The lowercased text also becomes the allowpm answer:
            // "Moderator" becomes "moderator" and is sent as "moderators".
            pvtOptions = new ArrayList<>();
            pvtOptions.add(new RoleText("Anyone"));
            pvtOptions.add(new RoleText("Moderator"));
            pvtOptions.add(new RoleText("Participant"));
            pvtOptions.add(new RoleText("None"));

            this.app = (ObjData) activity.getApplicationContext();
            this.connection = app.getXmppConnection();
            this.roomName = getArguments().getString("roomname");

            // The submit handler uses this room; loadConfiguration later looks up the same JID
            // again.
            room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));

            pvtSpinner = rootView.findViewById(R.id.configuration_pvt_spinner);

            RoleSpinnerAdapter adapter = new RoleSpinnerAdapter(activity,
                    R.layout.configuration_spinner_pvt_items, R.id.text_anyone_spinner, pvtOptions);
            pvtSpinner.setAdapter(adapter);

            registerSwitch = rootView.findViewById(R.id.configuration_register_switch);
            changingSwitch = rootView.findViewById(R.id.configuration_changing_switch);
            moderatorSwitch = rootView.findViewById(R.id.configuration_moderator);
            memberSwitch = rootView.findViewById(R.id.configuration_member_switch);
            privateSwitch = rootView.findViewById(R.id.configuration_private_switch);
            passwordText = rootView.findViewById(R.id.configuration_pass_text);

            pvtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    pvtChoice = pvtOptions.get(position).getText().toLowerCase();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Hiding the field also empties it, so switching protection off and on again starts
            // with a blank password.
            privateSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (privateSwitch.isChecked()) {
                        passwordText.setVisibility(View.VISIBLE);
                    } else {
                        passwordText.setVisibility(View.INVISIBLE);
                        passwordText.setText("");
                    }
                }
            });


            Button submitButton = rootView.findViewById(R.id.configuration_submit_button);
            // The form call waits for the server, so it runs on a worker thread (it needs
            // connection and roomName, set above); the widgets get its values on the UI thread.
            // Submit stays disabled unless the whole form was read, so default values never
            // overwrite the room's settings.
            submitButton.setEnabled(false);
            new Thread(() -> {
                loadConfiguration();
                rootView.post(() -> {
                    try {
                        // Selects the option read from the form; after a failed first read this is
                        // position 0.
                        pvtSpinner.setSelection(pvtIndex);
                        registerSwitch.setChecked(reservedNick);
                        changingSwitch.setChecked(canChangeNick);
                        moderatorSwitch.setChecked(moderated);
                        memberSwitch.setChecked(membersOnly);

                        // setChecked does not run the switch's click listener, so the password
                        // field's visibility and text are set here directly.
                        if (passwordProtected) {
                            privateSwitch.setChecked(true);
                            passwordText.setVisibility(View.VISIBLE);
                            passwordText.setText(roomSecret);
                        } else {
                            privateSwitch.setChecked(false);
                            passwordText.setVisibility(View.INVISIBLE);
                            passwordText.setText("");
                            roomSecret = null;
                        }
                        // After a partial read the widgets show the values read so far, but submit
                        // stays disabled.
                        submitButton.setEnabled(loaded);
                        if (!loaded) {
                            Toast.makeText(rootView.getContext(), "Can't get configuration", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        System.err.println(RoomConfigDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                });
            }).start();

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Fetching and sending the form are network calls, so they run on a
                        // separate thread. The dialog is dismissed once the server has taken the
                        // form; on a failure it stays open and a toast says so.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A fresh form is fetched at submit time, and the answer form
                                    // is built from it rather than from the values loaded earlier.
                                    Form form = room.getConfigurationForm();
                                    Form resultingForm = form.createAnswerForm();

                                    FormField choice = resultingForm.getField("muc#roomconfig_allowpm");
                                    if (choice == null) {
                                        choice = new FormField("muc#roomconfig_allowpm");
                                    }

                                    // Roles other than "anyone" and "none" are sent in plural form
                                    if (pvtChoice.equals("anyone") | pvtChoice.equals("none")) {
                                        choice.addValue(pvtChoice);
                                    } else {
                                        // "moderator" becomes "moderators" and "participant"
                                        // becomes "participants", the same strings
                                        // loadConfiguration matches.
                                        choice.addValue(pvtChoice + "s");
                                    }

                                    // Each switch is answered in both states, so an unchecked
                                    // switch sends false rather than leaving the server's value in
                                    // place.
                                    if (registerSwitch.isChecked()) {
                                        resultingForm.setAnswer("x-muc#roomconfig_reservednick", true);
                                    } else {
                                        resultingForm.setAnswer("x-muc#roomconfig_reservednick", false);
                                    }

                                    if (changingSwitch.isChecked()) {
                                        resultingForm.setAnswer("x-muc#roomconfig_canchangenick", true);
                                    } else {
                                        resultingForm.setAnswer("x-muc#roomconfig_canchangenick", false);
                                    }

                                    if (moderatorSwitch.isChecked()) {
                                        resultingForm.setAnswer("muc#roomconfig_moderatedroom", true);
                                    } else {
                                        resultingForm.setAnswer("muc#roomconfig_moderatedroom", false);
                                    }

                                    if (memberSwitch.isChecked()) {
                                        resultingForm.setAnswer("muc#roomconfig_membersonly", true);
                                    } else {
                                        resultingForm.setAnswer("muc#roomconfig_membersonly", false);
                                    }

                                    // Protection is turned on only when the switch is checked and
                                    // the text is neither empty nor a single space. The secret is
                                    // trimmed, so " ab " is sent as "ab". In every other case
                                    // protection is turned off and the secret is emptied.
                                    if (privateSwitch.isChecked()
                                            && !passwordText.getText().toString().isEmpty()
                                            && !passwordText.getText().toString().equals(" ")) {
                                        resultingForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);
                                        resultingForm.setAnswer("muc#roomconfig_roomsecret", passwordText.getText().toString().trim());
                                    } else {
                                        resultingForm.setAnswer("muc#roomconfig_passwordprotectedroom", false);
                                        resultingForm.setAnswer("muc#roomconfig_roomsecret", "");
                                    }
                                    // Blocks until the server answers; an error reply throws into
                                    // the catch below, so dismiss runs only after success.
                                    room.sendConfigurationForm(resultingForm);
                                    // dismiss must run on the UI thread, hence the post.
                                    rootView.post(() -> dismiss());
                                } catch (Exception ex) {
                                    System.err.println(RoomConfigDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                    // The dialog stays open, so the user can change the values and
                                    // submit again.
                                    rootView.post(() -> Toast.makeText(rootView.getContext(), "Can't save configuration", Toast.LENGTH_SHORT).show());
                                }
                            }
                        }).start();

                    } catch (Exception ex) {
                        // Covers only creating and starting the thread; failures inside the thread
                        // are handled by its own catch.
                        System.out.println("Submit Ex:" + ex);
                    }
                }
            });

        } catch (Exception ex) {
            System.err.println(RoomConfigDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflated before setupViews, which looks up every widget through rootView.
        this.rootView = inflater.inflate(R.layout.configuration_fragment, container);

        try {
            setupViews();
        } catch (Exception ex) {
            System.err.println(RoomConfigDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return rootView;
    }
}
