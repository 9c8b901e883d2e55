/*
 * Runs a one-to-one chat with a single occupant of a group room over an XMPP connection taken from
 * the shared ObjData application object. onStart reads the room name and user id from the intent
 * and registers the conversation as ObjData's current user. It then builds the views, restores a
 * saved background and attaches a PrivateChatAdapter keyed by the occupant address. A send appends
 * a ContactInfo record to ObjData's message list, sends a chat stanza to the occupant resolved
 * through the room, marks the record sent and moves the conversation to the top of ObjData's
 * contact list. The options menu follows buddy and blocked state, and background images are
 * picked, cropped, shown and stored Base64-encoded in the default preferences.
 */
package galdevex.com.adi.Public.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.yalantis.ucrop.UCrop;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.ProfileActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.adi.ui.adapter.PrivateChatAdapter;
import galdevex.com.adi.dialogs.MessageDialog;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;

public class RoomPvtChatActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {

    // Chat/users
    ListView messageList;
    /**
     * Text typed here becomes the body of each sent message; every change also sends typing events
     * through the TextWatcher methods below.
     */
    EmojiconEditText messageInput;
    Toolbar toolbar;
    LinearLayout chatLayout;
    /**
     * emojiButton is handed to EmojIconActions in onStart; sendButton is the only view whose
     * clicks reach onClick.
     */
    ImageView emojiButton, sendButton;
    /**
     * toolbarText shows the room and user id; userActionStatus is cleared after every text change.
     */
    EmojiconTextView toolbarText, userActionStatus;
    /**
     * Filled from the user's vCard avatar on a worker thread, with the drawable posted back to the
     * UI thread.
     */
    RoundedImageView userAvatar;

    // Adaptor
    private PrivateChatAdapter adapter;

    // Vars
    String userId, roomName;

    // Misc.
    ContactInfo selectedMessage;
    /**
     * Application object, cast in onStart, holding the connection and the message, contact, buddy
     * and blocked lists shared with other screens. It is null before the first onStart, which
     * onStop checks.
     */
    ObjData objData;
    /**
     * Supplies the random suffix, 0 to 998, of composing and cancelled event ids.
     */
    Random random = new Random();
    /**
     * Taken from ObjData; markAsRead uses it to clear and redraw this conversation's
     * private-message notification.
     */
    SplashActivity splashActivity;
    /**
     * Counts list taps. A worker thread zeroes it 300 ms after each tap, and reaching 2 copies the
     * tapped message.
     */
    int tapCount = 0;
    /**
     * True while the input is empty or exactly one space; recomputed on every text change.
     */
    boolean inputEmpty = true;
    EmojIconActions emojiKeyboard;
    /**
     * Anchor for the permission snackbars and the emoji popup.
     */
    View rootView;
    /**
     * Connection taken from ObjData in onStart and used for every stanza, vCard lookup and event
     * notification in this class.
     */
    AbstractXMPPConnection connection;
    /**
     * Request code for the gallery chooser; onActivityResult tells it apart from
     * UCrop.REQUEST_CROP.
     */
    private int pickImageRequest = 1;

