package galdevex.com.adi.Public.Activities;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.ProfileImage;
import galdevex.com.adi.dialogs.InviteBuddiesDialog;
import galdevex.com.adi.dialogs.OccupantListFragment;
import galdevex.com.adi.dialogs.RoomConfigDialog;
import galdevex.com.adi.dialogs.RoomDialogFragment;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.dialogs.SubjectDialogFragment;
import galdevex.com.adi.ui.adapter.ChatMessageAdapter;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Group chat screen of one room. The caller joins (or creates) the room first and starts this
 * screen with the extras "roomname" (the room's local part) and "joined" (false right after a
 * fresh join, true when the saved Intent is started again). This screen never joins and never
 * leaves: it takes the joined MultiUserChat from the manager, shows the room's groupchat messages
 * through ChatMessageAdapter and sends with MultiUserChat.sendMessage.
 *
 * The room's adapter is kept in ObjData's chat-request slots under the room's bare address, so a
 * reopened screen shows the history again. Messages that arrive while no screen of the room is
 * visible wait in the MultiUserChat's message collector (room history from the join included) and
 * are drained into the adapter when the screen becomes visible; the visible screen's listener
 * drains each new one as it arrives, so every message is shown once.
 *
 * The same Intent may be started several times, so several screens of one room can exist. Only
 * the one shown last listens (activeScreens), and it owns the room's slot: ChatMessageAdapter
 * keeps the Activity it inflates rows and opens dialogs with, so a screen taking over the room
 * copies the rows into an adapter of its own.
 */
public class RoomChatActivity extends AppCompatActivity implements View.OnClickListener, MessageListener {

    // Read by AvatarLoader and AvatarUiUpdate
    ChatMessageAdapter messageAdapter;
    AbstractXMPPConnection connection;

