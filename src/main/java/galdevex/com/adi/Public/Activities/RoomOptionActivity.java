/*
 * Shows one room occupant's header, a list of personal options and, when the current user is room
 * owner or admin, a list of moderation actions. onCreate reads the target user, both affiliations
 * and the role from intent extras, binds views, starts a background vCard load, fills both lists
 * and attaches click listeners. Both listeners dispatch on the lowercased label of the tapped row,
 * so labels set in loadOptions and buildActions must match their switch cases. Network calls run
 * on plain threads and report back through runOnUiThread; buddy and ignore changes finish through
 * DelayedAction and FinishAction, which edit options and refresh optionsAdapter.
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
import galdevex.com.chat.R;
import galdevex.com.adi.Private.ProfileActivity;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.models.StatusInfo;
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
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class RoomOptionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Copied from intent extras in onCreate. nickName and statusText are later set by the vCard
     * thread. buildActions calls equals on userAffiliation and userRole, so both must be non-null
     * when myAffiliation is owner or admin.
     */
    String userName, nickName, statusText, roomName, userAffiliation,
            myAffiliation, userRole;
    AbstractXMPPConnection connection;
    EmojiconTextView statusView;
    VCardManager vCardManager;
    VCard vCard;
    Drawable avatar;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsingToolbar;
    UserOptionsAdapter optionsAdapter;
    ListView optionsList, actionsList;
    /**
     * Backing list of optionsAdapter. FinishAction removes or relabels entries by the tapped
     * position, so row positions must equal indices in this list.
     */
    List<TextHolder> options;
    TextView actionText;
    ObjData appData;
    MultiUserChat chatRoom;
    UserActionsAdapter actionsAdapter;
    /**
     * Built only by buildActions. It stays null when no branch fills it, for example when an admin
     * views an owner.
     */
    List<ActionItem> actions;
    /**
     * Replaced in onCreate by the application's buddy list. loadOptions compares each entry's name
     * with userName.
     */
    List<StatusInfo> buddies = new ArrayList<>();
    /**
     * Only loadOptions sets this, and only to true; it decides whether the "Add to buddies" row
     * appears.
     */
    boolean isBuddy = false;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_option);
        try {
            // The cast requires the application object to be ObjData, which supplies the XMPP
            // connection, buddy list and blocked IDs. A failure here lands in the catch below and
            // skips all setup.
            appData = ((ObjData) getApplicationContext());
            connection = appData.getXmppConnection();
            buddies = appData.getBuddies();
            // getExtras() must be non-null. A missing extra gives a null string here, not an
            // exception.
            userName = getIntent().getExtras().getString("user");
            userAffiliation = getIntent().getExtras().getString("user_aff");
            myAffiliation = getIntent().getExtras().getString("my_aff");
            userRole = getIntent().getExtras().getString("user_role");
            roomName = getIntent().getExtras().getString("roomName");
            // Order matters. initViews binds the toolbar and list views that loadVCard's UI
            // callback and loadOptions use, and loadOptions creates the adapters the two listeners
            // read from on each tap.
            initViews();
            loadVCard();
            loadOptions();
            setActionClickListener();
            setOptionClickListener();
        } catch (Exception e) {
            // Logs the class name, the line of this statement (from a new Throwable's top frame)
            // and the exception. Any failure above skips the setup steps after it.
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Routes a tap on the actions list to a moderation method by its lowercased label; for example
     * "Grant Admin" from buildActions becomes "grant admin". A label with no case does nothing.
     */
    private void setActionClickListener() {
        try {
            actionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        switch (actionsAdapter.getItem(position).getValue().toLowerCase()) {
                            case "grant admin":
                                grantAdmin();
                                break;
                            case "grant moderator":
                                grantModerator();
                                break;
                            case "grant membership":
                                grantMembership();
                                break;
                            case "make participant":
                                makeParticipant();
                                break;
                            case "make visitor":
                                makeVisitor();
                                break;
                            case "outcast":
                                banUser();
                                break;
                            case "kick":
                                kickUser();
                                break;
                        }
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });

        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    // Moderation actions offered depend on my affiliation and the target user's affiliation and role
    private void buildActions() {
        // Owner branch, for example: userAffiliation "member" and userRole "participant" give
        // Grant Admin, Grant Moderator, Make Visitor, Outcast, Kick, in that order, since the
        // membership and participant rows are skipped.
        if (myAffiliation.equals("owner")) {
            // A new list on each call, so repeated builds don't stack up rows.
            actions = new ArrayList<>();
            if (!(userAffiliation.equals("admin"))) {
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Grant Admin");
                actions.add(actionItem);
            }
            if (!(userRole.equals("moderator"))) {
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Grant Moderator");
                actions.add(actionItem);
            }
            if (!(userAffiliation.equals("member"))) {
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Grant Membership");
                actions.add(actionItem);
            }
            if (!(userRole.equals("participant"))) {
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Make Participant");
                actions.add(actionItem);
            }
            if (!(userRole.equals("visitor"))) {
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Make Visitor");
                actions.add(actionItem);
            }
            // Outcast and Kick are added unconditionally in the owner branch, whatever the
            // target's affiliation.
            ActionItem actionItem = new ActionItem();
            actionItem.setValue("Outcast");
            actions.add(actionItem);
            actionItem = new ActionItem();
            actionItem.setValue("Kick");
            actions.add(actionItem);
        } else if (myAffiliation.equals("admin")) {
            // Admins never get Grant Admin. When the target is an owner, actions is left as it
            // was, which is null on the first call.
            if (!(userAffiliation.equals("owner"))) {
                actions = new ArrayList<>();
                if (!(userRole.equals("moderator"))) {
                    ActionItem actionItem = new ActionItem();
                    actionItem.setValue("Grant Moderator");
                    actions.add(actionItem);
                }
                // Example: an admin viewing a target with affiliation "none" and role "visitor"
                // gets Grant Moderator, Grant Membership, Make Participant, Outcast, Kick.
                if (!(userAffiliation.equals("member"))) {
                    ActionItem actionItem = new ActionItem();
                    actionItem.setValue("Grant Membership");
                    actions.add(actionItem);
                }
                if (!(userRole.equals("participant"))) {
                    ActionItem actionItem = new ActionItem();
                    actionItem.setValue("Make Participant");
                    actions.add(actionItem);
                }
                if (!(userRole.equals("visitor"))) {
                    ActionItem actionItem = new ActionItem();
                    actionItem.setValue("Make Visitor");
                    actions.add(actionItem);
                }
                ActionItem actionItem = new ActionItem();
                actionItem.setValue("Outcast");
                actions.add(actionItem);
                actionItem = new ActionItem();
                actionItem.setValue("Kick");
                actions.add(actionItem);
            }
        }
    }

    /**
     * Fetches the target's vCard on a worker thread because loadVCard blocks on the network.
     * Results go into the avatar, nickName and statusText fields and are applied to views on the
     * UI thread.
     */
    private void loadVCard() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        vCardManager = VCardManager.getInstanceFor(connection);
                        // The bare JID is userName plus the fixed server domain used throughout
                        // this class. An exception, including one from a null vCard on the next
                        // line, ends the thread in the catch and leaves the title set in
                        // initViews.
                        vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(userName + "@messenger.example"));
                        System.out.println(vCard.toXML().toString());
                        if (vCard.getAvatar() != null) {
                            byte[] avaData = vCard.getAvatar();
                            Bitmap bMap = BitmapFactory.decodeByteArray(avaData, 0, avaData.length);
                            // Wrapped as a rounded drawable so it can serve as the collapsing
                            // toolbar's background.
                            avatar = RoundedBitmapDrawableFactory.create(getResources(), bMap);
                        }
                        // Without a user_nick field the title falls back to userName.
                        if (vCard.getField("user_nick") != null) {
                            nickName = vCard.getField("user_nick");
                        } else {
                            nickName = userName;
                        }
                        // Without a user_status field statusText stays null, and the UI step
                        // leaves the status view as it is.
                        if (vCard.getField("user_status") != null) {
                            statusText = vCard.getField("user_status");
                        }
                        // Each field is null-checked because the avatar and status may never have
                        // been set above.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (avatar != null) {
                                    collapsingToolbar.setBackground(avatar);
                                }
                                if (nickName != null) {
                                    collapsingToolbar.setTitle(nickName);
                                }
                                if (statusText != null) {
                                    statusView.setText(statusText);
                                }
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Handles taps on the personal options list by lowercased label, so "Add to buddies" matches
     * "add to buddies". Each state-changing case shows a progress dialog, makes the change at
     * once, then lets runDelayedAction dismiss it and update the tapped row a second later.
     */
    private void setOptionClickListener() {
        try {
            optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        MessageDialog progressDialog;
                        switch (optionsAdapter.getItem(position).getValue().toLowerCase()) {
                            case "view profile":
                                Intent intent = new Intent(RoomOptionActivity.this, ProfileActivity.class);
                                intent.putExtra("userID", userName);
                                startActivity(intent);
                                break;
                            case "add to buddies":
                                progressDialog = new MessageDialog(view.getContext(), "Sending request...");
                                progressDialog.show();
                                // A subscribe presence to the user's bare JID is the buddy
                                // request. No reply is awaited, so "Request sent" only means the
                                // stanza went out.
                                Stanza presence = new Presence(Presence.Type.subscribe);
                                presence.setTo(userName + "@messenger.example");
                                presence.setFrom(connection.getUser());
                                connection.sendStanza(presence);
                                // removeItem true removes the "Add to buddies" row, so the request
                                // cannot be sent again from this screen.
                                runDelayedAction(getApplicationContext(), progressDialog, "Request sent", true, position, "Add to Buddies");
                                break;
                            case "ignore":
                                progressDialog = new MessageDialog(view.getContext(), "Ignoring...");
                                progressDialog.show();
                                // Updates the application-wide blocked list that loadOptions reads
                                // when it chooses between Show and Ignore.
                                appData.addBlocked(userName);
                                // removeItem false relabels the same row to "Show", which is the
                                // label loadOptions picks for a user already in the blocked list.
                                runDelayedAction(getApplicationContext(), progressDialog, userName + " is ignored now", false, position, "Show");
                                break;
                            case "show":
                                progressDialog = new MessageDialog(view.getContext(), "Showing...");
                                progressDialog.show();
                                appData.removeBlocked(userName);
                                // Mirror of the ignore case: the row turns back into "Ignore".
                                runDelayedAction(getApplicationContext(), progressDialog, userName + " is visible now", false, position, "Ignore");
                                break;
                            case "private chat":
                                Intent pvtChatIntent = new Intent(RoomOptionActivity.this, RoomPvtChatActivity.class);
                                pvtChatIntent.putExtra("pvtUserID", userName);
                                pvtChatIntent.putExtra("roomName", roomName);
                                startActivity(pvtChatIntent);
                                appData.setCurrentUser(roomName + "@conference.messenger.example/" + userName);
                                break;
                        }
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Affiliation changes (admin, membership, ban) address the user by bare JID. Role changes
     * (moderator, voice, kick) address them by room nickname, found by occupantNick.
     */
    private void grantAdmin() {
        // Runs on a worker thread because the room-admin request blocks until the server answers.
        // Both outcomes are shown by toasts posted back with runOnUiThread.
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The room object is looked up from roomName each time and stored in the
                        // shared chatRoom field, which every moderation method overwrites.
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.grantAdmin(JidCreate.bareFrom(userName + "@messenger.example"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is admin now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        // Any failure, including the server refusing the change, ends in the same
                        // generic toast; the exception itself is only logged.
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't grant admin", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Rebuilds options in this order: View profile, Private chat, Add to buddies (only for
     * non-buddies), then Show or Ignore. For a non-buddy, non-ignored user that gives [View
     * profile, Private chat, Add to buddies, Ignore]. Removing index 2 after a request moves
     * Ignore to index 2.
     */
    private void loadOptions() {
        try {
            options = new ArrayList<>();
            TextHolder profileOption = new TextHolder();
            profileOption.setValue("View profile");
            options.add(profileOption);
            TextHolder chatOption = new TextHolder();
            chatOption.setValue("Private chat");
            options.add(chatOption);
            // Stops at the first buddy whose name equals userName exactly.
            for (StatusInfo bud : buddies) {
                System.out.println("user: " + userName + "\nid: " + bud.getName());
                if (bud.getName().equals(userName)) {
                    isBuddy = true;
                    break;
                }
            }
            if (!(isBuddy)) {
                TextHolder addBudOption = new TextHolder();
                addBudOption.setValue("Add to buddies");
                options.add(addBudOption);
            }
            TextHolder ignoreOption = new TextHolder();
            // contains is checked against the exact userName string. getBlockedIds must be
            // non-null.
            if (appData.getBlockedIds().contains(userName)) {
                ignoreOption.setValue("Show");
            } else {
                ignoreOption.setValue("Ignore");
            }
            options.add(ignoreOption);
            // Adapters are created once and reused if this method runs again.
            if (optionsAdapter == null) {
                optionsAdapter = new UserOptionsAdapter(this);
            }
            optionsList.setAdapter(optionsAdapter);
            optionsAdapter.updateItems(options);
            if (myAffiliation != null) {
                // The non-short-circuit | evaluates both equals calls; the result is the same as
                // with ||.
                if (myAffiliation.equals("owner") | myAffiliation.equals("admin")) {
                    actionText = findViewById(R.id.room_action_text);
                    actionText.setVisibility(View.VISIBLE);
                    buildActions();
                    if (actionsAdapter == null) {
                        actionsAdapter = new UserActionsAdapter(this);
                    }
                    actionsList.setAdapter(actionsAdapter);
                    // actions may be null here when buildActions added nothing, as for an admin
                    // viewing an owner.
                    actionsAdapter.setActions(actions);
                } else {
                    // Other affiliations get a zero-height actions list. This runs inside
                    // onCreate, before the first layout, so the new height is used on that layout.
                    // When myAffiliation is null neither branch runs and the list keeps its layout
                    // height.
                    actionsList.getLayoutParams().height = 0;
                }
            }
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Kick is a role change addressed by room nickname. occupantNick maps userName to the nick the
     * user joined with, and userName is also sent as the reason text.
     */
    private void kickUser() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.kickParticipant(occupantNick(chatRoom, userName), userName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is kicked", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't kick", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Sets the target's affiliation to member by bare JID on a worker thread, then reports success
     * or failure by toast.
     */
    private void grantMembership() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.grantMembership(JidCreate.bareFrom(userName + "@messenger.example"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is member now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't grant membership", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Grants the moderator role by nickname. When occupantNick finds no matching occupant, the
     * request targets a nick equal to userName.
     */
    private void grantModerator() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.grantModerator(occupantNick(chatRoom, userName));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is moderator now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't grant moderator", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Outcast sets the ban affiliation by bare JID, with userName passed as the reason text.
     */
    private void banUser() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.banUser(JidCreate.bareFrom(userName + "@messenger.example"), userName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is banned", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't ban", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * setSupportActionBar must run before getSupportActionBar, which returns null until a bar is
     * set. The title starts as userName until the vCard thread may replace it.
     */
    private void initViews() {
        try {
            statusView = findViewById(R.id.profile_status);
            collapsingToolbar = findViewById(R.id.option_toolbar_layout);
            toolbar = findViewById(R.id.option_toolbar);
            optionsList = findViewById(R.id.users_options_list);
            actionsList = findViewById(R.id.users_actions_list);
            // Tapping the header calls onClick, which opens the avatar dialog.
            collapsingToolbar.setOnClickListener(this);
            toolbar.collapseActionView();
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            collapsingToolbar.setContentScrimColor(getResources().getColor(R.color.colorAccent));
            collapsingToolbar.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
            collapsingToolbar.setExpandedTitleTextAppearance(R.style.expandedappbar);
            collapsingToolbar.setTitle(userName);
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Two requests in order: revoke membership by bare JID, then grant voice by nickname. If the
     * first fails the second is skipped. If only the second fails, membership stays revoked and
     * the failure toast still shows.
     */
    private void makeParticipant() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.revokeMembership(JidCreate.bareFrom(userName + "@messenger.example"));
                        chatRoom.grantVoice(occupantNick(chatRoom, userName));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is participant now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't make participant", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * Revoking voice by nickname lowers the occupant's role to visitor; their affiliation is not
     * touched.
     */
    private void makeVisitor() {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        chatRoom = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
                        chatRoom.revokeVoice(occupantNick(chatRoom, userName));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), userName + " is visitor now", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Can't make visitor", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            thread.start();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * The room nickname of the occupant whose real JID has localPart as local part (a room's
     * creator joins under the room name); localPart itself when no such occupant is seen.
     */
    static Resourcepart occupantNick(MultiUserChat room, String localPart) throws Exception {
        // Checks every current occupant. A null real JID means the room doesn't reveal it to us,
        // so that occupant is skipped. Example: occupant room/alice with real JID bob@host/phone
        // returns "alice" for localPart "bob".
        for (EntityFullJid occupant : room.getOccupants()) {
            Jid realJid = room.getOccupant(occupant).getJid();
            // String.valueOf stops a missing local part from throwing; it then compares as "null".
            if (realJid != null && localPart.equals(String.valueOf(realJid.getLocalpartOrNull()))) {
                return occupant.getResourcepart();
            }
        }
        // Resourcepart.from throws for a string that is not a valid resourcepart. The exception
        // reaches the calling thread's catch, which shows the failure toast.
        return Resourcepart.from(localPart);
    }

    /**
     * Opens AvatarDialog for userName, built with the header's context and this activity.
     */
    private void showUserDialog() {
        try {
            AvatarDialog avatarDialog = new AvatarDialog(collapsingToolbar.getContext(), RoomOptionActivity.this, userName);
            avatarDialog.show();
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initViews arrives as android.R.id.home and acts as Back; super
        // still runs for every item.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    // After a short delay, dismisses the dialog, updates the tapped option and shows the message
    private void runDelayedAction(Context context, MessageDialog progressDialog, String message, boolean removeItem, int pos, String optName) {
        // Each call starts its own thread. The tapped position and new label are captured now and
        // applied a second later by FinishAction.
        new Thread(new DelayedAction(this, progressDialog, removeItem, pos, optName, context, message)).start();
    }

    @Override
    public void onClick(View v) {
        // In this class only collapsingToolbar registers this activity as its click listener, so
        // every click here comes from the header.
        showUserDialog();
    }
}
