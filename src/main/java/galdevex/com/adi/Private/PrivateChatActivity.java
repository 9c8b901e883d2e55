package galdevex.com.adi.Private;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.adi.Private.adapter.MessageAdapter;
import galdevex.com.adi.Private.dialogs.SendImageDialog;
import galdevex.com.adi.Private.dialogs.WaitDialog;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.adi.session.CallState;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.chat.RemoteConfig;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.impl.JidCreate;

/**
 * One-to-one chat with a buddy. Callers pass the extras "userID" (the buddy's local part) and
 * "userStatus" (the buddy's presence mode) and call ObjData.setCurrentUser first. The rows come
 * from ObjData's message list through MessageAdapter, which this screen registers as the chat
 * callback, so MessageReceiver's new messages and delivery events reach it. Outgoing rows use the
 * same ContactInfo form as XmppLoginTask's archive replay: visible false, email the stanza id and
 * phone the delivery state.
 */
public class PrivateChatActivity extends AppCompatActivity implements View.OnClickListener {

    // Chat/users
    ListView messageList;
    EmojiconEditText messageInput;
    Toolbar toolbar;
    ImageView imageButton, sendButton, modeIcon;
    EmojiconTextView toolbarText, userActionStatus;
    RoundedImageView userAvatar;

    // Adaptor
    private MessageAdapter adapter;

    // Vars
    String userId, userStatus;

