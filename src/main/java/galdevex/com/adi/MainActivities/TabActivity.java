/*
 * Main screen shown after login. It takes the logged-in XMPP connection and the shared state from
 * the ObjData application object. It builds a toolbar with the avatar, nickname, status text,
 * presence spinner and notification badge, plus a three-page ViewPager of contacts, chats and
 * rooms. onCreate wires the views, spinner, pager, tab listener, badge polling, connection
 * listener and profile loading in that order, and then starts the Sinch call client. Worker
 * threads load the user's vCard, poll the badge counts each second and run logout or quit, and
 * each posts its view changes back through runOnUiThread. State shared with other screens lives in
 * ObjData and in the static fields of CallState.
 */
package galdevex.com.adi.MainActivities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

import galdevex.com.chat.FeedbackActivity;
import galdevex.com.adi.Notifications.NotificationActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.CallReceiveActivity;
import galdevex.com.adi.Private.MyProfileActivity;
import galdevex.com.adi.Private.ProfileChangeActivity;
import galdevex.com.adi.Private.adapter.SpinnerIconAdapter;
import galdevex.com.adi.Private.dialogs.AboutDialog;
import galdevex.com.adi.Private.dialogs.ChangePasswordDialog;
import galdevex.com.adi.Private.dialogs.WaitDialog;
import galdevex.com.adi.Private.dialogs.YesNoDialog;
import galdevex.com.adi.Private.models.KeyValuePair;
import galdevex.com.chat.R;
import galdevex.com.adi.blacklist.BlacklistFragment;
import galdevex.com.adi.session.CallState;
import galdevex.com.adi.rooms.ChatFragment;
import galdevex.com.adi.rooms.ContactsFragment;
import galdevex.com.adi.rooms.RoomsTabFragment;
import galdevex.com.adi.utils.ToolbarHelper;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Fields are filled in onCreate. nickname, userStatus and avatarDrawable are written on the
 * profile-loader thread and read later on the UI thread.
 */
public class TabActivity extends AppCompatActivity {

    /**
     * The Application object cast to ObjData. It supplies the connection, the config, the login
     * activity and the collections behind the badge counts.
     */
    ObjData appData;
    /**
     * The logged-in XMPP connection. Presence, vCard loading, the connection listener and the
     * disconnect in logout or quit all go through it.
     */
    AbstractXMPPConnection connection;
    XMPPTCPConnectionConfiguration connectionConfig;
    /**
     * Used only to switch its auto-login flag: setAutoLoginQuit in onCreate and in quit,
     * setAutoLoginOut in logout.
     */
    LoginActivity loginActivity;

    //for badge counter
    TextView notificationCount,chatCountText;
    /**
     * Tapping this icon opens the notifications screen or shows a toast, depending on the text of
     * notificationCount.
     */
    ImageView notificationIcon;
    TabLayout tabLayout;

    /**
     * Created lazily by TabPagerAdapter.getItem and kept for the activity's lifetime, so the pager
     * gets the same instance each time.
     */
    ContactsFragment buddiesFragment = null;
    ChatFragment chatsFragment = null;
    RoomsTabFragment roomsFragment = null;

    /**
     * Filled from the vCard fields user_nick and user_status. A field missing from the vCard
     * leaves the earlier value unchanged, which is null on the first load.
     */
    String nickname, userStatus;
    RoundedImageView avatarView;
    /**
     * Rounded avatar built from the vCard bytes. It is also handed to ObjData as the app icon.
     */
    Drawable avatarDrawable;
    /**
     * Holds whichever profile-change or login intent was launched last.
     */
    Intent nextIntent;

    Toolbar toolbar;
    EmojiconTextView nicknameText, userStatusText;


    /**
     * Page shown when the screen opens. It defaults to 1 (chats) and is overwritten by the intent
     * extra tabIndex whenever extras exist. An extras bundle without tabIndex gives 0, the
     * contacts page.
     */
    int startTab = 1;
    /**
     * Set from the intent extra "note". When true, setupViewPager opens NotificationActivity on
     * top of this screen.
     */
    boolean openNotifications = false;