    /**
     * Rows are built one after another on this queue (avatar, image download), so they are added
     * in the order the messages arrived.
     */
    private static final ExecutorService rowQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "room-chat-rows");
            thread.setDaemon(true);
            return thread;
        }
    });

    // Views
    Toolbar toolbar;
    ListView messageList;
    EmojiconEditText messageInput;
    ImageView emojiButton, sendButton;
    EmojiconTextView toolbarText, subjectText;
    View rootView;
    EmojIconActions emojiKeyboard;

    // Vars
    ObjData app;
    MultiUserChat chatRoom;
    String roomName, roomAddress;
    /**
     * True until the first onStart after a fresh join; the join replays the room's history, so
     * rows kept from an earlier join of the room are not copied.
     */
    boolean freshJoin;

    /**
     * The room's screen shown last (listening while visible), keyed by the room's bare address,
     * until it is destroyed. UI thread only.
     */
    private static final Map<String, RoomChatActivity> activeScreens = new HashMap<>();

    private final DefaultUserStatusListener userStatusListener = new DefaultUserStatusListener() {
        @Override
        public void kicked(Jid actor, String reason) {
            showRoomLost("You have been kicked from this room." + reasonText(reason));
        }

        @Override
        public void banned(Jid actor, String reason) {
            showRoomLost("You have been banned from this room." + reasonText(reason));
        }

        @Override
        public void roomDestroyed(MultiUserChat alternateMUC, String reason) {
            showRoomLost("This room has been destroyed." + reasonText(reason));
        }
    };

    private final DefaultParticipantStatusListener participantListener = new DefaultParticipantStatusListener() {
        @Override
        public void joined(EntityFullJid participant) {
            addActionLine(participant.getResourcepart() + " joined the room");
        }

        @Override
        public void left(EntityFullJid participant) {
            addActionLine(participant.getResourcepart() + " left the room");
        }

        @Override
        public void kicked(EntityFullJid participant, Jid actor, String reason) {
            addActionLine(participant.getResourcepart() + " has been kicked" + reasonText(reason));
        }

        @Override
        public void banned(EntityFullJid participant, Jid actor, String reason) {
            addActionLine(participant.getResourcepart() + " has been banned" + reasonText(reason));
        }

        @Override
        public void nicknameChanged(EntityFullJid participant, org.jxmpp.jid.parts.Resourcepart newNickname) {
            addActionLine(participant.getResourcepart() + " is now known as " + newNickname);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_chat);
        try {
            app = (ObjData) getApplicationContext();
            connection = app.getXmppConnection();
            roomName = getIntent().getExtras().getString("roomname");
            boolean joined = getIntent().getExtras().getBoolean("joined", false);
            roomAddress = roomName + "@conference.messenger.example";

            // A screen re-created by the system is a reopen, whatever its Intent says.
            freshJoin = !joined && savedInstanceState == null;

            initViews();

            // The manager returns the instance the caller joined with.
            chatRoom = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidCreate.entityBareFrom(roomAddress));
            showSubject(chatRoom.getSubject());

            // Needs rootView, messageInput and emojiButton, so it must follow initViews.
            emojiKeyboard = new EmojIconActions(this, rootView, messageInput, emojiButton, "#0ba8dd", "#e5e4e5", "#e9e8e9");
            emojiKeyboard.ShowEmojIcon();
            emojiKeyboard.setIconsIds(R.drawable.ic_key_board, R.drawable.ic_smile);
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Only the visible screen of a room listens; what arrived meanwhile is drained from the
     * room's collector.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            bindAdapter();
            if (chatRoom == null) {
                return;
            }
            RoomChatActivity previous = activeScreens.put(roomAddress, this);
            if (previous != null && previous != this) {
                previous.stopListening();
                // Rows the earlier screen is still building land in the room's adapter, now ours.
                previous.messageAdapter = messageAdapter;
            }
            chatRoom.addMessageListener(this);
            chatRoom.addUserStatusListener(userStatusListener);
            chatRoom.addParticipantStatusListener(participantListener);

            if (!chatRoom.isJoined()) {
                showRoomLost("You are not in this room any more.");
                return;
            }
            rowQueue.execute(new Runnable() {
                @Override
                public void run() {
                    drainMessages(null);
                }
            });
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopListening();
    }

    /**
     * The room stays joined; only this screen goes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (roomAddress != null && activeScreens.get(roomAddress) == this) {
            activeScreens.remove(roomAddress);
        }
    }

    private void stopListening() {
        try {
            if (chatRoom != null) {
                chatRoom.removeMessageListener(this);
                chatRoom.removeUserStatusListener(userStatusListener);
                chatRoom.removeParticipantStatusListener(participantListener);
            }
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Makes this screen's adapter the room's kept one. Unless the room was just joined, the rows of
     * the kept adapter (an earlier or another screen's) are carried over.
     */
    private void bindAdapter() {
        if (roomAddress == null) {
            return;
        }
        ChatMessageAdapter kept = app.getRoomChatAdapter(roomAddress);
        if (kept != null && messageList.getAdapter() == kept) {
            messageAdapter = kept;
            return;
        }
        ChatMessageAdapter adapter = new ChatMessageAdapter(this, roomAddress);
        if (kept != null && !freshJoin) {
            adapter.getMessages().addAll(kept.getMessages());
        }
        freshJoin = false;
        app.removeRoomChatAdapter(roomAddress);
        app.addRoomChatAdapter(adapter, roomAddress);
        messageAdapter = adapter;
        messageList.setAdapter(messageAdapter);
    }

    private void initViews() {
        rootView = findViewById(R.id.activity_room_chat);
        toolbar = findViewById(R.id.chat_toolbar);
        toolbarText = findViewById(R.id.chat_toolbar_text);
        subjectText = findViewById(R.id.room_subject_text);
        messageList = findViewById(R.id.msgview);
        messageInput = findViewById(R.id.msg);
        emojiButton = findViewById(R.id.emoji_btn);
        sendButton = findViewById(R.id.send);

        sendButton.setOnClickListener(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarText.setText(roomName);
    }

    /**
     * Called on Smack's listener thread once the message is already in the room's collector, so
     * draining the collector takes this message and any earlier ones in order.
     */
    @Override
    public void processMessage(final Message message) {
        rowQueue.execute(new Runnable() {
            @Override
            public void run() {
                drainMessages(message);
            }
        });
    }

    /**
     * Runs on rowQueue only. If the room has no collector any more (the user is no longer in
     * it), the message the listener got is shown on its own.
     */
    private void drainMessages(Message received) {
        try {
            Message message;
            while ((message = chatRoom.pollMessage()) != null) {
                showMessage(message);
            }
        } catch (Exception ex) {
            if (received != null) {
                showMessage(received);
            }
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Builds one row. Own messages (sent under our room nickname) go right, others left; subject
     * changes and messages from the room itself are action lines in the center. The sender id is
     * the occupant's real local part when the room shows it, otherwise the nickname.
     */
    private void showMessage(Message message) {
        try {
            if (message.getFrom() == null) {
                return;
            }
            EntityFullJid from = message.getFrom().asEntityFullJidIfPossible();
            String body = message.getBody();

            if (body == null || body.isEmpty()) {
                if (message.getSubject() != null) {
                    showSubject(message.getSubject());
                    // An empty subject (a room without one, or a cleared one) is no line
                    if (!message.getSubject().isEmpty()) {
                        addActionLine("Subject: " + message.getSubject());
                    }
                }
                return;
            }
            if (from == null) {
                // The room itself speaks (status notes)
                addActionLine(body);
                return;
            }

            String nick = from.getResourcepart().toString();
            String sender = nick;
            String affiliation = null;
            String role = null;
            Presence presence = chatRoom.getOccupantPresence(from);
            MUCUser mucUser = presence == null ? null : MUCUser.from(presence);
            if (mucUser != null && mucUser.getItem() != null) {
                if (mucUser.getItem().getJid() != null && mucUser.getItem().getJid().getLocalpartOrNull() != null) {
                    sender = mucUser.getItem().getJid().getLocalpartOrNull().toString();
                }
                if (mucUser.getItem().getAffiliation() != null) {
                    affiliation = mucUser.getItem().getAffiliation().toString();
                }
                if (mucUser.getItem().getRole() != null) {
                    role = mucUser.getItem().getRole().toString();
                }
            }

            // The ignore list written by RoomOptionActivity applies here too
            if (app.getBlockedIds().contains(sender)) {
                return;
            }

            boolean own = chatRoom.getNickname() != null && nick.equals(chatRoom.getNickname().toString());

            // Room history carries its original time
            Date time = Calendar.getInstance().getTime();
            DelayInformation delay = DelayInformation.from(message);
            if (delay != null && delay.getStamp() != null) {
                time = delay.getStamp();
            }

            ProfileImage row = new ProfileImage();
            row.setStatus(own ? "right" : "left");
            row.setEmail(sender);
            row.setNickname(nick);
            row.setDepartment(affiliation);
            row.setRole(role);
            row.setLocation((String) DateFormat.format("hh:mm aaa", time));

            // Same image convention as direct messages: a <c> element with <url> and 'u:x:image'
            String stanza = message.toXML().toString().replace("\"", "'");
            if (stanza.contains("<c") && stanza.contains("<url") && stanza.contains("'u:x:image'")) {
                String url = stanza.substring(stanza.indexOf("<url>"));
                url = url.substring(0, url.indexOf("</url>")).replace("<url>", "");
                row.setLoaded(true);
                // Downloads here, on rowQueue
                row.setUrl(url);
            } else {
                for (Map.Entry<String, String> entry : app.getEmojiMap().entrySet()) {
                    if (body.contains(entry.getKey())) {
                        body = body.replace(entry.getKey(), entry.getValue());
                    }
                }
                row.setPhone(body);
            }

            // Loads the sender's avatar and nick, then adds the row on the UI thread
            new AvatarLoader(this, sender, row).run();
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Queued behind the message rows, and handed to the UI thread the same way AvatarLoader hands
     * a row (through runOnUiThread, then addMessage), so that lines keep their order.
     */
    private void addActionLine(final String text) {
        rowQueue.execute(new Runnable() {
            @Override
            public void run() {
                final ProfileImage line = new ProfileImage();
                line.setStatus("center");
                line.setTitle(text);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.addMessage(line);
                    }
                });
            }
        });
    }

    private void showSubject(final String subject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (subjectText != null) {
                    subjectText.setText(subject == null ? "" : subject);
                }
            }
        });
    }

    private static String reasonText(String reason) {
        return reason == null || reason.isEmpty() ? "" : " (" + reason + ")";
    }

    /**
     * The dialog's button and Back finish this screen.
     */
    private void showRoomLost(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isFinishing()) {
                        return;
                    }
                    RoomJoinDialog dialog = new RoomJoinDialog(RoomChatActivity.this, roomName, status);
                    dialog.setChatActivity(RoomChatActivity.this);
                    dialog.show();
                } catch (Exception ex) {
                    System.err.println(RoomChatActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        });
    }

    /**
     * Sends on a worker thread because sendMessage writes to the network. The room echoes the
     * message back, and that echo becomes the right-hand row.
     */
    @Override
    public void onClick(View view) {
        final String text = messageInput.getText().toString();
        if (text.isEmpty() || text.equals(" ")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    chatRoom.sendMessage(text);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageInput.setText("");
                        }
                    });
                } catch (Exception ex) {
                    System.err.println(RoomChatActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Message not sent", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Our own affiliation in this room, in lowercase ("owner", "admin", "member", "none").
     */
    private String myAffiliation() {
        try {
            Occupant me = chatRoom.getOccupant(JidCreate.entityFullFrom(chatRoom.getRoom(), chatRoom.getNickname()));
            if (me != null && me.getAffiliation() != null) {
                return me.getAffiliation().toString();
            }
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return "none";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.room_chat_menu, menu);
        return true;
    }

    /**
     * The configuration form is for owners only.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem config = menu.findItem(R.id.action_room_config);
        if (config != null) {
            config.setVisible(chatRoom != null && myAffiliation().equals("owner"));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_room_occupants) {
            showRoomDialog(new OccupantListFragment(), "occupants");
            return true;
        } else if (id == R.id.action_room_invite) {
            showRoomDialog(new InviteBuddiesDialog(), "invite");
            return true;
        } else if (id == R.id.action_room_subject) {
            showRoomDialog(new SubjectDialogFragment(), "subject");
            return true;
        } else if (id == R.id.action_room_manage) {
            RoomDialogFragment dialog = new RoomDialogFragment();
            app.setRoomDialogFragment(dialog);
            showRoomDialog(dialog, "room");
            return true;
        } else if (id == R.id.action_room_config) {
            showRoomDialog(new RoomConfigDialog(), "configuration");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every room dialog reads "roomname"; RoomDialogFragment also reads "aff".
     */
    private void showRoomDialog(DialogFragment dialog, String tag) {
        try {
            Bundle args = new Bundle();
            args.putString("roomname", roomName);
            args.putString("aff", myAffiliation());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), tag);
        } catch (Exception ex) {
            System.err.println(RoomChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