    // Misc.
    ObjData objData;
    SplashActivity splashActivity;
    AbstractXMPPConnection connection;
    private int pickImageRequest = 1;
    /**
     * Rows of the current adapter that were already on screen, so only rows added later get a
     * displayed event.
     */
    private int shownRows = 0;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_chat);
        try {
            objData = (ObjData) getApplicationContext();
            connection = objData.getXmppConnection();
            splashActivity = objData.getSplashActivity();

            // Both extras come from ContactsFragment or ChatFragment.
            userId = getIntent().getExtras().getString("userID");
            userStatus = getIntent().getExtras().getString("userStatus");

            initViews();
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * The adapter is built again each time the screen becomes visible, so it is the registered
     * chat callback and holds every message stored while another screen was in front.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            adapter = new MessageAdapter(this, userId);
            messageList.setAdapter(adapter);
            shownRows = adapter.getCount();
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (resumed) {
                        acknowledgeNewRows();
                    }
                }
            });

            userStatus = currentStatus();
            showMode(userStatus);

            // Marks as read
            markAsRead();
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        try {
            // While this chat is in front, SplashActivity shows no notification for this buddy.
            objData.setCurrentUser(userId);
            acknowledgeNewRows();
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        try {
            // Leaving the chat lets notifications from this buddy through again.
            objData.setCurrentUser(null);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    private void initViews() {
        try {
            toolbar = findViewById(R.id.chat_toolbar);
            messageInput = findViewById(R.id.msg);
            toolbarText = findViewById(R.id.chat_toolbar_text);
            userActionStatus = findViewById(R.id.userActionStatus);
            modeIcon = findViewById(R.id.user_mode);
            userAvatar = findViewById(R.id.user_avatar);
            userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userAvatar.setCornerRadius(10);
            userAvatar.mutateBackground(true);
            userAvatar.setOval(true);
            imageButton = findViewById(R.id.image_btn);
            sendButton = findViewById(R.id.send);
            messageList = findViewById(R.id.msgview);

            // Events
            sendButton.setOnClickListener(this);
            imageButton.setOnClickListener(this);

            // Toolbar
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            toolbarText.setText(userId);
            showMode(userStatus);

            // Loads user avatar
            new Thread(new Runnable() {
                public void run() {
                    loadUserAvatar();
                }
            }).start();
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * A buddy without a vCard photo keeps the default avatar.
     */
    private void loadUserAvatar() {
        try {
            VCard vCard = VCardManager.getInstanceFor(connection)
                    .loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));
            if (vCard.getAvatar() != null) {
                byte[] imageByte = vCard.getAvatar();
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                final RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                roundDrawable.setDither(true);
                roundDrawable.setAntiAlias(true);
                roundDrawable.setFilterBitmap(true);
                runOnUiThread(new Runnable() {
                    public void run() {
                        userAvatar.setImageDrawable(roundDrawable);
                    }
                });
            }
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * The buddy's mode from the buddy list, or the mode passed in when the buddy is not listed.
     */
    private String currentStatus() {
        try {
            for (StatusInfo info : objData.getBuddies()) {
                if (userId.equals(info.getName()) && info.getStatus() != null) {
                    return info.getStatus();
                }
            }
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return userStatus;
    }

    private void showMode(String mode) {
        if (mode == null) return;
        userActionStatus.setText(mode);
        switch (mode.toLowerCase()) {
            case "online":
                modeIcon.setImageResource(R.drawable.ic_online_16dp);
                break;
            case "away":
                modeIcon.setImageResource(R.drawable.ic_away_16dp);
                break;
            case "chat":
                modeIcon.setImageResource(R.drawable.ic_chat_blue_16dp);
                break;
            case "dnd":
                modeIcon.setImageResource(R.drawable.ic_dnd_16dp);
                break;
            case "offline":
                modeIcon.setImageResource(R.drawable.ic_offline_16dp);
                break;
            case "xa":
                modeIcon.setImageResource(R.drawable.ic_xa_green_16dp);
                break;
            default:
                modeIcon.setImageResource(R.drawable.ic_pending_16dp);
                break;
        }
    }

    /**
     * Clears this buddy's message notification and tells the buddy which of its messages were
     * seen: the unread ones, counted by the sender ids MessageReceiver keeps in ObjData.
     */
    private void markAsRead() {
        try {
            splashActivity.removeMessage(userId);
            splashActivity.showMessageNotification(userId, true);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        try {
            int unread = 0;
            for (String key : objData.getUnreadSenderIds()) {
                if (userId.equals(key)) unread++;
            }
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<ContactInfo> messages = objData.getMessages();
            for (int i = messages.size() - 1; i >= 0 && unread > 0; i--) {
                ContactInfo info = messages.get(i);
                if (userId.equals(info.getTitle()) && info.isVisible()) {
                    ids.add(info.getEmail());
                    unread--;
                }
            }
            sendDisplayed(ids);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Incoming rows that arrived while the chat is in front are seen at once.
     */
    private void acknowledgeNewRows() {
        try {
            if (adapter == null) return;
            ArrayList<String> ids = new ArrayList<>();
            for (int i = shownRows; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).isVisible()) {
                    ids.add(adapter.getItem(i).getEmail());
                }
            }
            shownRows = adapter.getCount();
            sendDisplayed(ids);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * XEP-0022 displayed events for the given stanza ids; the buddy's screen turns them into the
     * seen tick.
     */
    private void sendDisplayed(final ArrayList<String> ids) {
        if (ids.isEmpty()) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    MessageEventManager manager = MessageEventManager.getInstanceFor(connection);
                    for (String id : ids) {
                        if (id != null && !id.isEmpty()) {
                            manager.sendDisplayedNotification(JidCreate.entityBareFrom(userId + "@messenger.example"), id);
                        }
                    }
                } catch (Exception ex) {
                    System.err.println(PrivateChatActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.private_chat_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_call) {
            startCall();
        } else if (itemId == R.id.action_view_profile) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("userID", userId);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Sinch user id is the bare address. With a call already running, CallingActivity shows
     * that call instead.
     */
    private void startCall() {
        try {
            CallState.callPartner = userId + "@messenger.example";
            startActivity(new Intent(this, CallingActivity.class));
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (view.getId() == R.id.send) {
                final String text = messageInput.getText().toString();
                // Blank input sends nothing. Sending runs on a worker thread because sendStanza
                // writes to the network.
                if (!text.trim().isEmpty()) {
                    messageInput.setText("");
                    new Thread(new Runnable() {
                        public void run() {
                            sendText(text);
                        }
                    }).start();
                }
            } else if (view.getId() == R.id.image_btn) {
                pickImage();
            }
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    private Message newMessage() throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(userId + "@messenger.example"), Message.Type.chat);
        // Asks the buddy's client for delivered and displayed events (the ticks).
        MessageEventManager.addNotificationsRequests(message, false, true, true, false);
        return message;
    }

    /**
     * The row is stored before the stanza goes out, so a delivered event can always find it. It
     * shows the text with emoticons replaced, as the archive replay does.
     */
    private void sendText(String text) {
        String stanzaId = null;
        try {
            String time = (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());
            Message message = newMessage();
            message.setBody(text);
            stanzaId = message.getStanzaId();

            ContactInfo info = new ContactInfo();
            info.setUnread(false);
            info.setName(replaceEmoticons(text));
            storeRow(info, time, stanzaId);

            connection.sendStanza(message);
            updateConversation(replaceEmoticons(text), false, time);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            sendFailed(stanzaId, "Message not sent, Something is not right");
        }
    }

    /**
     * The image message has the form MessageReceiver and the archive replay read: a "c" element
     * with 'u:x:image' and the uploaded address in "url". The body carries the address for other
     * clients.
     */
    private void sendImageMessage(String url) {
        String stanzaId = null;
        try {
            String time = (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());
            Message message = newMessage();
            message.setBody(url);
            message.addExtension(StandardExtensionElement.builder("c", "urn:xmpp:galdevex:image")
                    .addAttribute("type", "u:x:image")
                    .addElement("url", url)
                    .build());
            stanzaId = message.getStanzaId();

            ContactInfo info = new ContactInfo();
            info.setUnread(true);
            info.setAvatarName("u:x:image");
            info.setName("Image");
            info.loadImage(url);
            storeRow(info, time, stanzaId);

            connection.sendStanza(message);
            updateConversation("Image", true, time);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            sendFailed(stanzaId, "Image not sent, Something is not right");
        }
    }

    /**
     * Stores an outgoing (right-hand) row with the "sent" tick; setMessages makes the registered
     * MessageAdapter add exactly this row.
     */
    private void storeRow(ContactInfo info, String time, String stanzaId) {
        info.setTitle(userId);
        info.setSubtitle(time);
        info.setVisible(false);
        info.setEmail(stanzaId);
        info.setPhone("sent");
        ArrayList<ContactInfo> messages = objData.getMessages();
        messages.add(info);
        objData.setMessages(messages, stanzaId);
    }

    /**
     * A stored row whose stanza could not be sent loses its tick.
     */
    private void sendFailed(String stanzaId, final String text) {
        try {
            if (stanzaId != null) {
                objData.notifyChatMessage(null, stanzaId);
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PrivateChatActivity.this, text, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    private String replaceEmoticons(String text) {
        for (Map.Entry<String, String> entry : objData.getEmojiMap().entrySet()) {
            if (text.contains(entry.getKey())) {
                text = text.replace(entry.getKey(), entry.getValue());
            }
        }
        return text;
    }

    /**
     * Moves this buddy's conversation to the top of the chat list with the last text (or "Image"),
     * the time and the buddy's mode, as XmppLoginTask's chat summary does.
     */
    private void updateConversation(String preview, boolean isImage, String time) {
        try {
            ArrayList<ContactEntry> list = objData.getContactList();
            ContactEntry entry = null;
            for (int i = 0; i < list.size(); i++) {
                if (userId.equals(list.get(i).getJid())) {
                    entry = list.remove(i);
                    break;
                }
            }
            if (entry == null) {
                entry = new ContactEntry();
                entry.setJid(userId);
                for (StatusInfo info : objData.getBuddies()) {
                    if (userId.equals(info.getName())) entry.setIcon(info.getIcon());
                }
            }
            entry.setNickname(preview);
            entry.setAvatarUrl(time);
            entry.setMuted(isImage);
            entry.setGroupName(isImage ? "u:x:image" : null);
            entry.setLastMessage(currentStatus());
            entry.setUnreadCount(0);
            entry.setSelected(false);
            list.add(0, entry);
            objData.setContactList(list);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * ACTION_GET_CONTENT needs no storage permission from Android 10 on; older systems are asked
     * for read access first.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasStoragePermission()) {
            openImagePicker();
        } else {
            requestStoragePermission();
        }
    }

    private void openImagePicker() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), pickImageRequest);
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request code 200 must match the case in onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 200 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();
            } else {
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);
        if (requestCode == pickImageRequest && resultCode == RESULT_OK && imageIntent != null
                && imageIntent.getData() != null) {
            showSendImageDialog(imageIntent.getData());
        }
    }

    /**
     * SendImageDialog answers only the clicks given to it, so its cancel and send buttons are
     * wired here.
     */
    private void showSendImageDialog(final Uri imageUri) {
        try {
            final SendImageDialog dialog = new SendImageDialog(this, userId, imageUri);
            View content = dialog.getContentView();
            content.findViewById(R.id.cancel_btn).setOnClickListener(dialog);
            content.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    uploadImage(imageUri);
                }
            });
            dialog.show();
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Reads and encodes the picked image off the UI thread, then posts it to the upload address
     * from RemoteConfig.
     */
    private void uploadImage(final Uri imageUri) {
        final WaitDialog waitDialog = new WaitDialog(this, "Sending image...");
        waitDialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    final String encoded = encodeImage(bitmap);
                    final String fileName = "IMG" + System.currentTimeMillis() + ".jpg";
                    runOnUiThread(new Runnable() {
                        public void run() {
                            postImage(encoded, fileName, waitDialog);
                        }
                    });
                } catch (Exception ex) {
                    System.err.println(PrivateChatActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            waitDialog.dismiss();
                            Toast.makeText(PrivateChatActivity.this, "Can't read image", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The reply is the address of the stored image. Only addresses under the chat server's http
     * prefix are sent, since MessageReceiver drops any other.
     */
    private void postImage(final String encoded, final String fileName, final WaitDialog waitDialog) {
        try {
            StringRequest request = new StringRequest(Request.Method.POST, RemoteConfig.uploadImage, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    waitDialog.dismiss();
                    final String url = response.trim();
                    if (url.startsWith("http://messenger.example/")) {
                        new Thread(new Runnable() {
                            public void run() {
                                sendImageMessage(url);
                            }
                        }).start();
                    } else {
                        Toast.makeText(PrivateChatActivity.this, "Can't send image, Something is not right", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    waitDialog.dismiss();
                    Toast.makeText(PrivateChatActivity.this, "Can't send image, Something is not right", Toast.LENGTH_SHORT).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("userId", connection.getUser().getLocalpart().toString());
                    params.put("to", userId);
                    params.put("name", fileName);
                    params.put("image", encoded);
                    return params;
                }
            };
            Volley.newRequestQueue(this).add(request);
        } catch (Exception ex) {
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            waitDialog.dismiss();
            Toast.makeText(this, "Can't send image, Something is not right", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * JPEG in Base64.
     */
    private static String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
