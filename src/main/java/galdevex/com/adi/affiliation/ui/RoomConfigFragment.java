/*
 * Shows a multi-user chat room's configuration in a form and sends the edited values back to the
 * server. onCreateView binds the widgets, builds the private-message options and starts
 * applyConfiguration. That method reads the room's configuration form on a worker thread and fills
 * the widgets on the UI thread. The spinner, switches and password box hold the user's choices,
 * and onItemSelected keeps the chosen private-message value in allowPmValue. Pressing submit
 * builds an answer form from the widgets on another worker thread, sends it and closes the room
 * dialog, or shows a toast if sending fails.
 */
package galdevex.com.adi.affiliation.ui;

import android.annotation.TargetApi;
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

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import galdevex.com.adi.affiliation.model.RoleText;
import galdevex.com.adi.ui.adapter.RoleSpinnerAdapter;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jxmpp.jid.impl.JidCreate;

public class RoomConfigFragment extends Fragment implements AdapterView.OnItemSelectedListener{
    View rootView;
    String roomName;
    /**
     * Room handle shared by loading and submitting; it is assigned in loadConfiguration and again
     * on the UI thread in applyConfiguration.
     */
    MultiUserChat chat;
    AbstractXMPPConnection connection;
    /**
     * The application object, which supplies the XMPP connection and the room dialog that is
     * closed after a successful submit.
     */
    ObjData appData;

    //Visual Element
    Switch reservedNickSwitch,changeNickSwitch,moderatedSwitch,membersOnlySwitch,passwordSwitch;
    EditText passwordText;
    /**
     * Private-message options spinner; its selection drives allowPmValue through onItemSelected.
     */
    Spinner pvtSpinner;
    /**
     * Lowercased text of the selected spinner option, such as "moderator"; only onItemSelected
     * sets it.
     */
    String allowPmValue;
    /**
     * Disabled until a complete configuration has been read.
     */
    Button submitButton;

    //Infrastructure Element
    ArrayList<RoleText> options;
    /**
     * Index into options for the room's current private-message setting: 0 anyone, 1 moderators, 2
     * participants, 3 none.
     */
    int pmIndex;
    /**
     * Values read from the server, which applyConfiguration copies into the switches.
     */
    boolean moderated,reservedNick,canChangeNick,membersOnly,passwordProtected;
    /**
     * Current room password, or null when the room is not password protected.
     */
    String roomSecret;
    /**
     * Whether the last loadConfiguration read the whole form. Submit is enabled only then.
     */
    boolean loaded;

