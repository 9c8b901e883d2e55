/*
 * Listens on an XMPP connection for message stanzas, turns the accepted ones into entries in the
 * shared ObjData application state, and shows notifications through SplashActivity. processStanza
 * filters by sender domain and message type, then either pulls an image URL out of the raw XML or
 * applies the replacement map to the text. It hands the result to receiveMessage, which calls
 * storeMessage to append to the message list and then updateConversation. updateConversation moves
 * the sender to the top of the contact list and starts loadAvatars, which fills in vCard avatars
 * on a separate thread. The constructor also registers message event listeners that pass delivered
 * and displayed receipts to the application and answer delivery requests.
 */
package galdevex.com.chat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Private.models.StatusInfo;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.MessageEventRequestListener;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

class MessageReceiver extends AsyncTask<String, String, String> implements StanzaListener {
    @SuppressLint("StaticFieldLeak")
    private SplashActivity _splashActivity;
    @SuppressLint("StaticFieldLeak")
    private ObjData _app;
    private AbstractXMPPConnection _conn;

    /**
     * The constructor swaps this for the application's map; each key found in an incoming body is
     * replaced by its value.
     */
    private HashMap<String, String> replacements=new HashMap<String, String>();

    MessageReceiver(AbstractXMPPConnection conn, SplashActivity splashActivity){
        try {
            _conn = conn;
            _splashActivity = splashActivity;

            // This runs before _app is assigned, but the listener bodies read _app only when an
            // event fires, not at registration.
            registerEventListeners();

            _app = (ObjData) splashActivity.getApplicationContext();
            replacements = _app.getEmojiMap();

            StanzaFilter filter = new StanzaTypeFilter(Message.class);

            // Registered last, so the replacement map and _app are set before processStanza can
            // run; the filter passes only Message stanzas, which keeps the cast in processStanza
            // valid.
            _conn.addAsyncStanzaListener(this, filter);

        }catch (Exception e){
            // Failures are only logged; if one happens before the listener is added, this receiver
            // never gets stanzas from the connection.
            System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
        }
    }