    /**
     * Resend is offered only for an own message whose record is still unsent (no status yet). The
     * long-pressed row becomes selectedMessage, which the three items act on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            // Items are dispatched by title in onContextItemSelected, so these strings must match
            // the cases there after lower-casing.
            menu.add(0, view.getId(), 0,"Copy username");
            menu.add(0, view.getId(), 1,"Copy message");
            // The long-pressed row's position comes from AdapterContextMenuInfo; selectedMessage
            // keeps this record until the next long press.
            selectedMessage = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (!selectedMessage.isVisible() && selectedMessage.getPhone() == null){
                menu.add(0, view.getId(), 2,"Resend");
            }
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Titles are lower-cased before matching, so 'Copy message' becomes 'copy message'. An
        // unmatched title falls through, and the event is still consumed by returning true.
        switch (menuItem.getTitle().toString().toLowerCase()) {
            case "resend":
                // Resend sends the old text (getName) as a new record with a new stanza id; the
                // unsent record stays in the list.
                sendMessage(roomName+"@conference.messenger.example/"+userId, selectedMessage.getName());
                break;
            case "copy message":
                copyMessage();
                break;
            case "copy username":
                copyUsername();
                break;
        }
        return true;
    }

    /**
     * Copies the selected record's body, getName; copyUsername copies getTitle instead.
     */
    private void copyMessage(){
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setPrimaryClip(ClipData.newPlainText("text", selectedMessage.getName()));
            Toast.makeText(getApplicationContext(), "Message copied to clipboard.", Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    /**
     * For records created in this class, getTitle is the full occupant address the message was
     * sent to.
     */
    private void copyUsername(){
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.setPrimaryClip(ClipData.newPlainText("text", selectedMessage.getTitle()));
            Toast.makeText(getApplicationContext(), "Username copied to clipboard.", Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything; the items are inflated afresh in
        // onPrepareOptionsMenu whenever the menu is prepared.
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Private-message notifications from this occupant are shown again once the chat is gone.
        if (objData != null) {
            objData.setCurrentUser(null);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ArrayList<StatusInfo> buddies;
        boolean isContactAdded = false;

        // Needs objData, which onStart sets.
        buddies = objData.getBuddies();

        // Clearing first keeps repeated preparations from stacking a second copy of the inflated
        // items.
        menu.clear();

        // A buddy is found by comparing each name with the bare user id; the loop stops at the
        // first match.
        for (StatusInfo item: buddies) {
            if (item.getName().equals(userId)){
                isContactAdded = true;
                break;
            }
        }

        // Four menus cover buddy or not against blocked or not. For example, a blocked buddy gets
        // the 'show' menu, and an unblocked stranger gets 'add buddy' with 'ignore'.
        if (isContactAdded){
            if (objData.getBlockedIds().contains(userId)){

                getMenuInflater().inflate(R.menu.room_pvt_chat_menu_tab_show, menu);
            }else {

                getMenuInflater().inflate(R.menu.room_pvt_chat_menu_tab_ignore, menu);
            }
        }else {
            if (objData.getBlockedIds().contains(userId)){

                getMenuInflater().inflate(R.menu.room_pvt_chat_menu_tab_add_buddy_show, menu);
            }else {

                getMenuInflater().inflate(R.menu.room_pvt_chat_menu_tab_add_buddy_ignore, menu);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();

        if (i == R.id.action_ignore_contact) {

            // The ignore item works as a toggle keyed on its title. MenuActionTask later sets that
            // title to 'Show' or 'Ignore', so the title carries the state between taps.
            if (item.getTitle().toString().toLowerCase().equals("ignore")) {

                // Show dialog
                MessageDialog dialog = new MessageDialog(toolbar.getContext(), "Ignoring...");
                dialog.show();

                // The blocked list changes at once; the dialog closes and the title changes only
                // about a second later, through MenuActionTask and DismissTask.
                objData.addBlocked(userId);

                // Keeps the item visible and retitles it 'Show', so the next tap takes the else
                // branch and unblocks.
                runMenuTask(getApplicationContext(), dialog, userId + " is ignored now", item, true, "Show");
            } else {

                // Show dialog
                MessageDialog dialog = new MessageDialog(toolbar.getContext(), "Showing...");
                dialog.show();

                objData.removeBlocked(userId);

                // Retitled 'Ignore', so the next tap blocks again.
                runMenuTask(getApplicationContext(), dialog, userId + " is visible now", item, true, "Ignore");
            }
        } else if (i == R.id.action_add_contact) {

            // Show dialog
            MessageDialog dialog = new MessageDialog(toolbar.getContext(), "Sending request...");
            dialog.show();

            try {

                // A subscribe presence to the user's bare server address is the buddy request. A
                // send failure is logged, and the flow still reaches runMenuTask below.
                Presence presence = new Presence(Presence.Type.subscribe);

                presence.setTo(userId + "@messenger.example");

                connection.sendStanza(presence);

            }catch (Exception ex){
                System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                        new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }

            // visible false hides the add item once the request is out. onPrepareOptionsMenu
            // rebuilds the menu from buddy state the next time it is prepared.
            runMenuTask(getApplicationContext(), dialog, "Request sent", item, false, "Add to buddies");

        } else if (i == R.id.action_view_profile) {

            // Opens the profile for the bare user id, passed under the 'userID' extra.
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("userID", userId);
            startActivity(intent);

        }else if(i == R.id.action_reset_bg){
            try {
                // Theme colours return at once. The stored image is dropped off the UI thread by
                // writing null, which SharedPreferences treats as removal and loadBackground reads
                // as no background.
                chatLayout.setBackgroundColor(ContextCompat.getColor(chatLayout.getContext(),R.color.colorPrimary));
                messageInput.setTextColor(ContextCompat.getColor(messageInput.getContext(),R.color.colorPrimaryDark));

                new Thread(new Runnable() {
                    public void run() {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RoomPvtChatActivity.this);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("roomPvtBg", null);
                        editor.apply();
                    }
                }).start();
            }catch (Exception ex){
                System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                        new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }
        }else if(i == android.R.id.home){
            onBackPressed();
        }else if(i == R.id.action_change_bg) {
            // Without permission the request is made instead, and onRequestPermissionsResult opens
            // the picker once both permissions are granted.
            if (hasStoragePermission()) {
                openImagePicker();
            } else {
                requestStoragePermission();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Only the layout is set here. All other setup is in onStart, so views, adapter and read
        // marks are rebuilt each time the activity becomes visible.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_pvt_chat);
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onStart() {
        super.onStart();
        try {

            // Vars
            objData = ((ObjData) getApplicationContext());
            connection = objData.getXmppConnection();

            // Misc.
            splashActivity = objData.getSplashActivity();

            // Both extras are required. Without an extras bundle, a NullPointerException jumps to
            // the catch and the rest of setup is skipped.
            userId = getIntent().getExtras().getString("pvtUserID");
            roomName = getIntent().getExtras().getString("roomName");
            // While this chat is visible its private-message notifications are suppressed.
            objData.setCurrentUser(roomName + "@conference.messenger.example/" + userId);

            // Must follow the reads above, since it writes userId and roomName into the toolbar
            // and starts the avatar lookup for userId.
            this.initViews();

            // Runs after initViews because it needs chatLayout.
            loadBackground();

            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                }
            }).start();

            // Keyed by the full occupant address, the same string used as the current user and as
            // the title of sent records.
            adapter = new PrivateChatAdapter(this, roomName+"@conference.messenger.example/"+userId);
            messageList.setAdapter(adapter);

            // Marks as read
            markAsRead();

            // Needs rootView, messageInput and emojiButton from initViews; the three strings are
            // colours passed to the library.
            emojiKeyboard = new EmojIconActions(this,rootView,messageInput,emojiButton, "#0ba8dd", "#e5e4e5", "#e9e8e9");
            emojiKeyboard.ShowEmojIcon();
            // The two drawables are the icons the emoji button switches between.
            emojiKeyboard.setIconsIds(R.drawable.ic_key_board,R.drawable.ic_smile);

        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @SuppressLint({"CutPasteId", "SetTextI18n"})
    private void initViews() {
        try {
            // Chat/users
            toolbar = findViewById(R.id.chat_toolbar);
            // Both fields get the same root view from one id: rootView anchors popups, and
            // chatLayout takes backgrounds.
            rootView = findViewById(R.id.activity_room_pvt_chat);
            chatLayout = findViewById(R.id.activity_room_pvt_chat);
            messageInput = findViewById(R.id.msg);
            toolbarText = findViewById(R.id.chat_toolbar_text);
            userActionStatus = findViewById(R.id.userActionStatus);
            userAvatar = findViewById(R.id.user_avatar);
            // Centre-cropped and clipped to an oval, so the avatar shows as a circle.
            userAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            userAvatar.setCornerRadius(10);
            userAvatar.mutateBackground(true);
            userAvatar.setOval(true);
            emojiButton = findViewById(R.id.emoji_btn);
            sendButton = findViewById(R.id.send);
            messageList = findViewById(R.id.msgview);

            // Events
            sendButton.setOnClickListener(this);
            // Single taps feed the double-tap copy in onItemClick.
            messageList.setOnItemClickListener(this);
            // This activity is its own TextWatcher, so each keystroke runs onTextChanged and then
            // afterTextChanged.
            messageInput.addTextChangedListener(this);
            // Long press opens the context menu (copy username, copy message, resend).
            registerForContextMenu(messageList);

            // Toolbar
            this.setSupportActionBar(toolbar);
            // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which goes back.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);

            // For example, room 'lobby' and user 'guest1' show as 'lobby (guest1)'.
            toolbarText.setText(roomName + " (" + userId + ")");

            // Loads user avatar
            new Thread(new Runnable() {
                public void run() {
                    // loadVCard waits on a server round trip, so it runs on a new thread;
                    // loadUserAvatar posts the drawable back itself.
                    loadUserAvatar();
                }
            }).start();

        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    private void loadUserAvatar() {
        // Any exception, such as a failed lookup, is swallowed, and the avatar stays as it was.
        try {
            // VCard manager instance
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            // Loads vCard info
            VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(userId + "@messenger.example"));

            // A vCard without an avatar also leaves the view unchanged.
            if (vCard.getAvatar() != null){
                byte[] imageByte = vCard.getAvatar();
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                final RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                // Dither, anti-alias and filtering smooth the bitmap when it is scaled into the
                // view.
                roundDrawable.setDither(true);
                roundDrawable.setAntiAlias(true);
                roundDrawable.setFilterBitmap(true);
                // This runs on a worker thread, so the view is set on the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        userAvatar.setImageDrawable(roundDrawable);
                    }
                });
            }

        }catch (Exception ex){
        }
    }


    private void loadBackground() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The value is the Base64 PNG that encodeBitmap wrote. Null means no saved image, so
            // the layout's own background stays.
            String encodedBitmap = preferences.getString("roomPvtBg", null);
            if (encodedBitmap != null) {
                    // Bad Base64 makes decodeBitmap throw IllegalArgumentException, which the
                    // catch below logs, leaving the background as it was.
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), decodeBitmap(encodedBitmap));
                    roundDrawable.setDither(true);
                    roundDrawable.setAntiAlias(true);
                    roundDrawable.setFilterBitmap(true);
                    roundDrawable.setAutoMirrored(true);
                    chatLayout.setBackground(roundDrawable);
            }
        }catch (Exception ex){
            try {
                System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                        new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }catch (Exception ex2){
                System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                        new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex2);
            }
        }
    }