    /**
     * Builds the spinner options. Their order must match the pmIndex values set in
     * loadConfiguration, because the spinner selects by position.
     */
    private void initOptions()
    {
        try {
            // A new list on each call, so calling this twice does not duplicate the options.
            options=new ArrayList<>();
            options.add(new RoleText("Anyone"));
            options.add(new RoleText("Moderator"));
            options.add(new RoleText("Participant"));
            options.add(new RoleText("None"));
        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Fetches the room's current configuration form and copies its values into fields. The form
     * call waits for the server's reply. A missing field or an empty value list throws and is
     * caught here, so the fields after that point keep their previous values and loaded stays
     * false.
     */
    private void loadConfiguration()
    {
        loaded=false;
        try {
            chat=MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName+"@conference.messenger.example"));
            Form form=chat.getConfigurationForm();
            //Configuration section
            if(form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("anyone"))
            {
                this.pmIndex=0;
            }
            if(form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("moderators"))
            {
                this.pmIndex=1;
            }
            if(form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("participants"))
            {
                System.out.println(form.getField("muc#roomconfig_allowpm").getValues().get(0));
                this.pmIndex=2;
            }
            if(form.getField("muc#roomconfig_allowpm").getValues().get(0).equals("none"))
            {
                this.pmIndex=3;
            }

            // Each flag is true only when the field's first value is the string "1"; any other
            // value gives false.
            this.reservedNick=form.getField("x-muc#roomconfig_reservednick").getValues().get(0).equals("1");
            this.canChangeNick=form.getField("x-muc#roomconfig_canchangenick").getValues().get(0).equals("1");
            this.moderated=form.getField("muc#roomconfig_moderatedroom").getValues().get(0).equals("1");
            this.membersOnly=form.getField("muc#roomconfig_membersonly").getValues().get(0).equals("1");

            // The secret is read only for a protected room; otherwise it is cleared, so an old
            // password is not shown.
            if(form.getField("muc#roomconfig_passwordprotectedroom").getValues().get(0).equals("1"))
            {
                this.passwordProtected=true;
                this.roomSecret=form.getField("muc#roomconfig_roomsecret").getValues().get(0);
            }
            else
            {
                this.passwordProtected=false;
                this.roomSecret=null;
            }
            // Reached only when every read above succeeded.
            loaded=true;

        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Loads the server configuration on a worker thread, as the form call waits for the server,
     * and pushes it into the widgets on the UI thread. Must run after bindViews and initOptions,
     * because it uses the views they bind and the options list they build. Submit stays disabled
     * unless the whole form was read, so default values never overwrite the room's settings.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void applyConfiguration()
    {
        // Disabled before the load starts, so stale or default field values can't be submitted
        // while the read is in progress.
        this.submitButton.setEnabled(false);
        new Thread(() -> {
            loadConfiguration();
            // post runs this block on the UI thread, where widgets may be touched, after
            // loadConfiguration has returned.
            rootView.post(() -> {
                try {
                    chat=MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName+"@conference.messenger.example"));
                    RoleSpinnerAdapter adapter = new RoleSpinnerAdapter(getActivity(), R.layout.configuration_spinner_pvt_items, R.id.text_anyone_spinner, this.options);
                    this.pvtSpinner.setAdapter(adapter);
                    // Selecting by pmIndex relies on options being in the same order; the
                    // selection is reported through onItemSelected, which sets allowPmValue.
                    this.pvtSpinner.setSelection(this.pmIndex);

                    this.reservedNickSwitch.setChecked(this.reservedNick);
                    this.changeNickSwitch.setChecked(this.canChangeNick);
                    this.moderatedSwitch.setChecked(this.moderated);
                    this.membersOnlySwitch.setChecked(this.membersOnly);

                    if(this.passwordProtected)
                    {
                        this.passwordSwitch.setChecked(true);
                        this.passwordText.setVisibility(View.VISIBLE);
                        this.passwordText.setText(this.roomSecret);
                    }
                    else
                    {
                        this.passwordSwitch.setChecked(false);
                        // INVISIBLE hides the box but keeps its space in the layout.
                        this.passwordText.setVisibility(View.INVISIBLE);
                        this.passwordText.setText("");
                        this.roomSecret=null;
                    }
                    // Submit becomes usable only after a complete read. Otherwise a toast reports
                    // the failure, and the widgets show whatever values the fields held before.
                    this.submitButton.setEnabled(loaded);
                    if(!loaded)
                    {
                        Toast.makeText(rootView.getContext(), "Can't get configuration", Toast.LENGTH_SHORT).show();
                    }

                }catch (Exception e)
                {
                    System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                }
            });
        }).start();
    }