    @Override
    public void processStanza(Stanza packet)  {
        try {
            Message msg = (Message) packet;
            // Stanzas without a sender are ignored, and only the two domains tested below are
            // handled.
            if(msg.getFrom()!=null){
                    if(msg.getFrom().getDomain().toString().equals("messenger.example")){
                        // Double quotes become single quotes and the stream namespace declaration
                        // is removed, so the substring checks below can match attribute values
                        // written with single quotes.
                        String stanza = msg.toXML().toString().replace("\"","'").replace(" xmlns:stream='http://etherx.jabber.org/streams'","");
                        System.out.println("Xml: "+stanza);
                        // A stanza with both a <c and a <url element takes only this branch; if it
                        // lacks the 'u:x:image' marker or the URL prefix, nothing is delivered and
                        // its body is never read as text.
                        if (stanza.contains("<c") && stanza.contains("<url")) {
                            if (stanza.contains("'u:x:image'")) {
                                String url = stanza.substring(stanza.indexOf("<url>"));
                                url = url.substring(0, url.indexOf("</url>")).replace("<url>", "");
                                System.out.println("Image Url: " + url);
                                if (url.startsWith("http://messenger.example/")) {
                                    receiveMessage(null, true, url, "u:x:image", msg.getFrom().getLocalpartOrNull().toString(), "", msg.getStanzaId());
                                }
                            }
                        } else {
                            if (msg.getBody() != null && !msg.getBody().equals("")) {
                               String stripped = msg.getBody();
                                // Keys are replaced one at a time in HashMap iteration order,
                                // which is unspecified, so when keys overlap the result can depend
                                // on that order.
                                for (Map.Entry<String, String> entry : replacements.entrySet()) {
                                    if(stripped.contains(entry.getKey())){
                                        stripped = stripped.replace(entry.getKey(), entry.getValue());
                                    }
                                }

                                // A sender with a local part gets only chat-type messages
                                // delivered, keyed by that local part; a bare-domain sender with
                                // no resource is shown under the fixed name Messenger Team with an
                                // empty stanza id.
                                if (msg.getFrom().hasLocalpart()) {
                                    String from_contact_id = msg.getFrom().getLocalpartOrNull().toString();
                                    if (msg.getType().equals(Message.Type.chat)) {
                                        receiveMessage(stripped, false, null, null, from_contact_id, "", msg.getStanzaId());
                                    }
                                } else {
                                    if (msg.getFrom().hasNoResource()) {
                                        receiveMessage(stripped, false, null, null, "Messenger Team", "", "");
                                    }
                                }
                            }
                        }
                    }else if(msg.getFrom().getDomain().toString().equals("conference.messenger.example")){
                        if (msg.getBody() != null && !msg.getBody().equals("")) {
                            String stripped = msg.getBody();
                            for (Map.Entry<String, String> entry : replacements.entrySet()) {
                                if(stripped.contains(entry.getKey())){
                                    stripped = stripped.replace(entry.getKey(), entry.getValue());
                                }
                            }
                            // Only chat-type messages from the room domain are delivered, which in
                            // a multi-user chat are private messages from an occupant.
                            if(msg.getType().equals(Message.Type.chat)){
                                try {
                                    // Room messages are skipped entirely while _app.isLoaded() is
                                    // true.
                                    if(!_app.isLoaded()) {
                                        // The room JID is rebuilt from the sender's local part,
                                        // and the occupant's presence in that room yields the
                                        // occupant's real JID, whose local part is checked against
                                        // the blocked ids.
                                        final MultiUserChat chat = MultiUserChatManager.getInstanceFor(_conn).getMultiUserChat(JidCreate.entityBareFrom(msg.getFrom().getLocalpartOrNull() + "@conference.messenger.example"));

                                        final MUCUser mucUser = MUCUser.from(chat.getOccupantPresence(msg.getFrom().asEntityFullJidIfPossible()));
                                        if(!(_app.getBlockedIds().contains(mucUser.getItem().getJid().getLocalpartOrNull().toString()))){
                                            // Kept for the displayed receipt sent when the private chat is read.
                                            _app.jid = msg.getFrom();
                                            _app.lastStanzaId = msg.getStanzaId();
                                            receiveMessage(stripped, false, null, null, msg.getFrom().getLocalpartOrNull() + "@conference.messenger.example/" + mucUser.getItem().getJid().getLocalpartOrNull(), msg.getFrom().getLocalpartOrNull().toString(),msg.getStanzaId());
                                        }
                                    }
                                }catch (Exception e){
                                    // A failed occupant lookup drops only this message.
                                    System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
                                }

                            }
                        }
                    }


            }
        }catch (Exception e){
            System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void receiveMessage(String message, boolean isImage, String imageUrl, String imageName, String from_contact_id,
                             final String nickname, String stanzaId){
        try {
            // Uses a 12-hour clock with an AM/PM marker, e.g. 03:07 PM; the same string becomes
            // the stored message time and the entry's avatarUrl.
            String currentTime = (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());
            ArrayList<StatusInfo> status_array = _app.getBuddies();
            String status = "pending";
            // The status comes from the first buddy whose name equals the contact id, and stays
            // pending when none matches.
            for (StatusInfo room : status_array) {

                if(room.getName().equals(from_contact_id)){
                    status = room.getStatus();
                    break;
                }
            }

            // The entry's fields carry message data: nickname holds the text or Image, muted marks
            // an image, groupName the image name, lastMessage the buddy status, subtitle the
            // stanza id and avatarUrl the time.
            ContactEntry entry = new ContactEntry();
            entry.setJid(from_contact_id);

            if(isImage){
                entry.setMuted(true);
                entry.loadImage(imageUrl);
                entry.setGroupName(imageName);
                entry.setNickname("Image");

            }else {
                entry.setMuted(false);
                entry.setNickname(message);
            }

            entry.setLastMessage(status);
            // The unread count of 1 survives only for a sender new to the contact list;
            // updateConversation overwrites it on existing entries.
            entry.setUnreadCount(1);
            entry.setSubtitle(stanzaId);
            entry.setAvatarUrl(currentTime);
            entry.setSelected(true);
            entry.setTyping(true);

            // The message is stored before the conversation list and notification are updated.
            storeMessage(message,isImage,imageUrl,imageName,from_contact_id,currentTime,stanzaId);
            updateConversation(entry,from_contact_id,nickname);
        }catch (Exception e){
            System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
        }

    }
    /**
     * Appends one ContactInfo to the application's message list and saves the whole list back
     * along with the stanza id.
     */
    private void storeMessage(String message, boolean isImage, String imageUrl, String imageName, String from_contact_id,
                                     String currentTime, String stanzaId){
        try {
            ArrayList<ContactInfo> messageArray = _app.getMessages();

            ContactInfo info = new ContactInfo();

            // Here the unread flag marks an image message, not read state; title holds the contact
            // id and email holds the stanza id.
            if(isImage) {
                info.setUnread(true);
                info.loadImage(imageUrl);
                info.setAvatarName(imageName);
                info.setName("Image");
            }else{
                info.setUnread(false);
                info.setName(message);
            }

            info.setTitle(from_contact_id);
            info.setSubtitle(currentTime); //subtitle is the message time
            info.setVisible(true);
            info.setEmail(stanzaId);

            messageArray.add(info);

            // Room-occupant ids, which contain the room domain, are saved through
            // setMessagesAndNotify, and direct chats through setMessages.
            if(from_contact_id.contains("conference.messenger.example")) {
                _app.setMessagesAndNotify(messageArray, stanzaId);
            }else{
                _app.setMessages(messageArray, stanzaId);
            }
        }catch (Exception e){
            System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private void updateConversation(ContactEntry entry, String from_contact_id, String nickname){
        try {
            // The unread sender list gains one entry per received message, so counting the
            // sender's occurrences gives that sender's unread total: a third message from bob,
            // with two already listed, gives 3.
            ArrayList<String> contactArray = _app.getUnreadSenderIds();
            _app.addFavorite(from_contact_id);


            ArrayList<ContactEntry> contactList = _app.getContactList();

            contactArray.add(from_contact_id);
            _app.setUnreadSenderIds(contactArray);

            int count = 0;

            for (Object ob : contactArray) {
                if(ob.equals(from_contact_id)) {
                    count++;
                }
            }
            //Show Message Notification
            try {
                // There is no notification when the sender id equals this account's local part;
                // room-occupant ids take the private-message path, with the room name passed as
                // nickname.
                if (!from_contact_id.equals(_conn.getUser().getLocalpart().toString())) {
                    if(from_contact_id.contains("conference.messenger.example")){
                        _splashActivity.addPrivateMessage(from_contact_id);
                        _splashActivity.showPrivateMessageNotification(from_contact_id, nickname, false);
                    }else{
                        _splashActivity.addMessage(from_contact_id);
                        _splashActivity.showMessageNotification(from_contact_id, false);
                    }

                }
            }catch (Exception e){
                // A notification failure is logged and the contact list is still updated.
                System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
            }
            boolean existsInList=false;

            // A matching entry is refreshed and moved to index 0; the entries before it shift up
            // by one, so k+1 is still the next unvisited index and each match moves once.
            for (int k = 0; k < contactList.size(); k++) {
                if (contactList.get(k).getJid().equals(from_contact_id)) {
                    contactList.get(k).setAvatarUrl(entry.getAvatarUrl());
                    contactList.get(k).setNickname(entry.getNickname());
                    // The media tag the conversation list reads goes with the text.
                    contactList.get(k).setMuted(entry.isMuted());
                    contactList.get(k).setGroupName(entry.getGroupName());
                    // count replaces the stored unread total rather than adding to it.
                    contactList.get(k).setUnreadCount((count));
                    contactList.get(k).setSelected(entry.isSelected());
                    contactList.get(k).setLastMessage(entry.getLastMessage());

                    ContactEntry obj = contactList.get(k);

                    contactList.remove(k);
                    contactList.add(0, obj);
                    existsInList=true;
                }
            }

            // A sender not yet listed is inserted at the top as the new entry, which keeps unread
            // count 1.
            if(!existsInList){
                contactList.add(0,entry);
                System.out.println("ADDED");
            }

            _app.setContactList(contactList);
            // Avatars are loaded for the whole list read back from the application, not only for
            // this sender.
            loadAvatars(_app.getContactList(), nickname);

        }catch (Exception e){
            System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
        }

    }

    /**
     * loadVCard waits for a server reply for each contact, so the loop runs on its own thread
     * instead of the stanza callback; icons are set on the shared list objects and the list is
     * saved after each one.
     */
    private void loadAvatars(final ArrayList<ContactEntry> contactList, final String nickname){
        Thread th = new Thread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void run() {
                try {

                    for(int k=0; k<contactList.size(); k++) {
                        String jid = contactList.get(k).getJid();
                        String jid_local = jid.replace(nickname+"@conference.messenger.example/", "")+"@messenger.example";
                        VCard vCard = VCardManager.getInstanceFor(_conn).loadVCard(JidCreate.entityBareFrom(jid_local));

                        // Entries whose vCard has no avatar keep their current icon.
                        if(vCard.getAvatar()!=null){
                            byte[] imageAvatar = vCard.getAvatar();
                            Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageAvatar, 0, imageAvatar.length);

                            RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(_splashActivity.getResources(), originalBitmap);

                            contactList.get(k).setIcon(avatar);
                            _app.setContactList(contactList);
                        }

                    }



                }catch (Exception e){
                    // One try block covers the whole loop, so a failure for one contact stops
                    // avatar loading for every later contact in the list.
                    System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
                }

            }
        });
        th.start();

    }
    @Override
    protected String doInBackground(String... strings) {
        // Does no work; messages are handled in the asynchronous stanza listener callback, not
        // through AsyncTask execution.
        return null;
    }

    private void registerEventListeners() {
        MessageEventManager manager = MessageEventManager.getInstanceFor(_conn);
        // Delivered and displayed events from the other side pass the event name and packet id to
        // the application; composing, offline and cancelled events are ignored.
        manager.addMessageEventNotificationListener(new MessageEventNotificationListener() {

            @Override
            public void deliveredNotification(Jid to, String packetID) {
                System.out.println("DELIVERED");

                _app.notifyChatMessage("delivered", packetID);
            }


            @Override
            public void displayedNotification(Jid to, String packetID) {
                _app.notifyChatMessage("displayed", packetID);
            }

            @Override
            public void composingNotification(Jid from, String packetID) {

            }

            @Override
            public void offlineNotification(Jid from, String packetID) {

            }

            @Override
            public void cancelledNotification(Jid from, String packetID) {

            }




        });
        // A delivered request is answered at once with a delivered notification and an offline
        // request with a cancelled notification; displayed and composing requests get no reply
        // here.
        manager.addMessageEventRequestListener(new MessageEventRequestListener(){


            @Override
            public void deliveredNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {
                try {
                    messageEventManager.sendDeliveredNotification(from, packetID);
                }catch (Exception e){
                    System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
                }

            }

            @Override
            public void displayedNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {

            }

            @Override
            public void composingNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {

            }

            @Override
            public void offlineNotificationRequested(Jid from, String packetID, MessageEventManager messageEventManager) {
                try {
                    messageEventManager.sendCancelledNotification(from, packetID);
                }catch (Exception e){
                    System.err.println(MessageReceiver.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" +"Ex: "+ e);
                }
            }
        });



    }


}
