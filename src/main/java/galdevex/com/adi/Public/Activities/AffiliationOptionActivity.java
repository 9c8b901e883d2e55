/*
 * Shows one room occupant's profile and offers actions on them: a plain options list (view
 * profile, send a buddy request) and, when the viewer's affiliation is owner, a list of room
 * affiliation changes. onCreate reads the target user, both affiliations and the room name from
 * the intent. It then binds views, starts a background vCard load that later fills the collapsing
 * toolbar, builds both lists and attaches their click listeners. Each affiliation action runs its
 * blocking room call on a new thread and reports the result by toast on the UI thread. A buddy
 * request is followed by DelayedUpdate and DismissUpdate, which after a pause remove the request
 * row from the shared options list.
 */
package galdevex.com.adi.Public.Activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.ProfileActivity;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.chat.R;
import galdevex.com.adi.ui.adapter.UserActionsAdapter;
import galdevex.com.adi.ui.adapter.UserOptionsAdapter;
import galdevex.com.adi.dialogs.MessageDialog;
import galdevex.com.adi.affiliation.model.ActionItem;
import galdevex.com.adi.affiliation.model.TextHolder;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Registered in initViews as the click listener for the collapsing toolbar, so taps on the header
 * reach onClick.
 */
public class AffiliationOptionActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * userId is the local part of the target's address; every JID in this class is built by
     * appending a domain suffix to it or to roomName. Affiliations are compared as exact lowercase
     * strings such as owner, admin, member and outcast.
     */
    String userId;String userAffiliation;
    /**
     * myAffiliation is the viewer's own affiliation and decides whether actions are offered.
     * avatar, nickname and status are written by the loadProfile thread and then read inside its
     * runOnUiThread block.
     */
    String myAffiliation; Drawable avatar; String nickname, status; VCardManager vCardManager; VCard vCard;
    EmojiconTextView statusView; Toolbar toolbar; CollapsingToolbarLayout collapsingToolbar;
    /**
     * options is the list behind optionAdapter; DismissUpdate later edits it by position, so the
     * order of items matters. actions is rebuilt by buildActions each time it runs.
     */
    ListView optionsList, actionsList; List<TextHolder> options; List<ActionItem> actions; UserOptionsAdapter optionAdapter; UserActionsAdapter actionAdapter;
    /**
     * multiUserChat is reassigned by each action thread before use. buddies starts empty and is
     * replaced in onCreate by the application's list; isBuddy is set only by populateOptions.
     */
    AbstractXMPPConnection connection; MultiUserChat multiUserChat; String roomName; List<StatusInfo> buddies = new ArrayList<>(); boolean isBuddy = false;
    /**
     * Application object cast from the app context; it supplies the shared XMPP connection and the
     * buddy list.
     */
    ObjData appData;

    /**
     * Dispatches taps on the actions list by the lowercased label of the tapped item, so each case
     * string must equal a buildActions label in lower case; for example Grant Membership becomes
     * grant membership. Labels that match no case fall to default and do nothing.
     */
    private void setupActionsListener() {
        try {

            actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        switch (actionAdapter.getItem(position).getValue().toLowerCase()) {
                            case "grant admin":
                                // A one-element array lets the worker thread record a failure
                                // while the variable stays final for the inner classes; it is set
                                // before runOnUiThread is called, so the toast Runnable sees the
                                // result.
                                final boolean[] adminFailed = {false};
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // grantAdmin waits for the server's reply, which is
                                            // why the room lookup and the grant run on their own
                                            // thread.
                                            multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                                            multiUserChat.grantAdmin(JidCreate.bareFrom(userId + "@messenger.example"));
                                        } catch (Exception ex) {
                                            adminFailed[0] = true;
                                            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                        }
                                        // Posted whether or not the call failed, so each tap
                                        // produces exactly one toast.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (adminFailed[0]) {
                                                    Toast.makeText(getApplicationContext(), "Can't grant admin", Toast.LENGTH_SHORT).show();
                                                } else
                                                    Toast.makeText(getApplicationContext(), userId + " is admin now", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                                break;
                            case "grant membership":
                                final boolean[] membershipFailed = {false};
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Same pattern as grant admin, with grantMembership as
                                            // the blocking call.
                                            multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                                            multiUserChat.grantMembership(JidCreate.bareFrom(userId + "@messenger.example"));
                                        } catch (Exception ex) {
                                            membershipFailed[0] = true;
                                            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (membershipFailed[0]) {
                                                    Toast.makeText(getApplicationContext(), "Can't grant membership", Toast.LENGTH_SHORT).show();
                                                } else
                                                    Toast.makeText(getApplicationContext(), userId + " is member now", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                                break;
                            case "make participant":
                                final boolean[] participantFailed = {false};
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                                            // Two steps in order: membership is revoked first,
                                            // then voice is granted. If revokeMembership throws,
                                            // grantVoice is skipped and the failure toast shows.
                                            multiUserChat.revokeMembership(JidCreate.bareFrom(userId + "@messenger.example"));
                                            // Voice is granted by room nickname (occupantNick).
                                            multiUserChat.grantVoice(RoomOptionActivity.occupantNick(multiUserChat, userId));
                                        } catch (Exception ex) {
                                            participantFailed[0] = true;
                                            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (participantFailed[0]) {
                                                    Toast.makeText(getApplicationContext(), "Can't make participant", Toast.LENGTH_SHORT).show();
                                                } else
                                                    Toast.makeText(getApplicationContext(), userId + " is participant now", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                                break;
                            case "outcast":
                                final boolean[] banFailed = {false};
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            multiUserChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                                            // banUser takes the bare JID and a reason string;
                                            // userId itself is passed as that reason.
                                            multiUserChat.banUser(JidCreate.bareFrom(userId + "@messenger.example"), userId);
                                        } catch (Exception ex) {
                                            banFailed[0] = true;
                                            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (banFailed[0]) {
                                                    Toast.makeText(getApplicationContext(), "Can't ban", Toast.LENGTH_SHORT).show();
                                                } else
                                                    Toast.makeText(getApplicationContext(), userId + " is banned", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        // Catches a null adapter or item, for example a tap before actionAdapter
                        // exists; the tap is then only logged.
                        System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });

        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Builds the owner's action list from the target's current affiliation, leaving out a grant
     * that would change nothing. Example: userAffiliation member gives Grant Admin, Make
     * Participant, Outcast; outcast gives Grant Admin, Grant Membership, Make Participant. Make
     * Participant is offered to owners in every case. Both affiliations must be non-null, or
     * equals throws. If myAffiliation is neither owner nor admin, actions keeps its previous
     * value.
     */
    private void buildActions() {
        if (myAffiliation.equals("owner")) {
            actions = new ArrayList<>();
            if (!userAffiliation.equals("admin")) {
                ActionItem o = new ActionItem();
                o.setValue("Grant Admin");
                actions.add(o);
            }
            if (!userAffiliation.equals("member")) {
                ActionItem m = new ActionItem();
                m.setValue("Grant Membership");
                actions.add(m);
            }
            ActionItem p = new ActionItem();
            p.setValue("Make Participant");
            actions.add(p);
            if (!userAffiliation.equals("outcast")) {
                ActionItem r = new ActionItem();
                r.setValue("Outcast");
                actions.add(r);
            }

        } else if (myAffiliation.equals("admin")) {
            actions = new ArrayList<>();
            if (!userAffiliation.equals("owner") && !userAffiliation.equals("admin")) {
                if (!userAffiliation.equals("member")) {
                    ActionItem m = new ActionItem();
                    m.setValue("Grant Membership");
                    actions.add(m);
                }
                ActionItem p = new ActionItem();
                p.setValue("Make Participant");
                actions.add(p);
                if (!userAffiliation.equals("outcast")) {
                    ActionItem r = new ActionItem();
                    r.setValue("Outcast");
                    actions.add(r);
                }
            }

        }

    }

    /**
     * Fetches the target's vCard on a new thread and, on the UI thread, sets the toolbar
     * background, title and status text from it. Until then the toolbar shows the userId title set
     * in initViews; a failure is only logged, which leaves those defaults in place.
     */
    private void loadProfile() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Gives this new worker thread a Looper; Looper.prepare throws if called
                        // twice on one thread, which cannot happen on a fresh thread.
                        Looper.prepare();
                        vCardManager = VCardManager.getInstanceFor(connection);
                        vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));
                        System.out.println(vCard.toXML().toString());
                        if (vCard.getAvatar() != null) {
                            byte[] imageBytes = vCard.getAvatar();
                            // The avatar bytes are decoded to a Bitmap and wrapped as a rounded
                            // drawable so they can be set as a view background.
                            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            avatar = RoundedBitmapDrawableFactory.create(getResources(), decodedImage);
                        }
                        if (vCard.getField("user_nick") != null) {
                            // Falls back to userId when the vCard has no user_nick field, so the
                            // title update below always has a value.
                            nickname = vCard.getField("user_nick");
                        } else nickname = userId;
                        // status has no fallback; when the field is absent, statusView keeps
                        // whatever text it already had.
                        if (vCard.getField("user_status") != null) {
                            status = vCard.getField("user_status");
                        }

                         runOnUiThread((new Runnable() {
                             @Override
                            public void run() {
                                // The null checks keep the earlier toolbar and status values for
                                // any field the vCard lacked; avatar stays null when there is no
                                // photo.
                                if (avatar != null)
                                    collapsingToolbar.setBackground(avatar);
                                if (nickname != null)
                                    collapsingToolbar.setTitle(nickname);
                                if (status != null)
                                    statusView.setText(status);
                            }
                        }));

                    } catch (Exception ex) {
                        System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }

                }
            }).start();
        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Handles taps on the options list by lowercased label. View profile opens ProfileActivity;
     * add to buddies sends a subscription request and schedules removal of the tapped row.
     */
    private void setupOptionsListener() {
        try {

            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {

                        switch (optionAdapter.getItem(position).getValue().toLowerCase()) {
                            case "view profile":
                                Intent profile = new Intent(AffiliationOptionActivity.this, ProfileActivity.class);
                                // The target is passed under the key userID, which differs from
                                // the user key this activity reads.
                                profile.putExtra("userID", userId);
                                startActivity(profile);
                                break;

                            case "add to buddies":
                                // The dialog is shown here and dismissed by DismissUpdate about a
                                // second later.
                                MessageDialog dialog = new MessageDialog(view.getContext(),"Sending request...");
                                dialog.show();
                                // In XMPP a subscribe presence sent to a bare address is the
                                // request to see that user's presence; sendStanza returns without
                                // waiting for any answer.
                                Stanza presence = new Presence(Presence.Type.subscribe);
                                presence.setTo(userId + "@messenger.example");
                                presence.setFrom(connection.getUser());
                                connection.sendStanza(presence);

                                // removeItem true means the tapped row, for example position 1 for
                                // Add to buddies, is deleted from options; the newName argument is
                                // then not used.
                                runWithLoading(getApplicationContext(),dialog, "Request sent",true,position ,"Add to Buddies");

                                break;
                            default:
                                break;
                        }
                    } catch (Exception ex) {
                        System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });

        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Hands the dialog and the pending list change to a DelayedUpdate on a new thread, which
     * applies them on the UI thread after a pause. position must still index options at that time.
     */
    private void runWithLoading(Context context, MessageDialog dialog, String msg, boolean removeItem, int position, String newName) {
        try {

            new Thread(new DelayedUpdate(this,dialog, removeItem,position,newName, context,msg)).start();

        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Builds the options list and, for owners, the actions list. View profile always comes first;
     * Add to buddies follows only when no buddy's name equals userId, so it sits at position 1.
     * For example, buddies a and b with userId c give View profile, Add to buddies.
     */
    private void populateOptions() {
        try {
            options = new ArrayList<>();
            TextHolder profile = new TextHolder();
            profile.setValue("View profile");
            options.add(profile);
            for(StatusInfo contact: buddies){
                System.out.println("user: "+ userId+"\nid: "+contact.getName());
                // The scan stops at the first match; names are compared exactly, so case
                // differences count as different users.
                if(contact.getName().equals(userId)){isBuddy = true;
                break;}
            }
            if(!isBuddy) {
                TextHolder addToBuddies = new TextHolder();
                addToBuddies.setValue("Add to buddies");
                options.add(addToBuddies);
            }

            // The adapter is created once and reused if this runs again; updateItems pushes the
            // new list into it.
            if(optionAdapter == null)
                optionAdapter = new UserOptionsAdapter(this);
            optionsList.setAdapter(optionAdapter);
            optionAdapter.updateItems(options);

            // A null myAffiliation leaves the actions list untouched; a non-owner gets a
            // zero-height actions list so it takes no space.
            if (myAffiliation != null) {
                if (myAffiliation.equals("owner")) {
                    // The actions header is made visible only in this owner branch.
                    TextView actionsViewHeader = findViewById(R.id.room_action_text);
                    actionsViewHeader.setVisibility(View.VISIBLE);
                    buildActions();

                    if(actionAdapter == null)
                        actionAdapter = new UserActionsAdapter(this);
                    actionsList.setAdapter(actionAdapter);
                    actionAdapter.setActions(actions);
                } else {
                    actionsList.getLayoutParams().height = 0;
                }
            }


        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Binds views and sets the toolbar up as the action bar with an up arrow; the title starts as
     * userId until loadProfile supplies a nickname. It must run first in onCreate because every
     * later step uses these view fields.
     */
    private void initViews() {
        try {
            statusView = findViewById(R.id.profile_status);
            collapsingToolbar = findViewById(R.id.option_toolbar_layout);
            toolbar = findViewById(R.id.option_toolbar);
            optionsList = findViewById(R.id.users_options_list);
            actionsList = findViewById(R.id.users_actions_list);
            collapsingToolbar.setOnClickListener(this);

            toolbar.collapseActionView();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.colorAccent));
            collapsingToolbar.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            collapsingToolbar.setExpandedTitleTextAppearance(R.style.expandedappbar);

            collapsingToolbar.setTitle(userId);


        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

    }

    /**
     * The dialog gets the toolbar's context, this activity and userId; a failure while building or
     * showing it is only logged.
     */
    private void showUserDialog() {
        try {
            AvatarDialog avatarDialog = new AvatarDialog(collapsingToolbar.getContext(), this, userId);
            avatarDialog.show();
        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void onClick(View v) {
        showUserDialog();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_affiliation_option);
            // The cast requires the application class to be ObjData; otherwise it throws and setup
            // stops here.
            appData = (ObjData)getApplicationContext();
            connection = appData.getXmppConnection();
            userId = getIntent().getExtras().getString("user");
            userAffiliation = getIntent().getExtras().getString("user_aff");
            myAffiliation = getIntent().getExtras().getString("my_aff");
            roomName = getIntent().getExtras().getString("roomName");
            buddies = appData.getBuddies();
            initViews();
            loadProfile();
            populateOptions();
            setupOptionsListener();
            setupActionsListener();

        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onOptionsItemSelected(MenuItem item) {


        // The home case is the up arrow enabled in initViews; after onBackPressed the method still
        // returns through super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }
}