    private void markAsRead() {
        try {
            // Sends a displayed event for the last stanza id ObjData recorded, addressed to
            // ObjData's jid. If this throws, the notification steps below are skipped too.
            MessageEventManager.getInstanceFor(connection).sendDisplayedNotification(objData.getJid(), objData.getLastStanzaId());

            // Uses the same occupant address as the adapter, so the stored private messages and
            // notification for this chat are the ones cleared and redrawn.
            splashActivity.removePrivateMessage(roomName+"@conference.messenger.example/"+userId);
            splashActivity.showPrivateMessageNotification(roomName+"@conference.messenger.example/"+userId, roomName, true);

        }catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The | operator does not short-circuit, so both tests always run and either one marks the
        // input empty. A lone space counts as empty, but two spaces do not.
        if (messageInput.getText().toString().isEmpty() | messageInput.getText().toString().equals(" ")){
            inputEmpty = true;
        }else {
            if (inputEmpty){
                inputEmpty = false;
            }
        }

        try {
            // Every keystroke resolves the occupant and sends a composing event with a fresh id,
            // 'Msg' plus 0 to 998; such ids can repeat.
            MessageEventManager.getInstanceFor(connection).sendComposingNotification(
                    occupantAddress(),
                    "Msg" + random.nextInt(999));
        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // afterTextChanged always follows onTextChanged, so each change sends composing and
            // then cancelled. Clearing the input after a send also lands here.
            MessageEventManager.getInstanceFor(connection).sendCancelledNotification(
                    occupantAddress(),
                    "Msg" + random.nextInt(999));
            // Shares the try with the event, so a failed send leaves the status text in place.
            userActionStatus.setText("");
        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id) {
        try {

            // Two taps within the reset delay copy the message
            tapCount++;

            // Each tap starts its own timer that zeroes the count 300 ms later, so a second tap
            // within 300 ms of the first copies. Taps at 0 and 200 ms copy; taps at 0 and 400 ms
            // do not.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(300L);
                        tapCount = 0;
                    } catch (Exception ex) {
                        System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                                new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            }).start();

            if (tapCount == 2) {
                try {
                    // Reset here too, so a third quick tap starts counting again from 1.
                    tapCount = 0;

                    ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Takes the row by position from the adapter, not from selectedMessage, which
                    // only long presses set.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", adapter.getItem(position).getName()));
                    Toast.makeText(getApplicationContext(), "Message copied to clipboard.", Toast.LENGTH_SHORT).show();
                }catch (Exception ex){
                    System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                            new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Sends only when the text is neither empty nor a single space. The send runs on a new
            // thread because the room lookup and sendStanza are network calls.
            if (!messageInput.getText().toString().isEmpty() && ! messageInput.getText().toString().equals(" ")) {
                new Thread(new Runnable() {
                    public void run() {
                        Looper.prepare();
                        sendPrivateMessage(roomName+"@conference.messenger.example/"+userId);
                    }
                }).start();
            }
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageIntent) {
        super.onActivityResult(requestCode, resultCode, imageIntent);
        // A cancelled picker or crop returns another result code and changes nothing.
        if (resultCode == RESULT_OK) {
            // The picker's result hands the chosen image to UCrop, which writes into the fixed
            // cache file roomPvtBg.png.
            if (requestCode == pickImageRequest) {
                try {

                    // Starts cropping
                    UCrop.of(imageIntent.getData(),Uri.fromFile(new File(getCacheDir(), "roomPvtBg.png")))
                            .start(this);

                    final Uri resultUri = UCrop.getOutput(imageIntent);
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    roundDrawable.setDither(true);
                    roundDrawable.setAntiAlias(true);
                    roundDrawable.setFilterBitmap(true);
                    roundDrawable.setAutoMirrored(true);
                    chatLayout.setBackground(roundDrawable);

                    messageInput.setTextColor(ContextCompat.getColor(messageInput.getContext(),R.color.White));

                    new Thread(new Runnable() {
                        public void run() {
                            // Store bitmap as string in preferences
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RoomPvtChatActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("roomPvtBg", encodeBitmap(bitmap));
                            editor.apply();
                        }
                    }).start();

                } catch (Exception ex) {
                    System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                            new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                }
            }else if (requestCode == UCrop.REQUEST_CROP) {
                try {
                    final Uri resultUri = UCrop.getOutput(imageIntent);
                    // The full crop is loaded into memory; the same bitmap is shown now and stored
                    // below.
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    roundDrawable.setDither(true);
                    roundDrawable.setAntiAlias(true);
                    roundDrawable.setFilterBitmap(true);
                    roundDrawable.setAutoMirrored(true);
                    chatLayout.setBackground(roundDrawable);

                    // The text stays white until the reset item restores the theme colour.
                    messageInput.setTextColor(ContextCompat.getColor(messageInput.getContext(),R.color.White));

                    // PNG compression and Base64 encoding run off the UI thread; for example, a 3
                    // MB PNG becomes about 4 MB of text in preferences.
                    new Thread(new Runnable() {
                        public void run() {
                            // Store bitmap as string in preferences
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RoomPvtChatActivity.this);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("roomPvtBg", encodeBitmap(bitmap));
                            editor.apply();
                        }
                    }).start();

                } catch (Exception ex) {
                    System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                            new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                }
            }
        }
    }

    private void sendPrivateMessage(String to) {
        try {
            Random random = new Random();
            // ObjData's shared list is appended in place, then handed back together with the new
            // record's id.
            ArrayList<ContactInfo> contactInfos = objData.getMessages();
            // 'hh:mm aaa' gives a 12-hour time such as '03:07 PM', stored as the record's subtitle
            // and in the chat entry's avatarUrl field.
            String time = (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());

            ContactInfo info = new ContactInfo();
            info.setSubtitle(time);
            // The title is the conversation key, the same occupant address the adapter was built
            // with.
            info.setTitle(to);
            // A unique id: status updates and the list look the record up by it.
            info.setEmail(StanzaIdUtil.newStanzaId());
            info.setName(messageInput.getText().toString());
            contactInfos.add(info);
            objData.setMessagesAndNotify(contactInfos, info.getEmail());

            // The chat list entry carries the same time and text; its subtitle is a random 'Msg'
            // tag from 0 to 998.
            ContactEntry entry = new ContactEntry();
            entry.setAvatarUrl(time);
            entry.setJid(to);
            entry.setSubtitle("Msg"+random.nextInt(999));
            entry.setNickname(messageInput.getText().toString());

            // The clear is posted after both reads of the input, so record and entry hold the
            // typed text; it also fires the TextWatcher.
            runOnUiThread(new Runnable() {
                public void run() {
                    messageInput.setText("");
                }
            });

            try{
                // The stanza id is set to the record's id, so notifyMessageUpdate below and any
                // later update keyed by stanza id reach this record.
                Message message = new Message();
                message.setBody(info.getName());
                message.setType(Message.Type.chat);
                // If resolving the occupant throws, nothing is sent, and the record never gets
                // 'sent' and stays eligible for Resend.
                message.setTo(occupantAddress());
                message.setStanzaId(info.getEmail());
                connection.sendStanza(message);
                objData.notifyMessageUpdate("sent", message.getStanzaId());
                // The chat list changes only after a successful send.
                updateChatList(entry, to);
            }catch (Exception ex){
                System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                        new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }

        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }


    /**
     * Where this chat's stanzas go: the occupant under the room nickname found from his real
     * address (a room's creator is in it under the room name). The conversation keeps its key
     * room/local part.
     */
    private EntityFullJid occupantAddress() throws Exception {
        // Looked up on each call; an invalid room address throws, and every caller catches and
        // logs it.
        MultiUserChat room = MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));
        return JidCreate.entityFullFrom(room.getRoom(), RoomOptionActivity.occupantNick(room, userId));
    }

