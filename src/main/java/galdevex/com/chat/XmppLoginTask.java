/*
 * Logs a user into the XMPP server on an AsyncTask background thread, then keeps the app's shared
 * ObjData state in step with roster, presence, group-chat invitation, archive and IQ traffic.
 * doInBackground builds the TCP connection and registers this object as roster, invitation and
 * presence listener, plus an IQ listener and a MessageReceiver, before it connects; it then logs
 * in, sends presence, asks for bookmarks and replays the message archive. Presence events reach
 * updateContact for the buddy list and updateChatStatus for the chat list; each rereads its list
 * from appData, changes it and writes it back. Several helpers start their own threads to fetch
 * vCards and store the results in appData, and onPostExecute shows the result text as a toast.
 */
package galdevex.com.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import galdevex.com.adi.MainActivities.CreateAccountActivity;
import galdevex.com.adi.MainActivities.LoginActivity;
import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.Notifications.InviteItem;
import galdevex.com.adi.Notifications.NotificationItem;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Private.models.StatusInfo;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.UnparseableStanza;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.parsing.ParsingExceptionCallback;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.mam.MamManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmppLoginTask extends AsyncTask<String, String, String> implements InvitationListener, RosterListener, StanzaListener {

    /**
     * Null until doInBackground builds it. Every listener and helper in this class reads this
     * field, and disconnect logs the failure if it is called before a connection exists.
     */
    private AbstractXMPPConnection connection;
    private String username;
    private String password;
    private String email;
    /**
     * Holds the text that doInBackground returns and onPostExecute shows: either the success text
     * or one of three error texts chosen in the catch block of doInBackground.
     */
    private String result;
    /**
     * Gives the random suffix of the connection resource, a number from 0 to 998.
     */
    private Random random = new Random();
    /**
     * Chooses which activity gets the result toast: true selects mainActivity, false selects
     * loginActivity.
     */
    private boolean showOnMain = false;
    @SuppressLint("StaticFieldLeak")
    private CreateAccountActivity mainActivity;
    @SuppressLint("StaticFieldLeak")
    private ObjData appData;
    @SuppressLint("StaticFieldLeak")
    private LoginActivity loginActivity;
    @SuppressLint("StaticFieldLeak")
    private SplashActivity splashActivity;
    /**
     * Replaced in the constructor by the application's emoji map. syncArchive replaces each key
     * found in a message body with its value.
     */
    private HashMap<String, String> emoticons = new HashMap<>();

    /**
     * splashActivity must not be null, and its application context must be an ObjData. Otherwise
     * the exception is logged and appData stays unset, so later callbacks fail inside their own
     * catch blocks. Registering the task with appData lets other code reach this instance.
     */
    public XmppLoginTask(boolean showOnMain, LoginActivity loginActivity, SplashActivity splashActivity, String user, String password, String email) {
        try {
            this.showOnMain = showOnMain;
            this.username = user;
            this.loginActivity = loginActivity;
            this.splashActivity = splashActivity;
            this.password = password;
            this.email = email;
            appData = (ObjData) splashActivity.getApplicationContext();
            appData.setLoginTask(this);
            emoticons = appData.getEmojiMap();
        } catch (Exception ex) {
            // The log line gives the class name and the line of this statement, read from the
            // first stack frame of a new Throwable. The same pattern appears in every catch block
            // of the class.
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void entriesAdded(Collection<Jid> addresses) {
        try {
            for (Jid jid : addresses) {
                if (jid.hasLocalpart()) {
                    // Compares the local parts, so the user's own account is left out even when
                    // its roster entry is reported.
                    if (!jid.getLocalpartOrNull().equals(connection.getUser().getLocalpart())) {
                        String status = unlessPending(jid, "offline");
                        updateChatStatus(jid.getLocalpartOrNull().toString(), status);
                        updateContact(jid.getLocalpartOrNull().toString(), null, status, false);
                    }
                }
            }
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * "pending" while this buddy has not answered the request sent to him (AddBuddyDialog): the roster
     * push of the request and the server's unavailable presence that acknowledges it keep it pending.
     */
    private String unlessPending(Jid jid, String status) {
        RosterEntry entry = Roster.getInstanceFor(connection).getEntry(jid.asBareJid());
        // Example: an entry that exists with a pending subscription gives "pending". A missing
        // entry, or one that is not pending, gives the status passed in, such as "offline".
        return entry != null && entry.isSubscriptionPending() ? "pending" : status;
    }

    /**
     * Does nothing. Status changes arrive through processStanza, which is registered as the
     * presence listener in doInBackground.
     */
    @Override
    public void entriesUpdated(Collection<Jid> addresses) {

    }

    /**
     * Does nothing. Removals are handled by processStanza when an unsubscribe or unsubscribed
     * presence arrives.
     */
    @Override
    public void entriesDeleted(Collection<Jid> addresses) {

    }

    /**
     * Left empty, because processStanza already receives every presence through the connection's
     * presence filter.
     */
    @Override
    public void presenceChanged(Presence p) {
    }

    @Override
    public void invitationReceived(XMPPConnection conn, MultiUserChat room, EntityJid inviter, String reason, String password, Message message, MUCUser.Invite invitation) {
        try {
            ArrayList<InviteItem> badges = appData.getInvitations();
            InviteItem inviteItem = new InviteItem();
            inviteItem.setRoomName(room.getRoom().getLocalpart().toString());
            inviteItem.setFrom(invitation.getFrom().getLocalpart().toString());
            inviteItem.setPassword(null);
            badges.add(inviteItem);
            appData.setInvitations(badges);
            // The key joins the room's local part and the inviter's local part with "@". For
            // example, room "team" and inviter "ann" give "team@ann". The same key is used for the
            // stored invitation and for the notification.
            splashActivity.addInvitation(room.getRoom().getLocalpart().toString() + "@" + invitation.getFrom().getLocalpart().toString());
            splashActivity.showInvitationNotification(room.getRoom().getLocalpart().toString() + "@" + invitation.getFrom().getLocalpart().toString(),false);
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void processStanza(Stanza packet) {
        try {
            Presence presence = (Presence) packet;
            if (presence.getTo().getLocalpartOrNull().equals(connection.getUser().getLocalpart())) {
                // Presences from the user's own other resources, and from other domains, are
                // dropped here.
                if (!presence.getFrom().getLocalpartOrNull().equals(connection.getUser().getLocalpart()) && presence.getFrom().getDomain().toString().equals("messenger.example")) {
                    // isRemove is true here, so an unavailable presence from someone not yet in
                    // the buddy list updates nothing and adds nobody. A user with an open request
                    // to them stays "pending" rather than "offline".
                    if (presence.getType() == Presence.Type.unavailable) {
                        String status = unlessPending(presence.getFrom(), "offline");
                        updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), status, true);
                        updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), status);
                    }
                    if (presence.getType() == Presence.Type.subscribed) {
                        updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "online", false);
                        updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "online");
                    }
                    // A subscription that is refused or withdrawn removes the buddy, while the
                    // chat entry stays and is marked "pending".
                    if (presence.getType() == Presence.Type.unsubscribed) {
                        removeContact(presence.getFrom().getLocalpartOrNull().toString());
                        updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "pending");
                    }
                    if (presence.getType() == Presence.Type.unsubscribe) {
                        removeContact(presence.getFrom().getLocalpartOrNull().toString());
                        updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "pending");
                    }
                    // An incoming buddy request. The notification item gets the sender's local
                    // part as both title and subtitle. loadRequestAvatars later replaces the title
                    // with the vCard nickname, and it uses the subtitle to find the vCard.
                    if (presence.getType() == Presence.Type.subscribe) {
                        System.out.println("PRES: "+presence.getFrom());
                        ArrayList<NotificationItem> nList = appData.getNotificationItems();
                        NotificationItem notificationItem = new NotificationItem();
                        notificationItem.setTitle(presence.getFrom().getLocalpartOrNull().toString());
                        notificationItem.setSubtitle(presence.getFrom().getLocalpartOrNull().toString());
                        nList.add(notificationItem);
                        appData.setNotificationItems(nList);
                        loadRequestAvatars(nList);
                        splashActivity.addBuddyRequest(presence.getFrom().getLocalpartOrNull().toString());
                        splashActivity.showBuddyRequestNotification(presence.getFrom().getLocalpartOrNull().toString(),false);
                    }
                    // The presence mode picks the status string. For example, mode away gives
                    // "away" in both lists and keeps the presence's status text as the buddy's
                    // group. A mode outside these five changes nothing.
                    if (presence.getType() == Presence.Type.available) {
                        if (presence.getMode() == Presence.Mode.available) {
                            updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "online", false);
                            updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "online");
                        } else if (presence.getMode() == Presence.Mode.away) {
                            updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "away", false);
                            updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "away");
                        } else if (presence.getMode() == Presence.Mode.chat) {
                            updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "chat", false);
                            updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "chat");
                        } else if (presence.getMode() == Presence.Mode.dnd) {
                            updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "dnd", false);
                            updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "dnd");
                        } else if (presence.getMode() == Presence.Mode.xa) {
                            updateContact(presence.getFrom().getLocalpartOrNull().toString(), presence.getStatus(), "xa", false);
                            updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "xa");
                        }
                    }
                }
            } else {
                // This branch handles presences whose addressee is not the logged-in user. Here
                // refusal and withdrawal mark the chat entry "offline" instead of "pending".
                if (presence.getType() == Presence.Type.unsubscribed) {
                    removeContact(presence.getFrom().getLocalpartOrNull().toString());
                    updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "offline");
                }
                if (presence.getType() == Presence.Type.unsubscribe) {
                    // This case removes the addressee, not the sender, from the buddy list.
                    removeContact(presence.getTo().getLocalpartOrNull().toString());
                    updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "offline");
                }
                if (presence.getType() == Presence.Type.subscribe) {
                    // For a subscribe here, the addressee is added or updated as a "pending"
                    // buddy, while the sender's chat entry is marked "pending".
                    updateContact(presence.getTo().getLocalpartOrNull().toString(), presence.getStatus(), "pending", false);
                    updateChatStatus(presence.getFrom().getLocalpartOrNull().toString(), "pending");
                }
            }
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Runs on its own thread. For each buddy without an icon, it loads the vCard for the buddy's
     * name on the service domain and takes the rounded avatar, the user_nick field as message and
     * the user_status field as group. The whole list is pushed to appData after each contact that
     * was looked up. A buddy whose vCard has no avatar keeps a null icon, so the next call fetches
     * it again.
     */
    private void loadContactCards(final ArrayList<StatusInfo> contacts) {
        new Thread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run() {
                try {
                    for (int i = 0; i < contacts.size(); i++) {
                        if (contacts.get(i).getIcon() == null) {
                            VCardManager vm = VCardManager.getInstanceFor(connection);
                            VCard card;
                            try {
                                card = vm.loadVCard(JidCreate.entityBareFrom(contacts.get(i).getName() + "@messenger.example"));
                            } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException ex) {
                                // no vCard on the server (item-not-found): the other contacts are still loaded
                                continue;
                            }
                            if (card.getAvatar() != null) {
                                byte[] avatarBytes = card.getAvatar();
                                Bitmap bm = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(splashActivity.getResources(), bm);
                                contacts.get(i).setIcon(dr);
                            }
                            if (card.getField("user_nick") != null) {
                                contacts.get(i).setMessage(card.getField("user_nick"));
                            }
                            if (card.getField("user_status") != null) {
                                contacts.get(i).setGroup(card.getField("user_status"));
                            }
                            // Notifying after each contact lets the list show avatars as they
                            // arrive instead of after the whole loop.
                            appData.setBuddiesAndNotify(contacts);
                        }
                    }
                } catch (Exception ex) {
                    System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }).start();
    }

    /**
     * Starts a thread that queries the server's message archive, if the server supports it, and
     * replays each forwarded message into appData. Messages the user sent become hidden
     * "delivered" message records. Messages the user received become visible records through
     * saveMessage. Both kinds update the chat summary through updateChatSummary, so the chat list
     * matches the archive after login.
     */
    private void syncArchive() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MamManager mamManager = MamManager.getInstanceFor(connection);
                        if (mamManager.isSupportedByServer()) {
                            System.out.println("SUPPORTED");
                            // Asks for up to 99999999 archived messages in one query, and walks
                            // the forwarded messages of that single result.
                            MamManager.MamQueryResult mamQuery = mamManager.queryArchive(99999999);
                            List<Forwarded> forwarded = mamQuery.forwardedMessages;
                            for (Forwarded fwd : forwarded) {
                                final Message message = (Message) fwd.getForwardedStanza();

                                // Only messages whose sender is on the service domain are
                                // replayed. Any others are skipped.
                                if (message.getFrom().getDomain() != null && message.getFrom().getDomain().toString().equals("messenger.example")) {
                                    ArrayList<StatusInfo> statusList = appData.getBuddies();
                                    // Starts as "pending" and becomes the status of the buddy this
                                    // message was sent to, if that buddy is in the list. For
                                    // example, a message to "bob" while bob is "online" gives
                                    // "online". The received branch repeats the lookup for the
                                    // sender.
                                    String lastStatus = "pending";
                                    for (StatusInfo info : statusList) {
                                        if (!info.getName().equals(connection.getUser().getLocalpart().toString())) {
                                            String fromUser = message.getTo().getLocalpartOrNull().toString();
                                            if (info.getName().equals(fromUser)) {
                                                lastStatus = info.getStatus();
                                            }
                                        }
                                    }

                                    // Message sent by the logged-in user
                                    if (message.getFrom().getLocalpartOrNull().toString().equals(connection.getUser().getLocalpart().toString())) {
                                        String fromUser = message.getTo().getLocalpartOrNull().toString();
                                        // The time comes from the archive's delay stamp and uses a
                                        // 12-hour clock with an AM/PM marker. For example, 14:05
                                        // becomes "02:05 PM".
                                        String messageTime = (String) DateFormat.format("hh:mm aaa", fwd.getDelayInformation().getStamp().getTime());
                                        // Double quotes become apostrophes so that the contains
                                        // checks below can match single-quoted attribute values.
                                        // The stream namespace declaration is then removed from
                                        // the text.
                                        String messageXML = message.toXML().toString().replace("\"", "'");
                                        messageXML = messageXML.replace(" xmlns:stream='http://etherx.jabber.org/streams'", "");
                                        boolean isImage = false;
                                        String mdata = "";
                                        System.out.println("XML: " + messageXML);
                                        // A message whose XML holds both a "<c" and a "<url" tag
                                        // counts as an image. With the 'u:x:image' value present,
                                        // mdata becomes the text between <url> and </url>; for
                                        // example, "<url>pic.jpg</url>" gives "pic.jpg". Without
                                        // that value, mdata keeps the whole XML.
                                        if (messageXML.contains("<c") && messageXML.contains("<url")) {
                                            isImage = true;
                                            mdata = messageXML;
                                            if (messageXML.contains("'u:x:image'")) {
                                                String value = messageXML.substring(messageXML.indexOf("<url>"));
                                                value = value.substring(0, value.indexOf("</url>"));
                                                value = value.replace("<url>", "");
                                                mdata = value;
                                            }
                                        } else {
                                            String msg = message.getBody();
                                            if (msg == null) continue;
                                            // Every emoticon key found in the body is replaced by
                                            // its mapped value. HashMap order is unspecified, so
                                            // keys that overlap may resolve either way. A message
                                            // with no body, such as a receipt, is skipped.
                                            for (Map.Entry<String, String> entry : emoticons.entrySet()) {
                                                if (msg.contains(entry.getKey())) {
                                                    msg = msg.replace(entry.getKey(), entry.getValue());
                                                }
                                            }

                                            mdata = msg;
                                        }
                                        // The user's own message is stored with the addressee as
                                        // title, the stanza id in the email field and "delivered"
                                        // in the phone field. It is stored hidden, unlike the
                                        // visible records that saveMessage writes for received
                                        // messages.
                                        ArrayList<ContactInfo> chatList = appData.getMessages();
                                        ContactInfo chat = new ContactInfo();
                                        chat.setVisible(false);
                                        chat.setSubtitle(messageTime);
                                        chat.setTitle(fromUser);
                                        chat.setEmail(message.getStanzaId());
                                        // Images set unread to true, the u:x:image marker and the
                                        // loaded URL, and their text reads "Image". Text sets
                                        // unread to false and uses the emoticon-substituted body.
                                        if (isImage) {
                                            chat.setUnread(true);
                                            chat.setAvatarName("u:x:image");
                                            chat.loadImage(mdata);
                                            chat.setName("Image");
                                        } else {
                                            chat.setUnread(false);
                                            chat.setName(mdata);
                                        }
                                        chat.setPhone("delivered");
                                        chatList.add(chat);
                                        appData.setMessages(chatList, message.getStanzaId());
                                        // The summary entry for the conversation carries the
                                        // preview in nickname, the buddy status in lastMessage,
                                        // the stanza id in subtitle and the time in avatarUrl.
                                        // updateChatSummary copies these same fields onto an
                                        // existing entry.
                                        ContactEntry entry = new ContactEntry();
                                        entry.setJid(fromUser);
                                        // Typing is false for sent messages and true for received
                                        // ones. updateChatSummary does not copy this flag onto an
                                        // existing entry, so only a newly added entry keeps it.
                                        entry.setTyping(false);
                                        if (isImage) {
                                            entry.setMuted(true);
                                            entry.setGroupName("u:x:image");
                                            entry.loadImage(mdata);
                                            entry.setNickname("Image");
                                        } else {
                                            entry.setMuted(false);
                                            entry.setNickname(mdata);
                                        }
                                        entry.setStatus("delivered");
                                        entry.setLastMessage(lastStatus);
                                        entry.setSubtitle(message.getStanzaId());
                                        entry.setAvatarUrl(String.valueOf(messageTime));
                                        updateChatSummary(entry, fromUser);
                                    } else {
                                        // Message received from another user
                                        String messageTime = (String) DateFormat.format("hh:mm aaa", fwd.getDelayInformation().getStamp().getTime());
                                        // Here the peer is the sender, so the buddy status lookup
                                        // below is run again with the sender's name in place of
                                        // the addressee's.
                                        String fromUser = message.getFrom().getLocalpartOrNull().toString();

                                        for (StatusInfo info : statusList) {
                                            if (!info.getName().equals(connection.getUser().getLocalpart().toString())) {
                                                if (info.getName().equals(fromUser)) {
                                                    lastStatus = info.getStatus();
                                                }
                                            }
                                        }

                                        String messageXML = message.toXML().toString().replace("\"", "'");
                                        messageXML = messageXML.replace(" xmlns:stream='http://etherx.jabber.org/streams'", "");
                                        boolean isImage = false;
                                        String mdata = "";
                                        if (messageXML.contains("<c") && messageXML.contains("<url")) {
                                            isImage = true;
                                            mdata = messageXML;
                                            if (messageXML.contains("'u:x:image'")) {
                                                String value = messageXML.substring(messageXML.indexOf("<url>"));
                                                value = value.substring(0, value.indexOf("</url>"));
                                                value = value.replace("<url>", "");
                                                mdata = value;
                                            }
                                        } else {
                                            String msg = message.getBody();
                                            if (msg == null) continue;
                                            for (Map.Entry<String, String> entry : emoticons.entrySet()) {
                                                if (msg.contains(entry.getKey())) {
                                                    msg = msg.replace(entry.getKey(), entry.getValue());
                                                }
                                            }

                                            mdata = msg;
                                        }

                                        // Same summary fields as the sent branch, except that
                                        // selected is false and typing is true. The processed text
                                        // also goes into the nickname here.
                                        ContactEntry entry = new ContactEntry();
                                        entry.setJid(fromUser);
                                        if (isImage) {
                                            entry.setMuted(true);
                                            entry.setGroupName("u:x:image");
                                            entry.loadImage(mdata);
                                            entry.setNickname("Image");
                                        } else {
                                            entry.setMuted(false);
                                            entry.setNickname(mdata);
                                        }
                                        entry.setLastMessage(lastStatus);
                                        entry.setSubtitle(message.getStanzaId());
                                        entry.setAvatarUrl(messageTime);
                                        entry.setSelected(false);
                                        entry.setTyping(true);
                                        if (isImage) {
                                            // saveMessage's isImage argument receives the image flag
                                            // here. Text messages are stored with the raw body,
                                            // not the emoticon-substituted text.
                                            saveMessage(null, true, mdata, "u:x:image", fromUser, messageTime, message.getStanzaId());
                                        } else {
                                            saveMessage(message.getBody(), false, null, null, fromUser, messageTime, message.getStanzaId());
                                        }
                                        // Called after saveMessage, so the stored message exists
                                        // by the time the conversation moves to the top of the
                                        // chat list.
                                        updateChatSummary(entry, fromUser);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any failure, including a missing delay stamp, ends the whole replay
                        // after logging.
                        System.out.println("History: " + ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Starts a thread that adds one asynchronous listener for IQ stanzas. Two independent try
     * blocks run for each IQ: one reads bookmark results and one answers version queries. A
     * failure in the first does not stop the second.
     */
    private void registerIqHandlers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connection.addAsyncStanzaListener(new StanzaListener() {
                    @Override
                    public void processStanza(final Stanza iq) {
                        try {
                            IQ response = (IQ) iq;
                            // Matches the fixed stanza id that requestBookmarks sends, so only the
                            // reply to that request is parsed here.
                            if (response.getType() == IQ.Type.result && response.getStanzaId().equals("getBookmarks")) {
                                // The reply's XML is parsed into a DOM. Each conference element's
                                // name attribute, with the conference-service suffix removed, is
                                // added to the pending ids. For example, a name made of "lobby"
                                // plus that suffix becomes "lobby".
                                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                InputSource inputSource = new InputSource();
                                inputSource.setCharacterStream(new StringReader(response.toXML().toString()));
                                Document inputDoc = builder.parse(inputSource);
                                NodeList nl = inputDoc.getElementsByTagName("conference");
                                if (nl != null) {
                                    ArrayList<String> pendingBooks = appData.getPendingIds();
                                    for (int i = 0; i < nl.getLength(); i++) {
                                        pendingBooks.add(nl.item(i).getAttributes().getNamedItem("name").getTextContent().replace("@conference.messenger.example", ""));
                                    }
                                    appData.setPendingIds(pendingBooks);
                                }

                            }
                        } catch (Exception ex) {
                            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        }
                        try {
                            IQ request = (IQ) iq;
                            // A get request whose XML mentions the software-version namespace is
                            // answered. The version comes from the installed package, and "1.0.5"
                            // is used only when the package lookup fails.
                            if (request.getType() == IQ.Type.get && request.toXML().toString().contains("jabber:iq:version")) {
                                String versionName = "1.0.5";
                                try {
                                    PackageInfo pInfo = splashActivity.getPackageManager().getPackageInfo(splashActivity.getPackageName(), 0);
                                    versionName = pInfo.versionName;
                                } catch (PackageManager.NameNotFoundException ex) {
                                    System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                }
                                // The two replies differ only in the product name. The first
                                // sender gets the long name and any other sender gets the short
                                // one.
                                if (request.getFrom().equals("manager.messenger.example")) {
                                    final String currentVersion = versionName;
                                    IQ reply = new IQ("query") {
                                        @Override
                                        protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                                            xml.append(" xmlns='jabber:iq:version'><name>Messenger - Way to connect people</name><version>").append(currentVersion).append("</version>");
                                            return xml;
                                        }
                                    };
                                    // The reply is a result sent back to the sender with the
                                    // request's stanza id, so the sender can match it to its
                                    // query.
                                    reply.setType(IQ.Type.result);
                                    reply.setTo(request.getFrom());
                                    reply.setStanzaId(request.getStanzaId());
                                    connection.sendStanza(reply);
                                } else {
                                    final String currentVersion = versionName;
                                    IQ reply = new IQ("query") {
                                        @Override
                                        protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                                            xml.append(" xmlns='jabber:iq:version'><name>Messenger</name><version>").append(currentVersion).append("</version>");
                                            return xml;
                                        }
                                    };
                                    reply.setType(IQ.Type.result);
                                    reply.setTo(request.getFrom());
                                    reply.setStanzaId(request.getStanzaId());
                                    connection.sendStanza(reply);
                                }
                            }
                        } catch (Exception ex) {
                            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        }
                    }
                }, new StanzaTypeFilter(IQ.class));
            }
        }).start();

    }

    /**
     * Removes only the first buddy whose name matches and notifies once. An unknown name or an
     * empty list leaves the list as it is, with no notification.
     */
    private void removeContact(String username) {
        ArrayList<StatusInfo> list = appData.getBuddies();
        for (int i = 0; i < list.size(); i++) {
            if (username.equals(list.get(i).getName())) {
                list.remove(i);
                appData.setBuddiesAndNotify(list);
                break;
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            if (showOnMain) {
                if (mainActivity != null) {
                    Toast.makeText(mainActivity, s, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (loginActivity != null) {
                    Toast.makeText(loginActivity, s, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Like loadContactCards, this runs on its own thread and sets rounded vCard avatars on chat
     * entries without an icon. The list is written back only when an avatar was set. No
     * per-contact catch exists here, so any lookup error, such as a missing vCard, ends the loop
     * for the remaining entries.
     */
    private void loadChatAvatars(final ArrayList<ContactEntry> contacts) {
        new Thread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run() {
                try {
                    if (contacts.size() > 0) {
                        for (int i = 0; i < contacts.size(); i++) {
                            if (contacts.get(i).getIcon() == null) {
                                VCardManager vm = VCardManager.getInstanceFor(connection);
                                VCard card = vm.loadVCard(JidCreate.entityBareFrom(contacts.get(i).getJid() + "@messenger.example"));
                                if (card.getAvatar() != null) {
                                    byte[] avatarBytes = card.getAvatar();
                                    Bitmap bm = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(splashActivity.getResources(), bm);
                                    contacts.get(i).setIcon(dr);
                                    appData.setContactList(contacts);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }).start();
    }

    /**
     * Sends a private-storage get for the bookmark storage to the user's own bare address, with
     * the stanza id "getBookmarks". The reply is read by the IQ listener, which doInBackground
     * registers before connecting and so before this runs.
     */
    private void requestBookmarks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    IQ iq = new IQ("query") {
                        @Override
                        protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml) {
                            xml.append(" xmlns='jabber:iq:private'><storage xmlns='storage:bookmarks'/>");
                            return xml;
                        }
                    };
                    iq.setType(IQ.Type.get);
                    iq.setTo(connection.getUser().asBareJid());
                    iq.setStanzaId("getBookmarks");
                    connection.sendStanza(iq);
                } catch (Exception ex) {
                    System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }).start();
    }

    /**
     * The order matters: the connection is configured, then every listener and handler is
     * registered before connect and login so that early stanzas are seen. After login come entity
     * caps, the initial presence, bookmarks, archive replay, opening the tabs, pinging and the
     * optional vCard update. Any exception sends the user back to login and picks an error text.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            System.out.println("Domain: messenger.example");
            System.out.println("Host: xmpp.messenger.example");
            XMPPTCPConnectionConfiguration.Builder builder =
                    XMPPTCPConnectionConfiguration.builder();
            builder.setXmppDomain("messenger.example");
            builder.setHost("xmpp.messenger.example");
            builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            // Uses TLS as required, with compression, on the fixed port set here.
            builder.setPort(5555);
            builder.setCompressionEnabled(true);
            builder.setUsernameAndPassword(username, password);
            // The resource name is "Messenger" plus a random number, for example "Messenger42".
            builder.setResource("Messenger" + random.nextInt(999));
            // Login sends no automatic presence. The available presence below is sent after entity
            // caps are enabled, with mode available and priority 7.
            builder.setSendPresence(false);
            builder.setDebuggerEnabled(false);
            final XMPPTCPConnectionConfiguration config = builder.build();
            connection = new XMPPTCPConnection(config);
            // This empty callback ignores stanzas that cannot be parsed and takes no other action
            // on them.
            ParsingExceptionCallback exceptionCallback = new ParsingExceptionCallback() {
                @Override
                public void handleUnparsableStanza(UnparseableStanza stanza) throws Exception {
                }
            };
            connection.setParsingExceptionCallback(exceptionCallback);
            ReconnectionManager manager = ReconnectionManager.getInstanceFor(connection);
            // After a lost connection, automatic reconnection is tried with a fixed delay of 5
            // seconds.
            manager.setFixedDelay(5);
            manager.enableAutomaticReconnection();
            Roster.getInstanceFor(connection).addRosterListener(this);
            // Buddy requests are answered by the user (notification list), not rejected by Smack's
            // default reject_all mode.
            Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
            registerIqHandlers();
            appData.setConnection(connection, config);
            MultiUserChatManager.getInstanceFor(connection).addInvitationListener(this);
            connection.addAsyncStanzaListener(this, new StanzaTypeFilter(Presence.class));
            // The MessageReceiver is built with the connection and the splash activity, and this
            // class keeps no reference to it.
            new MessageReceiver(connection, splashActivity);
            // Replies are awaited for 30000 ms, that is 30 seconds, before a no-response error is
            // raised. The catch block reports that error as a weak connection.
            connection.setReplyTimeout(30000);
            connection.connect();
            if (connection.isConnected()) {
                splashActivity.showStatus("Authenticating...");
            }
            connection.login();
            splashActivity.showStatus("Authenticated");
            EntityCapsManager capsManager = EntityCapsManager.getInstanceFor(connection);
            capsManager.enableEntityCaps();
            capsManager.setEntityNode("messenger.example.client");
            splashActivity.showStatus("Initializing...");
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(Presence.Mode.available);
            presence.setPriority(7);
            connection.sendStanza(presence);
            if (connection.isAuthenticated()) {
                result = "Login Successful";
                requestBookmarks();
                syncArchive();
                splashActivity.openTabsDelayed();
                PingManager pingManager = PingManager.getInstanceFor(connection);
                // The server is pinged every 30 seconds.
                pingManager.setPingInterval(30);
                // Only when an email was given, the user's own vCard is loaded, or created if the
                // server has none, and then saved with user_nick set to the login name and
                // my_email set to the email.
                if (email != null) {
                    VCardManager vm = VCardManager.getInstanceFor(connection);
                    VCard card;
                    try {
                        card = vm.loadVCard();
                    } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException ex) {
                        // a new account has no vCard yet: the server answers with an error
                        card = new VCard();
                    }
                    card.setField("user_nick", username);
                    if (email != null) {
                        card.setField("my_email", email);
                    }
                    vm.saveVCard(card);
                }
            }
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            splashActivity.returnToLogin();
            System.out.println("Login: " + ex.getMessage());
            // String.valueOf turns a null message into "null", which falls through to the generic
            // text. For example, a message containing "not-authorized" in any letter case gives
            // the authentication text.
            String errorText = String.valueOf(ex.getMessage()).toLowerCase();
            if (errorText.contains("no response")) {
                result = "Your internet connection is weak";
            } else if (errorText.contains("not-authorized")) {
                result = "Authentication failed !";
            } else {
                result = "Something is not right";
            }
        }
        return result;
    }

    /**
     * Closes the connection. Any failure, including a call made before a connection exists, is
     * only logged.
     */
    public void disconnect() {
        try {
            connection.disconnect();
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Sets the status string on every chat entry whose jid matches, not only the first one. The
     * list is written back to appData even when nothing matched.
     */
    public void updateChatStatus(String user, String status) {
        ArrayList<ContactEntry> list = appData.getContactList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getJid().equals(user)) {
                list.get(i).setLastMessage(status);
            }
        }
        appData.setContactList(list);
    }

    /**
     * The first buddy with a matching name gets type as status and the status text, possibly null,
     * as group. With no match, a new buddy is added unless isRemove is true. For example, an
     * unavailable presence from an unknown "carol" adds nothing. Each call notifies listeners and
     * restarts vCard loading for buddies without icons.
     */
    public void updateContact(String user, String status, String type, boolean isRemove) {
        try {
            boolean isUpdated = false;
            ArrayList<StatusInfo> list = appData.getBuddies();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getName().equals(user)) {
                    list.get(i).setStatus(type);
                    list.get(i).setGroup(status);
                    isUpdated = true;
                    break;
                }
            }
            if (!isUpdated && !isRemove) {
                StatusInfo statusInfo = new StatusInfo();
                statusInfo.setStatus(type);
                statusInfo.setName(user);
                statusInfo.setGroup(status);
                list.add(statusInfo);
            }
            appData.setBuddiesAndNotify(list);
            loadContactCards(appData.getBuddies());
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Runs on its own thread. For each buddy request without an icon, it loads the vCard through
     * the subtitle, which holds the user name, then sets the rounded avatar and replaces the title
     * with user_nick. A request without a vCard is skipped, and the list is written back after
     * each request that was looked up.
     */
    private void loadRequestAvatars(final ArrayList<NotificationItem> contacts) {
        new Thread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void run() {
                try {
                    for (int i = 0; i < contacts.size(); i++) {
                        if (contacts.get(i).getIcon() == null) {
                            VCardManager vm = VCardManager.getInstanceFor(connection);
                            VCard card;
                            try {
                                card = vm.loadVCard(JidCreate.entityBareFrom(contacts.get(i).getSubtitle() + "@messenger.example"));
                            } catch (org.jivesoftware.smack.XMPPException.XMPPErrorException ex) {
                                // no vCard on the server (item-not-found): the other requests are still loaded
                                continue;
                            }
                            if (card.getAvatar() != null) {
                                byte[] avatarBytes = card.getAvatar();
                                Bitmap bm = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(splashActivity.getResources(), bm);
                                contacts.get(i).setIcon(dr);
                            }
                            if (card.getField("user_nick") != null) {
                                contacts.get(i).setTitle(card.getField("user_nick"));
                            }
                            appData.setNotificationItems(contacts);
                        }
                    }
                } catch (Exception ex) {
                    System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }).start();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void saveMessage(String mMessage, boolean isImage, String data, String imageTag, String jid, String time, String stanzaID) {
        ArrayList<ContactInfo> list = appData.getMessages();
        ContactInfo item = new ContactInfo();
        if (isImage) {
            item.setUnread(true);
            item.loadImage(data);
            item.setAvatarName(imageTag);
            item.setName("Image");
        } else {
            item.setUnread(false);
            item.setName(mMessage);
        }
        item.setTitle(jid);
        item.setSubtitle(time);
        item.setVisible(true);
        item.setEmail(stanzaID);
        list.add(item);
        appData.setMessages(list, stanzaID);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateChatSummary(ContactEntry item, String from) {
        try {
            boolean isUpdate = false;
            ArrayList<ContactEntry> list = this.appData.getContactList();
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getJid().equals(from)) {
                        list.get(i).setAvatarUrl(item.getAvatarUrl());
                        // An image preview copies the muted flag, the group name and the image
                        // URL. A text preview copies the muted flag and the nickname, so the other
                        // fields keep their earlier values.
                        if (item.isMuted()) {
                            list.get(i).setMuted(item.isMuted());
                            list.get(i).setGroupName(item.getGroupName());
                            list.get(i).loadImage(item.getImageUrl());
                        } else {
                            list.get(i).setMuted(item.isMuted());
                            list.get(i).setNickname(item.getNickname());
                        }
                        list.get(i).setAvatarUrl(item.getAvatarUrl());
                        list.get(i).setUnreadCount(0);
                        list.get(i).setSelected(item.isSelected());
                        list.get(i).setLastMessage(item.getLastMessage());
                        // Move the updated conversation to the top
                        ContactEntry element = list.get(i);
                        list.remove(i);
                        list.add(0, element);
                        isUpdate = true;
                    }
                }
            }
            if (!isUpdate) {
                list.add(0, item);
            }
            this.appData.setContactList(list);
            loadChatAvatars(this.appData.getContactList());
        } catch (Exception ex) {
            System.err.println(XmppLoginTask.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