    /**
     * The order of statusList must match the switch in onItemSelected, because a spinner position
     * maps straight to a presence mode. A new entry needs a matching case.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupStatusSpinner() {
        try {

            // Each KeyValuePair pairs a label with the drawable resource shown beside it in the
            // spinner row.
            ArrayList<KeyValuePair> statusList = new ArrayList<>();
            statusList.add(new KeyValuePair("Online", R.drawable.ic_online_16dp));
            statusList.add(new KeyValuePair("Away", R.drawable.ic_away_16dp));
            statusList.add(new KeyValuePair("Chat", R.drawable.ic_chat_yellow_16dp));
            statusList.add(new KeyValuePair("Dnd", R.drawable.ic_dnd_16dp));
            statusList.add(new KeyValuePair("Xa", R.drawable.ic_xa_green_16dp));

            SpinnerIconAdapter statusAdapter = new SpinnerIconAdapter(this, R.layout.spinner_layout, R.id.spinner_txt, statusList);

            Spinner statusSpinner = findViewById(R.id.spinner);
            statusSpinner.setAdapter(statusAdapter);
            // Android spinners normally report their initial selection too, so position 0
            // (available) is usually sent once when the screen opens.
            statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Positions 0 to 4 follow the statusList order: available, away, chat, dnd,
                    // xa. Any other position does nothing.
                    switch (position) {
                        case 0: {

                            try {
                                setPresence(Presence.Mode.available);
                            } catch (Exception ex) {
                                // The log line is the class name, the current source line read
                                // from a fresh Throwable's top stack frame, and the exception's
                                // text.
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                            break;

                        }
                        case 1: {

                            try {
                                setPresence(Presence.Mode.away);
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                            break;

                        }
                        case 2: {

                            try {
                                setPresence(Presence.Mode.chat);
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                            break;

                        }
                        case 3: {

                            try {
                                setPresence(Presence.Mode.dnd);
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                            break;

                        }
                        case 4: {

                            try {
                                setPresence(Presence.Mode.xa);
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                            break;

                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {
            // The outer catch covers failures while building the adapter or looking up the spinner
            // view.
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * The vCard is fetched on a new thread because it is a blocking network call. onCreate calls
     * this method, and setPresence calls it again after each presence change.
     */
    public void loadProfile() {

        try {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Gives this fresh worker thread a Looper. Each call to loadProfile starts
                        // a new thread, so prepare runs once per thread.
                        Looper.prepare();

                        // Smack's loadVCard with no argument fetches the logged-in user's own
                        // vCard. It blocks until the reply arrives or throws, and a throw ends up
                        // in the catch below.
                        VCard card = VCardManager.getInstanceFor(connection).loadVCard();


                        // Without avatar bytes, avatarDrawable keeps its earlier value, and the UI
                        // step then leaves the image unchanged.
                        if (card.getAvatar() != null) {
                            //Origin bitmap
                            Bitmap bitmap = BitmapFactory.decodeByteArray(card.getAvatar(), 0, card.getAvatar().length);
                            //Set to round image
                            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            // Dithering, anti-aliasing and bitmap filtering smooth the rounded
                            // edges when the avatar is scaled into the small toolbar view.
                            drawable.setDither(true);
                            drawable.setAntiAlias(true);
                            drawable.setFilterBitmap(true);
                            avatarDrawable = drawable;
                        }

                        // user_nick and user_status are custom vCard fields read by name. A null
                        // return means the field is absent.
                        if (card.getField("user_nick") != null) {
                            nickname = card.getField("user_nick");

                        }

                        if (card.getField("user_status") != null) {
                            userStatus = card.getField("user_status");
                        }


                        //load user profile to UI

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Only non-null values are applied, so a vCard with some fields
                                // missing does not blank the text that onCreate already set.
                                if (avatarDrawable != null) {
                                    avatarView.setImageDrawable(avatarDrawable);
                                    // Stores the avatar in ObjData so other screens can show the
                                    // same icon.
                                    appData.setAppIcon(avatarDrawable);
                                }
                                //nickname
                                if (nickname != null) {
                                    nicknameText.setText(nickname);
                                }
                                //user status
                                if (userStatus != null) {
                                    userStatusText.setText(userStatus);
                                }

                            }
                        });

                    } catch (Exception ex) {
                        // A failed load is only logged. The toolbar then keeps the onCreate
                        // defaults: the JID local part as the name and empty status text.
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }

                }
            });
            t.start();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Tapping the avatar opens the user's own profile screen.
     */
    private void bindAvatarClick() {
        try {

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent profileIntent = new Intent(v.getContext(), MyProfileActivity.class);
                    startActivity(profileIntent);
                }
            });
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * The badge text decides what a tap does. The badge updater sets it to empty when nothing is
     * pending, and to a count otherwise.
     */
    private void bindNotificationClick() {

        try {

            notificationIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        System.out.println("TEXT: " + notificationCount.getText());
                        // Example: 0 pending items, so the text is "", so the toast appears. 3
                        // items give "3", which opens NotificationActivity. The text can trail the
                        // real counts by up to the updater's one-second interval.
                        if (notificationCount.getText().toString().isEmpty() | notificationCount.getText() == null) {

                            Toast.makeText(getApplication(), "No notification pending", Toast.LENGTH_SHORT).show();

                        } else {
                            Intent i = new Intent(TabActivity.this, NotificationActivity.class);
                            startActivity(i);
                        }
                    } catch (Exception ex) {
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }


    private void setupViewPager() {

        try {

            // The adapter uses the support fragment manager, so its fragments belong to this
            // activity.
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            ViewPager viewPager = findViewById(R.id.container);
            viewPager.setAdapter(adapter);

            // When "note" was passed, NotificationActivity is launched before the pager is
            // positioned, so it appears above this screen.
            if (openNotifications) {
                startActivity(new Intent(TabActivity.this, NotificationActivity.class));
            }

            // The page is set before the tab strip is linked, so linking makes the tab strip
            // select that same page.
            viewPager.setCurrentItem(startTab, true);

            // setupWithViewPager rebuilds the tabs from the adapter, whose titles are all empty.
            // The icons must therefore be set after this call, or they would be lost.
            tabLayout.setupWithViewPager(viewPager);


            try {
                // These are the starting icons. The tab listener swaps the primary and white
                // variants afterwards. The inner catch keeps an icon failure from skipping the
                // rest of the method.
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_buddies_white_24dp);
                tabLayout.getTabAt(1).setIcon(R.drawable.chats_primary);
                tabLayout.getTabAt(2).setIcon(R.drawable.chat_rooms_primary);

            } catch (Exception ex) {
                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }


        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

    }

    /**
     * Polls ObjData once a second and refreshes both badges, until the activity is destroyed.
     */
    private void startBadgeUpdater() {

        try {
            Thread updateBadgeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Prepares a Looper on this polling thread. All view work is still posted to
                    // the UI thread below.
                    Looper.prepare();
                    // isDestroyed is checked once per pass, so the loop can run up to one more
                    // second after the activity is destroyed.
                    while (!isDestroyed()) {
                        try {

                            // The counts are read inside the posted runnable, so ObjData's lists
                            // are read on the main thread together with the view updates.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // total is pending notification items plus invitations.
                                    // Examples: 60 + 45 = 105 shows "99+", 7 shows "7", and 0
                                    // hides the badge.
                                    @SuppressLint("SetTextI18n") int total = appData.getNotificationItems().size()
                                            + appData.getInvitations().size();
                                    if (total == 0) {
                                        notificationCount.setText("");
                                        // INVISIBLE, unlike GONE, keeps the badge's space in the
                                        // toolbar layout, so nothing shifts when it appears.
                                        notificationCount.setVisibility(View.INVISIBLE);
                                    } else {
                                        if (total > 99) {
                                            notificationCount.setText("99+");
                                        } else {
                                            notificationCount.setText(String.valueOf(total));
                                        }

                                        notificationCount.setVisibility(View.VISIBLE);
                                    }

                                    // Counts distinct senders with unread messages. Examples: 3
                                    // shows "(3)", 120 shows "(99+)", and 0 empties the text while
                                    // the view stays visible.
                                    int roomCount = appData.getUnreadSenderIds().size();
                                    if (roomCount == 0) {
                                        chatCountText.setText("");
                                    } else {
                                        if (roomCount > 99) {
                                            chatCountText.setText("(99+)");
                                        } else {
                                            chatCountText.setText("(" + appData.getUnreadSenderIds().size() + ")");
                                        }
                                    }
                                }
                            });

                            // Sets the polling period. An interrupt lands in the catch, and the
                            // loop then keeps running while the activity is alive.
                            Thread.sleep(1000);

                        } catch (Exception ex) {
                            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);

                        }
                    }

                }
            });
            updateBadgeThread.start();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Must run before the bind methods and before onCreate sets the nickname, because all of them
     * use the fields assigned here.
     */
    private void initViews() {
        try {
            toolbar = findViewById(R.id.toolbar);
            // Makes the toolbar the action bar, so the menu from onCreateOptionsMenu appears in
            // it.
            setSupportActionBar(toolbar);

            // user name and status text
            nicknameText = findViewById(R.id.UserIdText);
            userStatusText = findViewById(R.id.UserStatusText);
            chatCountText= findViewById(R.id.chat_count_text);

            //avatar
            avatarView = findViewById(R.id.my_avatar);

            ToolbarHelper.setupToolbar(toolbar);

            // notification icon and count

            notificationIcon = findViewById(R.id.noty_img);
            notificationCount = findViewById(R.id.noty_text);


            tabLayout = findViewById(R.id.tabs);

            // Crops the avatar to fill its view and draws it as an oval. mutateBackground makes
            // the rounding apply to the background as well.
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarView.setCornerRadius((float) 10);
            avatarView.mutateBackground(true);
            avatarView.setOval(true);

        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }


    /**
     * Builds and starts the Sinch client for this user, using CallState.sinchUserId as the user id.
     * Incoming calls store their id and caller in CallState, then open the call screen.
     */
    private void initSinch() {

        // The user id comes from CallState.sinchUserId, which onCreate sets to the bare JID just
        // before calling this method.
        CallState.sinchClient = Sinch.getSinchClientBuilder()
                .context(this)
                .applicationKey("YOUR_SINCH_APP_KEY")
                .applicationSecret("YOUR_SINCH_APP_SECRET")
                .environmentHost("clientapi.sinch.com")
                .userId(CallState.sinchUserId)
                .build();

        // Messaging and calling are enabled before start(), and the active connection lets the
        // client keep receiving calls in the background.
        CallState.sinchClient.setSupportMessaging(true);
        CallState.sinchClient.setSupportCalling(true);
        CallState.sinchClient.setSupportActiveConnectionInBackground(true);
        CallState.sinchClient.startListeningOnActiveConnection();
        CallState.sinchClient.start();
        CallState.sinchClient.setSupportCalling(true);
        CallState.sinchClient.getCallClient().addCallClientListener(new CallClientListener() {
            @Override
            public void onIncomingCall(CallClient callClient, Call call) {
                CallState.incomingCallId = call.getCallId();
                CallState.callPartner = call.getRemoteUserId();
                openCallScreen();
            }

        });
    }

    /**
     * Selected tabs get the primary icon variant and unselected tabs get the white one. Tab 0's
     * selected icon is ic_buddies_primary_white.
     */
    private void setupTabListener() {

        try {

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                    try {
                        if (tab.getPosition() == 0) {
                            tab.setIcon(R.drawable.ic_buddies_primary_white_24dp);
                        }
                        if (tab.getPosition() == 1) {
                            tab.setIcon(R.drawable.chats_primary);
                        }
                        if (tab.getPosition() == 2) {
                            tab.setIcon(R.drawable.chat_rooms_primary);
                        }
                    } catch (Exception ex) {
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    try {

                        // Colours the chat count text on every tab change. Leaving tab 0 makes it
                        // white, and leaving tab 1 or 2 makes it use the tab layout's text colour
                        // list. Example: moving from contacts to chats unselects tab 0, so the
                        // text turns white.
                        if (tab.getPosition() == 0) {
                            chatCountText.setTextColor(Color.WHITE);
                        } else {
                            chatCountText.setTextColor(tabLayout.getTabTextColors());
                        }

                        try {
                            if (tab.getPosition() == 0) {
                                tab.setIcon(R.drawable.ic_buddies_white_24dp);
                            }
                            if (tab.getPosition() == 1) {
                                tab.setIcon(R.drawable.chats_white);
                            }
                            if (tab.getPosition() == 2) {
                                tab.setIcon(R.drawable.chat_rooms_white);
                            }
                        } catch (Exception ex) {
                            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        }
                    } catch (Exception ex) {
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }


    }

    /**
     * Smack calls these callbacks off the main thread, so every toast is posted through
     * runOnUiThread. onCreate registers this listener only when startTab is not 0.
     */
    private void setupConnectionListener() {

        try {
            connection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connected(XMPPConnection connection) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(TabActivity.this, "Authenticating...", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void authenticated(XMPPConnection connection, boolean resumed) {

                    // resumed is Smack's flag for a stream-management resume. false shows
                    // "Initializing...", and true takes the else branch.
                    if (!resumed) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TabActivity.this, "Initializing...", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TabActivity.this, "Authentication failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void connectionClosed() {

                }

                @Override
                public void connectionClosedOnError(Exception e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TabActivity.this, "Your connection is closed by an error", Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                @Override
                public void reconnectingIn(int seconds) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(TabActivity.this, "Reconnecting in " + seconds + " s", Toast.LENGTH_SHORT).show();

                        }
                    });
                }

                @Override
                public void reconnectionSuccessful() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            Toast.makeText(TabActivity.this, "Reconnected successfully", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void reconnectionFailed(Exception e) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TabActivity.this, "Reconnection failed", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        try {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tab);


            // The Application context lives for the whole process, so the state held in ObjData
            // outlasts this activity.
            appData = (ObjData) getApplicationContext();

            //get connection and connectionConfig from appData
            connection = appData.getXmppConnection();
            connectionConfig = appData.getXmppConfig();
            loginActivity = appData.getLoginActivity();
            // Registers this activity in ObjData so other components can reach it.
            appData.setTabActivity(TabActivity.this);
            loginActivity.setAutoLoginQuit();

            initViews();
            bindAvatarClick();
            bindNotificationClick();
            // Shows the part of the JID before '@' as a provisional name until loadProfile can
            // replace it with the vCard nickname.
            nicknameText.setText(connection.getUser().getLocalpart());
            userStatusText.setText("");

            setupStatusSpinner();
            // Both extras are read together. A missing key gives 0 or false. Example: extras with
            // only note=true give startTab 0, so the contacts page opens and the connection
            // listener is not registered.
            if (getIntent().getExtras() != null) {
                startTab = getIntent().getExtras().getInt("tabIndex");
                openNotifications = getIntent().getExtras().getBoolean("note");
            }
            // Must come after the extras are read, because the pager uses startTab and
            // openNotifications.
            setupViewPager();
            setupTabListener();
            startBadgeUpdater();
            if (startTab != 0) {
                setupConnectionListener();
            }
            // Returns at once. The vCard loads on its own thread and updates the toolbar when it
            // arrives.
            loadProfile();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        //init call
        CallState.sinchUserId = connection.getUser().asEntityBareJidString();
        // This runs after the try block, so Sinch starts even if setup above threw. It relies on
        // CallState.sinchUserId being set on the line before.
        initSinch();


    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onCreateOptionsMenu(Menu menu) {

        // Fills the toolbar's overflow menu. Returning true makes the menu show.
        getMenuInflater().inflate(R.menu.menu_tab, menu);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case catches its own failure. After the switch, every item also reaches super,
        // whose return value is passed back.
        switch (item.getItemId()) {
            case R.id.action_change_profile:
                try {
                    nextIntent = new Intent(TabActivity.this, ProfileChangeActivity.class);
                    startActivity(nextIntent);

                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
                break;
            case R.id.action_pass:
                try {
                    // The dialog gets the toolbar's context for display and this activity as its
                    // second argument.
                    new ChangePasswordDialog(toolbar.getContext(), TabActivity.this).show();

                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
                break;
            case R.id.action_about:
                try {
                    new AboutDialog(toolbar.getContext()).show();

                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
                break;
            case R.id.action_feedback: {
                try {

                    // The wait dialog stays on screen while FeedbackActivity opens. A helper
                    // thread dismisses it on the UI thread after one second.
                    final WaitDialog waitDialog = new WaitDialog(toolbar.getContext(), "Loading...");
                    waitDialog.show();
                    startActivity(new Intent(TabActivity.this, FeedbackActivity.class));

                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Looper.prepare();
                            try {

                                Thread.sleep(1000);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        waitDialog.dismiss();
                                    }
                                });
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                        }
                    });
                    t.start();
                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
                break;
            }
            case R.id.action_logout: {
                try {
                    // The confirmation dialog receives this activity. What a "yes" does is handled
                    // inside YesNoDialog.
                    new YesNoDialog(toolbar.getContext(), "Are you sure want to logout ?", this).show();
                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }

                break;
            }
            case R.id.action_quit: {
                try {
                    new YesNoDialog(toolbar.getContext(), "Are you sure want to quit ?", this).show();
                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }

                break;
            }
            case R.id.action_blacklist: {

                try {

                    // Any fragment already tagged "dialog" is removed in the same transaction, so
                    // only one blacklist dialog exists. addToBackStack lets the back key close it.
                    DialogFragment fragment = new BlacklistFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                    Fragment prevFrag = getSupportFragmentManager().findFragmentByTag("dialog");
                    if (prevFrag != null) {
                        transaction.remove(prevFrag);
                    }
                    transaction.addToBackStack(null);

                    fragment.show(transaction, "dialog");
                } catch (Exception ex) {
                    System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }

                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the Sinch incoming-call listener. The intent stored in CallState is created only
     * when that field is null and is reused on later calls.
     */
    public void openCallScreen() {
        if (CallState.callIntent == null) {
            CallState.callIntent = new Intent(TabActivity.this, CallReceiveActivity.class);
        }
        startActivity(CallState.callIntent);
    }


    @Override
    public void onBackPressed() {
        // Sends the task to the background instead of finishing the activity, so the badge thread
        // and the XMPP connection keep running.
        moveTaskToBack(true);
    }

    /**
     * Order: show the wait dialog and terminate Sinch on the calling thread. A worker then clears
     * ObjData, waits two seconds, stops reconnection and disconnects. Finally the UI thread resets
     * auto-login, closes the task and opens LoginActivity.
     */
    public void logout() {
        try {
            //logout...
            final WaitDialog waitDialog = new WaitDialog(toolbar.getContext(), "Logging out...");
            waitDialog.show();

            CallState.sinchClient.terminate();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //clear all app data
                        try {
                            // If one clear throws, the remaining resets in this block are skipped,
                            // but the finally still disconnects and tears down the UI.
                            appData.getBuddies().clear();
                            appData.getContactList().clear();
                            appData.getRecentIds().clear();
                            appData.getMessages().clear();
                            appData.setTrendingRoomsState(null);
                            appData.setChatState(null);
                            appData.setContactsState(null);
                            appData.setRoomListState(null);
                            appData.setRecentRoomsState(null);
                        } catch (Exception ex) {
                            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        } finally {

                            try {
                                // Prepares a Looper on the logout thread before the sleep and the
                                // disconnect.
                                Looper.prepare();
                                //sleep some time
                                Thread.sleep(2000);
                                //disable auto-reconnect
                                ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
                                // Automatic reconnection is turned off before disconnecting, so
                                // the reconnection manager does not try to bring the session back.
                                reconnectionManager.disableAutomaticReconnection();
                                //disconnect
                                connection.disconnect();
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            } finally {

                                // Being in a finally, the UI teardown runs whether or not the
                                // disconnect threw.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        loginActivity.setAutoLoginOut();
                                        waitDialog.dismiss();
                                        // finishAffinity closes every activity in this task before
                                        // LoginActivity starts in a fresh state.
                                        finishAffinity();
                                        nextIntent = new Intent(TabActivity.this, LoginActivity.class);
                                        startActivity(nextIntent);
                                    }
                                });

                            }
                        }

                    } catch (Exception ex) {
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        // Runs the same teardown as the finally path, for an exception raised
                        // outside the inner blocks.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loginActivity.setAutoLoginOut();
                                waitDialog.dismiss();
                                finishAffinity();
                                nextIntent = new Intent(TabActivity.this, LoginActivity.class);
                                startActivity(nextIntent);
                            }
                        });
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

    }

    /**
     * Follows the same sequence as logout, with three differences: it also clears the app icon, it
     * sets the quit flag instead of the logout flag, and it opens no login screen afterwards.
     */
    public void quit() {
        try {
            final WaitDialog waitDialog = new WaitDialog(toolbar.getContext(), "Quiting...");
            waitDialog.show();

            CallState.sinchClient.terminate();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //clear all app data
                        try {
                            appData.getBuddies().clear();
                            appData.getContactList().clear();
                            appData.getRecentIds().clear();
                            appData.getMessages().clear();
                            appData.setTrendingRoomsState(null);
                            appData.setChatState(null);
                            appData.setContactsState(null);
                            appData.setRoomListState(null);
                            appData.setRecentRoomsState(null);
                            // Only quit clears the shared app icon. logout leaves it set.
                            appData.setAppIcon(null);
                        } catch (Exception ex) {
                            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        } finally {

                            try {
                                Looper.prepare();
                                //sleep some time
                                Thread.sleep(2000);
                                //disable auto-reconnect
                                ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
                                reconnectionManager.disableAutomaticReconnection();
                                //disconnect
                                connection.disconnect();
                            } catch (Exception ex) {
                                System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            } finally {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        loginActivity.setAutoLoginQuit();
                                        waitDialog.dismiss();
                                        // With no new activity started, finishAffinity closes the
                                        // app's task.
                                        finishAffinity();

                                    }
                                });

                            }
                        }

                    } catch (Exception ex) {
                        System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                loginActivity.setAutoLoginQuit();
                                waitDialog.dismiss();
                                finishAffinity();

                            }
                        });
                    }
                }
            });
            thread.start();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

    }

    /**
     * Declared as an inner class so it can read and cache the activity's fragment fields and pass
     * TabActivity.this on.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Handles positions 0 to 2. Anything else returns null, and getCount keeps the pager
            // within that range.
            switch (position) {
                case 0:
                    // Fragments are cached in the activity's fields, so repeated requests for a
                    // position return the same instance. The buddies fragment needs the
                    // connection, its config and this activity.
                    if (buddiesFragment == null) {
                        buddiesFragment = new ContactsFragment(connection, connectionConfig, TabActivity.this);
                    }
                    return buddiesFragment;

                case 1:
                    if (chatsFragment == null) {
                        chatsFragment = new ChatFragment();
                    }
                    return chatsFragment;

                case 2:
                    if (roomsFragment == null) {
                        roomsFragment = new RoomsTabFragment();
                    }
                    return roomsFragment;
            }

            return null;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of getItem cases and to the tabs given icons in
            // setupViewPager.
            return 3;
        }


        /**
         * Empty titles leave the tabs showing icons only. null is returned for positions outside 0
         * to 2.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                case 1:
                case 2:
                    return "";
                default:
                    return null;
            }
        }
    }

    /**
     * Sends a presence of type available with the chosen mode. Example: spinner position 3 (Dnd)
     * sends type available, mode dnd. A send failure is logged, and loadProfile is then skipped.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setPresence(Presence.Mode mode) {
        try {
            Presence presence = new Presence(Presence.Type.available);
            presence.setMode(mode);
            connection.sendStanza(presence);
            // Runs after a successful send. It refreshes the avatar, nickname and status from the
            // vCard on a new thread.
            loadProfile();
        } catch (Exception ex) {
            System.err.println(TabActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