    /**
     * Same flow as sendPrivateMessage for a given text, used by Resend; no input is read or
     * cleared.
     */
    private void sendMessage(String to, String message) {
        try {
            Random random = new Random();
            ArrayList<ContactInfo> contactInfos = objData.getMessages();
            String time = (String) DateFormat.format("hh:mm aaa", Calendar.getInstance().getTime());

            ContactInfo info = new ContactInfo();
            info.setSubtitle(time);
            info.setTitle(to);
            // A unique id: status updates and the list look the record up by it.
            info.setEmail(StanzaIdUtil.newStanzaId());
            info.setName(message);
            contactInfos.add(info);
            objData.setMessagesAndNotify(contactInfos, info.getEmail());

            ContactEntry entry = new ContactEntry();
            entry.setAvatarUrl(time);
            entry.setJid(to);
            entry.setSubtitle("Msg"+random.nextInt(999));
            entry.setNickname(message);

            try{
                Message newMessage = new Message();
                newMessage.setBody(info.getName());
                newMessage.setType(Message.Type.chat);
                // As in sendPrivateMessage, a failed occupant lookup sends nothing and leaves the
                // new record unsent.
                newMessage.setTo(occupantAddress());
                newMessage.setStanzaId(info.getEmail());
                connection.sendStanza(newMessage);
                objData.notifyMessageUpdate("sent", newMessage.getStanzaId());
                updateChatList(entry, to);
            }catch (Exception ex){
                System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                        new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }

        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    /**
     * Fills missing chat list icons from vCards on one worker thread, writing the list back to
     * ObjData as icons arrive.
     */
    private void loadAvatars(final ArrayList<ContactEntry> contactEntries){
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        int i = 0;
                        while (i < contactEntries.size()) {
                            // Entries that already have an icon are skipped, so repeated calls
                            // fetch only the missing ones.
                            if (contactEntries.get(i).getIcon() == null) {
                                // VCard manager instance
                                VCardManager vCardManager = VCardManager.getInstanceFor(connection);
                                // Loads vCard info

                                VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(contactEntries.get(i).getJid()
                                        .replace(roomName+"@conference.messenger.example/", "") + "@messenger.example"));

                                // The vCard address is the jid with this room's occupant prefix
                                // removed, plus the server domain, so an occupant 'guest1' is
                                // looked up as guest1 at the server. Any exception ends the whole
                                // loop.
                                if (vCard.getAvatar() != null) {
                                    byte[] imageByte = vCard.getAvatar();
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                                    RoundedBitmapDrawable roundDrawable =
                                            RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    roundDrawable.setDither(true);
                                    roundDrawable.setAntiAlias(true);
                                    roundDrawable.setFilterBitmap(true);

                                    contactEntries.get(i).setIcon(roundDrawable);

                                    // Stored back after each icon found, not once at the end.
                                    objData.setContactList(contactEntries);
                                }
                            }
                            i++;
                        }
                    } catch (Exception ex) {
                        System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                                new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            }).start();
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    public void updateChatList(ContactEntry contactInfo, String from) {
        try {
            // Works on ObjData's list in place and stores it back below.
            ArrayList<ContactEntry> Chatlist = objData.getContactList();
            boolean userFound = false;

            // Updates the existing conversation and moves it to the top
            for (int i = 0; i < Chatlist.size(); i++) {
                // Conversations match on the full address, such as the occupant address passed as
                // the destination.
                if (Chatlist.get(i).getJid().equals(from)) {
                    Chatlist.get(i).setAvatarUrl(contactInfo.getAvatarUrl());
                    Chatlist.get(i).setNickname(contactInfo.getNickname());
                    Chatlist.get(i).setAvatarUrl(contactInfo.getAvatarUrl());
                    // An outgoing message leaves nothing unread, so the count is zeroed.
                    Chatlist.get(i).setUnreadCount(0);
                    Chatlist.get(i).setIcon(contactInfo.getIcon());
                    Chatlist.get(i).setStatus(contactInfo.getLastMessage());
                    ContactEntry contactEntry = Chatlist.get(i);
                    Chatlist.remove(i);
                    Chatlist.add(0, contactEntry);
                    userFound = true;
                }
            }
            // A new conversation is appended at the end rather than placed first.
            if (!userFound) {
                Chatlist.add(contactInfo);
            }
            objData.setContactList(Chatlist);

            // Icons for entries still without one are then fetched in the background.
            loadAvatars(Chatlist);
        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }


    private void openImagePicker(){

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                pickImageRequest);
    }