    /**
     * Shows the password box while the switch is on. Turning it off also empties the box, so a
     * later submit sends no password.
     */
    private void setupPasswordToggle()
    {
        try {
            this.passwordSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if(passwordSwitch.isChecked())
                        {
                            passwordText.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            passwordText.setVisibility(View.INVISIBLE);
                            passwordText.setText("");
                        }
                    }catch (Exception e)
                    {
                        System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });
        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Looks widgets up in rootView, so it must run after the layout is inflated; it then wires the
     * spinner listener, the password toggle and the submit handler.
     */
    private void bindViews()
    {
        try {
            this.pvtSpinner=rootView.findViewById(R.id.configuration_pvt_spinner);
            this.reservedNickSwitch=rootView.findViewById(R.id.configuration_register_switch);
            this.changeNickSwitch=rootView.findViewById(R.id.configuration_changing_switch);
            this.moderatedSwitch=rootView.findViewById(R.id.configuration_moderator);
            this.membersOnlySwitch=rootView.findViewById(R.id.configuration_member_switch);
            this.passwordSwitch=rootView.findViewById(R.id.configuration_private_switch);
            this.passwordText=rootView.findViewById(R.id.configuration_pass_text);
            this.submitButton=rootView.findViewById(R.id.configuration_submit_button);

            this.pvtSpinner.setOnItemSelectedListener(this);

            setupPasswordToggle();
            setupSubmit();

        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    /**
     * Installs the submit handler, which reads the widgets and uses chat. The button is enabled
     * only after a load has succeeded, so chat is set by the time it can be pressed.
     */
    private void setupSubmit()
    {
        try {
            this.submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The dialog is dismissed once the server has taken the form. On a
                        // failure it stays open and a toast says so.
                        Thread updateThread=new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Fetches the current form again, waiting for the server, and
                                    // turns it into an answer form that the code below fills in.
                                    Form submissionForm=chat.getConfigurationForm().createAnswerForm();

                                    FormField field=submissionForm.getField("muc#roomconfig_allowpm");
                                    if(field==null)
                                    {
                                        field=new FormField("muc#roomconfig_allowpm");
                                    }
                                    // Maps spinner text to form values. "moderator" becomes
                                    // "moderators" and "participant" becomes "participants" by
                                    // adding "s", while "anyone" and "none" pass through
                                    // unchanged.
                                    if(allowPmValue.equals("anyone")|allowPmValue.equals("none"))
                                    {
                                        field.addValue(allowPmValue);
                                    }
                                    else
                                    {
                                        field.addValue(allowPmValue+"s");
                                    }

                                    // Each switch maps to a boolean answer for its field, which is
                                    // sent whether the switch is on or off.
                                    if(reservedNickSwitch.isChecked())
                                    {
                                        submissionForm.setAnswer("x-muc#roomconfig_reservednick",true);
                                    }
                                    else
                                    {
                                        submissionForm.setAnswer("x-muc#roomconfig_reservednick",false);
                                    }

                                    if(changeNickSwitch.isChecked())
                                    {
                                        submissionForm.setAnswer("x-muc#roomconfig_canchangenick",true);
                                    }
                                    else
                                    {
                                        submissionForm.setAnswer("x-muc#roomconfig_canchangenick",false);
                                    }

                                    if(moderatedSwitch.isChecked())
                                    {
                                        submissionForm.setAnswer("muc#roomconfig_moderatedroom",true);
                                    }
                                    else
                                    {
                                        submissionForm.setAnswer("muc#roomconfig_moderatedroom",false);
                                    }

                                    if(membersOnlySwitch.isChecked())
                                    {
                                        submissionForm.setAnswer("muc#roomconfig_membersonly",true);
                                    }
                                    else
                                    {
                                        submissionForm.setAnswer("muc#roomconfig_membersonly",false);
                                    }

                                    if(passwordSwitch.isChecked())
                                    {
                                        // An empty box or a single space counts as no password,
                                        // and the room is then sent as unprotected with an empty
                                        // secret. Otherwise the trimmed text is sent, so "  abc "
                                        // becomes "abc".
                                        if(!passwordText.getText().toString().isEmpty() && !passwordText.getText().toString().equals(" "))
                                        {
                                            submissionForm.setAnswer("muc#roomconfig_passwordprotectedroom",true);
                                            submissionForm.setAnswer("muc#roomconfig_roomsecret",passwordText.getText().toString().trim());
                                        }
                                        else
                                        {
                                            submissionForm.setAnswer("muc#roomconfig_passwordprotectedroom",false);
                                            submissionForm.setAnswer("muc#roomconfig_roomsecret","");
                                        }

                                    }
                                    else
                                    {
                                        submissionForm.setAnswer("muc#roomconfig_passwordprotectedroom",false);
                                        submissionForm.setAnswer("muc#roomconfig_roomsecret","");
                                    }

                                    // Waits for the server to accept the form; an error reply or a
                                    // timeout throws into the catch below, so the dismiss is
                                    // skipped.
                                    chat.sendConfigurationForm(submissionForm);
                                    // Posted to the UI thread because this code runs on the worker
                                    // thread.
                                    rootView.post(() -> appData.getRoomDialogFragment().dismiss());
                                }catch (Exception e)
                                {
                                    System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                                    // The failure toast is posted to the UI thread for the same
                                    // reason.
                                    rootView.post(() -> Toast.makeText(rootView.getContext(), "Can't save configuration", Toast.LENGTH_SHORT).show());
                                }
                            }
                        });

                        updateThread.start();

                    }catch (Exception e)
                    {
                        System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });

        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the try, so a view is returned even if the setup below throws.
        this.rootView=inflater.inflate(R.layout.configuration_fragment,container,false);
        try {
            // The application context is cast to ObjData, which supplies the shared XMPP
            // connection.
            appData=(ObjData)getActivity().getApplicationContext();
            connection=appData.getXmppConnection();
            // The room name arrives in the fragment arguments under "roomname".
            this.roomName=getArguments().getString("roomname");

            bindViews();
            initOptions();
            applyConfiguration();

        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // position indexes options, so position 1 gives "moderator"; submit later turns this
            // into the form value.
            this.allowPmValue=this.options.get(position).getText().toLowerCase();
        }catch (Exception e)
        {
            System.err.println(RoomConfigFragment.class.getName()+"@" + new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
