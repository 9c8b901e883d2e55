/*
 * Checks one-to-one chat between the app, logged in as me, and a buddy account driven through its
 * own Smack connection on the local server. loginPair creates both accounts, makes the buddy
 * record every message with a body and every displayed event, and logs the app into the tabs
 * screen; openChat and fromBuddy then act for the two sides, while row, text and drawableRes read
 * rendered list rows. displayed and buddyGot are filled on Smack listener threads and read from
 * the test thread, which is why they are copy-on-write lists and why checks poll through
 * LocalServer.waitFor. The tests cover reading and notifications, sending with receipt ticks,
 * emoticons and image messages both ways.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.adi.Private.PrivateChatActivity;

/** One-to-one chat (issue 4): the app's PrivateChatActivity and MessageReceiver against a buddy's own connection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivateChatTest {
    /**
     * Expected rendering of the typed text "hi :D" after the app's emoticon replacement; rows and
     * the saved conversation text are compared with it.
     */
    private static final String SMILE = "hi \uD83D\uDE00";
    private XMPPTCPConnection buddy;
    /**
     * Local parts of the two accounts, set by loginPair.
     */
    private String me, him;
    /**
     * The app's ObjData, assigned once a test reaches login or opens a chat; tearDown skips it
     * while null.
     */
    private ObjData app;
    /**
     * Stanza ids of displayed events that reach the buddy.
     */
    private final List<String> displayed = new CopyOnWriteArrayList<>();
    /**
     * Messages with a body that reach the buddy; bodyless stanzas such as events are filtered out,
     * so the size counts real messages only.
     */
    private final List<Message> buddyGot = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        if (app != null && app.getXmppConnection() != null) {
            app.getXmppConnection().disconnect();
        }
        if (buddy != null) {
            buddy.disconnect();
        }
    }

    /** Two accounts: the app logs in as me, the buddy has its own connection and records what reaches it. */
    private TabActivity loginPair() throws Exception {
        me = LocalServer.newUser("pcme");
        him = LocalServer.newUser("pchim");
        LocalServer.register(me, "secret1");
        LocalServer.register(him, "secret1");
        buddy = LocalServer.login(him, "secret1");
        buddy.addAsyncStanzaListener(s -> buddyGot.add((Message) s), s -> s instanceof Message && ((Message) s).getBody() != null);
        // Only displayed events are recorded; the other callbacks are empty because no test checks
        // them.
        MessageEventManager.getInstanceFor(buddy).addMessageEventNotificationListener(new MessageEventNotificationListener() {
            public void deliveredNotification(Jid from, String id) { }
            public void displayedNotification(Jid from, String id) { displayed.add(id); }
            public void composingNotification(Jid from, String id) { }
            public void offlineNotification(Jid from, String id) { }
            public void cancelledNotification(Jid from, String id) { }
        });
        // The buddy's listeners are in place before the app logs in, so nothing the app sends
        // afterwards is missed.
        TabActivity tabs = Screens.loginToTabs(me, "secret1");
        app = (ObjData) RuntimeEnvironment.getApplication();
        return tabs;
    }

    /** Opens the chat as ContactsFragment does: current user set, extras userID and userStatus. */
    private ActivityController<PrivateChatActivity> openChat(String user, String status) {
        app = (ObjData) RuntimeEnvironment.getApplication();
        // Marks this buddy's chat as the open one; the first test shows that notifications are
        // held back while it is set and come back once a pause clears it.
        app.setCurrentUser(user);
        Intent intent = new Intent(app, PrivateChatActivity.class).putExtra("userID", user).putExtra("userStatus", status);
        // setup runs create, start, resume and makes the window visible, so the chat is fully on
        // screen when returned.
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
    }

    /** A chat message from the buddy, asking for delivered and displayed events as the app does. */
    private Message fromBuddy(String body, ExtensionElement extension) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(me + "@" + LocalServer.DOMAIN), Message.Type.chat);
        message.setBody(body);
        // Asks for delivered and displayed events but not offline or composing ones; the app
        // answers the displayed request when the message is read.
        MessageEventManager.addNotificationsRequests(message, false, true, true, false);
        if (extension != null) {
            message.addExtension(extension);
        }
        buddy.sendStanza(message);
        // Returned so a test can match its stanza id against the displayed list.
        return message;
    }

    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // No recycled view is passed, so each call reflects the adapter's current data.
        return adapter.getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int drawableRes(View view, int id, int side) {
        // getCompoundDrawables orders left, top, right, bottom: side 0 is the left drawable and 2
        // the right one.
        Drawable drawable = ((TextView) view.findViewById(id)).getCompoundDrawables()[side];
        // The resource id the drawable was inflated from, or 0 when that side has none, as for a
        // plain text row.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void openChatShowsConversationMarksReadAndLeavingLetsNotificationsThrough() throws Exception {
        TabActivity tabs = loginPair();
        Message hello = fromBuddy("hello there", null);
        ListView history = tabs.findViewById(R.id.list_chat);
        // Waits for both the conversation row and notification id 0, which the app posts for the
        // unread incoming message.
        LocalServer.waitFor("conversation row and notification", 10000,
                () -> history.getAdapter() != null && history.getAdapter().getCount() == 1 && shadowOf(notifications()).getNotification(0) != null);
        View conversation = row(history, 0);
        assertEquals(him, text(conversation, R.id.history_id_text));
        assertEquals("hello there", text(conversation, R.id.history_msg_text));
        // The conversation row counts one unread message.
        assertEquals("1", text(conversation, R.id.history_msg_count));

        shadowOf(app).clearNextStartedActivities();
        // Clicking the row starts PrivateChatActivity; the captured intent is then launched by
        // hand through its whole lifecycle.
        history.performItemClick(conversation, 0, 0);
        ActivityController<PrivateChatActivity> chat = Robolectric.buildActivity(PrivateChatActivity.class,
                Screens.nextStarted("private chat", 5000)).setup();
        PrivateChatActivity activity = chat.get();
        assertEquals(him, text(activity.getWindow().getDecorView(), R.id.chat_toolbar_text));
        assertEquals("pending", text(activity.getWindow().getDecorView(), R.id.userActionStatus));
        ListView rows = activity.findViewById(R.id.msgview);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("hello there", text(row(rows, 0), R.id.msg_body));
        // Opening the chat cancels the notification posted for the buddy's message.
        assertNull(shadowOf(notifications()).getNotification(0));
        LocalServer.waitFor("displayed event at the buddy", 10000, () -> displayed.contains(hello.getStanzaId()));

        // Pausing clears the current user, so the next message from the buddy notifies again.
        chat.pause();
        assertNull(app.getCurrentUser());
        fromBuddy("are you there", null);
        LocalServer.waitFor("notification after leaving", 10000, () -> shadowOf(notifications()).getNotification(0) != null);
    }

    @Test
    public void sendTextReachesBuddyAndTicksFollowItsEvents() throws Exception {
        loginPair();
        PrivateChatActivity activity = openChat(him, "online").get();
        TextView input = activity.findViewById(R.id.msg);
        // Whitespace-only text must not be sent; only the second click may reach the buddy, which
        // the size checks on buddyGot enforce.
        input.setText("   ");
        activity.findViewById(R.id.send).performClick();
        input.setText("hi :D");
        activity.findViewById(R.id.send).performClick();

        LocalServer.waitFor("message at the buddy", 10000, () -> buddyGot.size() == 1);
        Message got = buddyGot.get(0);
        assertEquals("hi :D", got.getBody());
        assertEquals(Message.Type.chat, got.getType());
        ListView rows = activity.findViewById(R.id.msgview);
        LocalServer.waitFor("own row", 5000, () -> rows.getAdapter().getCount() == 1);
        assertEquals(SMILE, text(row(rows, 0), R.id.msg_body));
        // The right-hand drawable of the time label is the single blue tick once the message has
        // gone out.
        assertEquals(R.drawable.ic_done_blue_12dp, drawableRes(row(rows, 0), R.id.msg_time, 2));
        // The conversation entry keeps the buddy as jid and the last text, with emoticons
        // replaced, as nickname.
        assertEquals(him, app.getContactList().get(0).getJid());
        assertEquals(SMILE, app.getContactList().get(0).getNickname());

        Jid mine = JidCreate.entityBareFrom(me + "@" + LocalServer.DOMAIN);
        // Delivery reported for the received stanza id turns the tick into the double one; the
        // displayed event below turns it into the seen icon.
        MessageEventManager.getInstanceFor(buddy).sendDeliveredNotification(mine, got.getStanzaId());
        LocalServer.waitFor("delivered tick", 10000,
                () -> drawableRes(row(rows, 0), R.id.msg_time, 2) == R.drawable.ic_done_all_blue_12dp);
        MessageEventManager.getInstanceFor(buddy).sendDisplayedNotification(mine, got.getStanzaId());
        LocalServer.waitFor("seen tick", 10000,
                () -> drawableRes(row(rows, 0), R.id.msg_time, 2) == R.drawable.ic_seen_blue_12dp);
        // Processing the events caused no second copy of the message to be sent.
        assertEquals(1, buddyGot.size());
    }

    @Test
    public void liveTextShowsWithEmoticonsAndIsSeenAtOnce() throws Exception {
        loginPair();
        PrivateChatActivity activity = openChat(him, "online").get();
        ListView rows = activity.findViewById(R.id.msgview);
        Message hi = fromBuddy("hi :D", null);
        // With the chat open, the message appears live as a row, is marked displayed straight away
        // and raises no notification 0.
        LocalServer.waitFor("live row", 10000, () -> rows.getAdapter().getCount() == 1);
        assertEquals(SMILE, text(row(rows, 0), R.id.msg_body));
        LocalServer.waitFor("displayed event at the buddy", 10000, () -> displayed.contains(hi.getStanzaId()));
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void conversationListLabelsLiveImageMessages() throws Exception {
        TabActivity tabs = loginPair();
        ListView history = tabs.findViewById(R.id.list_chat);
        fromBuddy("first", null);
        LocalServer.waitFor("text row", 10000, () -> history.getAdapter() != null && history.getAdapter().getCount() == 1
                && "first".equals(text(row(history, 0), R.id.history_msg_text)));
        // The URL is also the message body; the conversation list must show the "Image" label and
        // icon instead of it.
        String url = "http://" + LocalServer.DOMAIN + "/missing-" + him + ".jpg";
        // Extension element c in the app's image namespace with type u:x:image and a url child,
        // the form the app sends itself (see the sending test below).
        fromBuddy(url, StandardExtensionElement.builder("c", "urn:xmpp:galdevex:image")
                .addAttribute("type", "u:x:image").addElement("url", url).build());
        LocalServer.waitFor("image label", 20000, () -> drawableRes(row(history, 0), R.id.history_msg_text, 0) == R.drawable.ic_image);
        assertEquals("Image", text(row(history, 0), R.id.history_msg_text));
        fromBuddy("after", null);
        LocalServer.waitFor("text after the image", 10000, () -> "after".equals(text(row(history, 0), R.id.history_msg_text)));
        // A later text replaces the label and removes the left icon, which drawableRes reports as
        // 0.
        assertEquals(0, drawableRes(row(history, 0), R.id.history_msg_text, 0));
    }

    private static int imageWidth(View row) {
        Drawable image = ((ImageView) row.findViewById(R.id.image_view)).getDrawable();
        // 0 while no image is set; otherwise the width of the rounded bitmap, which is positive
        // only once the download has finished.
        return image == null ? 0 : ((RoundedBitmapDrawable) image).getBitmap().getWidth();
    }

    @Test
    public void sendImageUploadsItAndItsFormShowsAsImageRowThatSaves() throws Exception {
        loginPair();
        // Waits until remote configuration has supplied an http upload address, which the send
        // relies on.
        LocalServer.waitFor("remote config", 10000, () -> RemoteConfig.uploadImage.startsWith("http://"));
        PrivateChatActivity activity = openChat(him, "online").get();
        activity.findViewById(R.id.image_btn).performClick();
        // The image button opens a chooser for a result; the result is fed back below as if a file
        // had been picked.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // a real PNG, though Robolectric's MediaStore reads any picked image as a 100x100 bitmap
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(png.toByteArray());
        }
        // Hands the picked file's URI to the activity's result handling, which opens the preview
        // dialog checked next.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("Send to: " + him, text(preview.getWindow().getDecorView(), R.id.sender_title));
        preview.findViewById(R.id.send_btn).performClick();

        LocalServer.waitFor("image message at the buddy", 30000, () -> buddyGot.size() == 1);
        Message got = buddyGot.get(0);
        // Turns quotes into single ones and drops the stream namespace declaration that may appear
        // in the serialised form, so plain substring searches work.
        String xml = got.toXML().toString().replace("\"", "'").replace(" xmlns:stream='http://etherx.jabber.org/streams'", "");
        assertTrue(xml, xml.contains("<c") && xml.contains("'u:x:image'"));
        // The URL lies between "<url>" and "</url>"; +5 skips the five characters of the opening
        // tag.
        String url = xml.substring(xml.indexOf("<url>") + 5, xml.indexOf("</url>"));
        assertTrue(url, url.startsWith("http://" + LocalServer.DOMAIN + "/") && url.endsWith(".jpg"));
        ListView rows = activity.findViewById(R.id.msgview);
        LocalServer.waitFor("own image row, downloaded", 10000, () -> rows.getAdapter().getCount() == 1 && imageWidth(row(rows, 0)) > 0);
        // The conversation entry records the image type in groupName.
        assertEquals("u:x:image", app.getContactList().get(0).getGroupName());

        // the buddy's app gets this very form: sent back, it shows as an incoming image row
        fromBuddy(url, got.getExtension("c", "urn:xmpp:galdevex:image"));
        // Row 1, after the own image at row 0, must be the incoming image and must also finish
        // downloading.
        LocalServer.waitFor("incoming image row", 10000, () -> rows.getAdapter().getCount() == 2 && imageWidth(row(rows, 1)) > 0);
        // Tapping the image opens a viewer naming the sender; its save button toasts the saved
        // path after the "Image saved: " prefix.
        row(rows, 1).findViewById(R.id.image_view).performClick();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(him, text(shown.getWindow().getDecorView(), R.id.tv_user_id));
        shown.findViewById(R.id.iv_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Image saved: "));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("Image saved: ".length()));
        assertTrue(saved.length() > 0);
        // The upload URL ends in .jpg, yet the saved file must be named .png, so the name is
        // expected to follow the image's content rather than the URL.
        assertTrue("saved as the PNG it is: " + saved.getName(), saved.getName().endsWith(".png"));
    }
}