    private void requestStoragePermission(){
        // Code 200 is matched in onRequestPermissionsResult, whose results follow this order: read
        // first, write second.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 200:
                // An empty result array means the request was interrupted, and nothing happens.
                if (grantResults.length > 0) {
                    boolean readPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    // Both must be granted; the picker then opens at once.
                    if (readPermission && writePermission) {
                        Snackbar.make(rootView, "Permission Granted.", Snackbar.LENGTH_LONG).show();
                        openImagePicker();
                    } else {
                        Snackbar.make(rootView, "Permission Denied", Snackbar.LENGTH_LONG).show();
                        // The rationale check exists from Android 6. It is true after a denial
                        // without 'don't ask again', and the dialog's OK then asks again.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                showConfirmDialog("You need to allow access to both the permissions",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                                    // This asks for write before read; the order does
                                                    // not matter here, as both must be granted.
                                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                                }
                                            }
                                        });

                            }
                        }
                    }
                }
                break;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        // Cancel has no listener and only closes the dialog.
        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. DEFAULT flags insert line breaks,
     * which decodeBitmap's DEFAULT flag accepts.
     */
    public static String encodeBitmap(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        // Base64 grows the PNG by a third, so 300 KB becomes about 400 KB of text.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public static Bitmap decodeBitmap(String encodedString){
        // Bad Base64 throws IllegalArgumentException, and bytes that are not an image make
        // decodeByteArray return null.
        byte[] encodedByte = Base64.decode(encodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodedByte, 0, encodedByte.length);
    }

    private boolean hasStoragePermission() {
        // From Android 11 the storage permissions are no longer granted to apps like this one, and
        // the ACTION_GET_CONTENT picker needs neither of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        // Below Android 11, both read and write must be granted for the picker to open straight
        // away.
        int resultRead = ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int resultWrite = ContextCompat
                .checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return resultRead == PackageManager.PERMISSION_GRANTED
                && resultWrite == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The argument order differs from MenuActionTask's constructor: message becomes the toast
     * message, title becomes the new item title, and visible becomes the item's visibility.
     */
    private void runMenuTask(Context context, MessageDialog dialog, String message, MenuItem menuItem, boolean visible, String title) {
        try {
            // A new thread per call, so MenuActionTask's one-second sleep never blocks the UI
            // thread.
            new Thread(new MenuActionTask(this, dialog, menuItem, visible, title, context, message)).start();
        }catch (Exception ex){
            System.err.println(RoomPvtChatActivity.class.getName()+"@"+
                    new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }
}
