/*
 * Runs the splash screen that signs the user in or, when asked, first registers them. It also
 * keeps the pending chat events that drive the app's notifications. onCreate hands this instance
 * to the application object, loads a remote background on a worker thread, binds the views and
 * reads the launch extras. A registration runs three steps in turn: a username check, a
 * registration POST and then the XMPP login task. A direct login skips straight to the login task.
 * Failures in the registration requests end in openMain. Callers fill four pending lists through
 * the add and remove methods, then call a show method that posts or cancels one notification per
 * category, with ids 0 to 3.
 */
package galdevex.com.adi.MainActivities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import galdevex.com.chat.FontLoader;
import galdevex.com.chat.MacAddress;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.chat.RemoteConfig;
import galdevex.com.chat.XmppLoginTask;

/**
 * Each public method catches its own exceptions and prints them, so callers never see a failure;
 * an error simply leaves the screen as it was.
 */
public class SplashActivity extends AppCompatActivity {

    View rootView;
    String userName = null, password = null, email = null;
    TextView iconView, statusView;
    ObjData appData;
    /**
     * Four lists of pending ids: messages, private messages, room invitations and buddy requests.
     * Duplicates are allowed, and each list's size is the count shown in its notification text.
     */
    List<String> pendingMessages = new ArrayList<>(), pendingPrivateMessages = new ArrayList<>(), pendingInvitations = new ArrayList<>(), pendingBuddyRequests = new ArrayList<>();

    Intent intent;
    XmppLoginTask loginTask;
    /**
     * Read from the "register" extra; it is set back to false once registration succeeds, before
     * login starts.
     */
    boolean registering;
    /**
     * Fetched from the application object; returnToLogin does nothing while this is null.
     */
    LoginActivity loginActivity;

    // Downloads the page and cuts the public IP out of its markup.
    private static String fetchPublicIp(String url) throws IOException {
        // permitAll turns off StrictMode checks for the calling thread, so the blocking connection
        // below runs on whichever thread calls this.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        URL realUrl = new URL(url);
        URLConnection connection = realUrl.openConnection();
        // Connecting and reading each give up after five seconds with an IOException, and
        // getIpAddress turns that into an empty result.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.connect();

        InputStream inputStream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops the line breaks, so the whole page becomes one string with no separators
        // between lines.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        inputStream.close();

        String result = sb.toString();
        // Double quotes become single quotes so that every marker below can be written with single
        // quotes.
        result = result.replace("\"", "'");

        String ipTitle = "title='Find my IP address'>";
        String str = result.substring(result.indexOf(ipTitle));

        String spanStyle = "<span style=";
        str = str.substring(str.indexOf(spanStyle));

        ipTitle = "'>";
        // replace removes every "'>" in the rest of the page, not only the leading one. Only the
        // text before the first "</span" is kept afterwards.
        str = str.substring(str.indexOf(ipTitle)).replace(ipTitle, "");

        spanStyle = "</span";
        str = str.substring(0, str.indexOf(spanStyle));

        return str;
    }

    /**
     * Needs the extras "user" and "pass", plus "register", and "email" when registering. If there
     * are no extras, getExtras() is null, the exception is printed and the splash stays up.
     */
    private void startAuthentication() {
        try {
            ProgressBar spinner = findViewById(R.id.splid);
            spinner.animate();

            // The cast needs the application class to be ObjData; any other class throws here and
            // the flow stops.
            appData = (ObjData) getApplicationContext();

            userName = getIntent().getExtras().getString("user");
            password = getIntent().getExtras().getString("pass");

            registering = getIntent().getExtras().getBoolean("register");

            // Registration goes through verifyUser, which reaches startLogin only after the server
            // reports success.
            if (registering) {
                loginActivity = appData.getLoginActivity();

                email = getIntent().getExtras().getString("email");

                verifyUser();
            } else {
                loginActivity = appData.getLoginActivity();
                // email is still null here, because only the registering branch reads it.
                loginTask = new XmppLoginTask(false, loginActivity, SplashActivity.this, userName, password, email);
                loginTask.execute();
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * Runs after a successful registration with the same username and password. It relies on
     * appData, which startAuthentication has already set, and it ignores any exception without
     * printing it.
     */
    private void startLogin() {
        try {
            loginActivity = appData.getLoginActivity();
            loginTask = new XmppLoginTask(false, loginActivity, SplashActivity.this, userName, password, email);
            loginTask.execute();
        } catch (Exception ex) { }
    }

    /**
     * Returns an empty string on any failure, including a parse failure in fetchPublicIp, so the
     * "ipAdd" parameter is never null.
     */
    private String getIpAddress() {
        String ip = "";
        try {
            ip = fetchPublicIp("http://www.ip-adress.eu/");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ip;
    }

    /**
     * A full MAC such as "aa:bb:cc:dd:ee:ff" has 17 characters, so a result shorter than 5 counts
     * as missing and eth0 is tried next. If a lookup returns null, calling length() throws and the
     * method returns null.
     */
    private String getMacAddress() {
        try {
            String macAdd = MacAddress.getMacAddress("wlan0");
            System.out.println("WLAN: " + macAdd);
            if (macAdd.length() < 5) {
                macAdd = MacAddress.getMacAddress("eth0");
                System.out.println("ETH: " + macAdd);
            }

            return macAdd;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * POSTs the lower-cased username to the check endpoint. Only the exact body "exist" stops the
     * flow; any other body moves on to registerUser. A network or HTTP error toasts and goes to
     * openMain.
     */
    private void verifyUser() {
        try {
            System.out.println("Checking...");
            showStatus("Verifying...");
            StringRequest request = new StringRequest(Request.Method.POST, RemoteConfig.checkUsername, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The match is exact and case-sensitive, so a body with extra whitespace or
                    // different case is treated as a free username.
                    if (response.equals("exist")) {
                        Toast.makeText(SplashActivity.this, "User already registered", Toast.LENGTH_SHORT).show();
                        openMain();
                    }
                    else {
                        showStatus("Verified");
                        registerUser();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(SplashActivity.this, "Something error occurred", Toast.LENGTH_SHORT).show();
                    openMain();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Lower-casing here and in registerUser makes the check and the registration
                    // use the same key; for example, "Alice" is sent as "alice".
                    params.put("userId", SplashActivity.this.userName.toLowerCase());
                    return params;
                }
            };
            // Each call builds a new request queue and adds one request to it.
            Volley.newRequestQueue(this).add(request);
        } catch (Exception ex) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            openMain();

            ex.printStackTrace();
        }
    }

    /**
     * Sends the account fields and acts on the reply body. "success" goes on to startLogin.
     * "invalid", "exceeded", "error", any other body and any network error each show a toast and
     * call openMain. Any other body is shown as the toast text.
     */
    private void registerUser() {
        try {
            showStatus("Registering...");
            StringRequest request = new StringRequest(Request.Method.POST, RemoteConfig.registerUser, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response.equals("invalid")) {
                        Toast.makeText(SplashActivity.this, "Username has an invalid format", Toast.LENGTH_SHORT).show();
                        openMain();
                    }
                    else if (response.equals("exceeded")) {
                        Toast.makeText(SplashActivity.this, "Limit exceeded", Toast.LENGTH_SHORT).show();
                        openMain();
                    }
                    else if (response.equals("success")) {
                        // The flag is cleared before the same credentials go to startLogin.
                        registering = false;
                        showStatus("Registration Successful");
                        startLogin();
                    }
                    else if (response.equals("error")) {
                        Toast.makeText(SplashActivity.this, "Registration not done", Toast.LENGTH_SHORT).show();
                        openMain();
                    } else {
                        Toast.makeText(SplashActivity.this, response, Toast.LENGTH_SHORT).show();
                        openMain();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(SplashActivity.this, "Some error occurred", Toast.LENGTH_SHORT).show();
                    openMain();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // One Date supplies both values: cDate is its epoch milliseconds as text, and
                    // rDate is that instant in the pattern "d-MMM-yyyy ". That pattern gives the
                    // day without a leading zero, a locale-dependent short month, a four-digit
                    // year and a trailing space that stays in the value.
                    Date now = new Date();
                    String regDate = DateFormat.format("d-MMM-yyyy ", now.getTime()).toString();

                    System.out.println("userId: " + userName.toLowerCase());
                    System.out.println("email: " + email);
                    System.out.println("cDate: " + now.getTime());
                    System.out.println("rDate: " + regDate);
                    // Each logging line does a full lookup, so the MAC and the IP page are fetched
                    // again when the map is filled below.
                    System.out.println("macAdd: " + getMacAddress());
                    System.out.println("ipAdd: " + getIpAddress());

                    Map<String, String> params = new HashMap<>();
                    // The server receives seven fields: userId, userPass, email, cDate, rDate,
                    // macAdd and ipAdd.
                    params.put("userId", userName.toLowerCase());
                    params.put("userPass", password);
                    params.put("email", email);
                    params.put("cDate", String.valueOf(now.getTime()));
                    params.put("rDate", regDate);
                    params.put("macAdd", getMacAddress());
                    params.put("ipAdd", getIpAddress());
                    return params;
                }
            };
            Volley.newRequestQueue(this).add(request);
        } catch (Exception ex) {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            openMain();
        }
    }

    /**
     * statusView must be bound before anything calls showStatus; onCreate therefore runs this
     * before startAuthentication.
     */
    private void initViews() {
        try {
            iconView = findViewById(R.id.hie_txt);
            Typeface font = FontLoader.load(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
            iconView.setTypeface(font);

            statusView = findViewById(R.id.con_status);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void removeInvitation(String invitationID) {
        try {
            // The loop counts down so that removing index i never shifts an element not yet
            // checked. Every copy of the id is removed, so ["a","b","a"] minus "a" leaves ["b"].
            for(int i = pendingInvitations.size() - 1; i >= 0; i--) {
                if (pendingInvitations.get(i).equals(invitationID))
                    pendingInvitations.remove(i);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void removeMessage(String messageID) {
        try {
            // Works the same way as removeInvitation, but on the message list; every equal entry
            // is removed.
            for(int i = pendingMessages.size() - 1; i >= 0; i--) {
                if (pendingMessages.get(i).equals(messageID))
                    pendingMessages.remove(i);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void removePrivateMessage(String messageID) {
        try {
            // Works the same way as the other remove methods, but on the private message list.
            for(int i = pendingPrivateMessages.size() - 1; i >= 0; i--) {
                if (pendingPrivateMessages.get(i).equals(messageID))
                    pendingPrivateMessages.remove(i);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void removeBuddyRequest(String userAddress) {
        try {
            // Removes every entry equal to the address, so a request added twice leaves nothing
            // behind.
            for(int i = pendingBuddyRequests.size() - 1; i >= 0; i--) {
                if (pendingBuddyRequests.get(i).equals(userAddress))
                    pendingBuddyRequests.remove(i);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void showStatus(String text) {
        try {
            // The text is copied into a final local so the anonymous Runnable can capture it.
            final String status = text;

            // Posting to the UI thread means the network callbacks and worker threads can call
            // this safely; setText runs later, not before this returns.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        statusView.setText(status);
                    } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
                }
            });
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void openMain() {
        try {
            // finishAffinity closes this activity and the ones below it in the same task that
            // share its affinity, and then CreateAccountActivity starts.
            finishAffinity();

            intent = new Intent(this, CreateAccountActivity.class);
            startActivity(intent);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void openTabsDelayed() {
        try {
            // Blocks the calling thread for two seconds before opening TabActivity on tab 1 with
            // "note" set to false. After that, the splash and the activities below it are
            // finished.
            Thread.sleep(2000);

            intent = new Intent(this, TabActivity.class);
            intent.putExtra("tabIndex", 1);
            intent.putExtra("note", false);
            startActivity(intent);
            finishAffinity();
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void returnToLogin() {
        try {
            // Without a LoginActivity reference nothing happens, and the splash stays open.
            if (loginActivity != null) {
                loginActivity.setAutoLoginOut();

                finishAffinity();

                intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK starts the login screen as the root of a fresh task.
                // NO_HISTORY keeps it off the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * super is not called, so Back never closes the splash. It only disconnects the login task,
     * and when no task exists yet, as during registration, the null dereference is caught and
     * printed.
     */
    @Override
    public void onBackPressed() {
        try {
            loginTask.disconnect();
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // super.onCreate and setContentView must run first, because every findViewById below
            // depends on the inflated layout.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_splash);

            rootView = findViewById(R.id.activity_splash);

            // The background is downloaded off the main thread, then set on it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A null drawable leaves the background from the layout in place.
                    final Drawable splash = RemoteConfig.loadSplashDrawable();
                    if (splash != null)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rootView.setBackground(splash);
                            }
                        });
                }
            }).start();

            appData = (ObjData) getApplicationContext();
            // Gives the application object this instance so that other parts of the app can reach
            // the pending lists and notification methods.
            appData.setSplashActivity(this);

            initViews();
            // Starts only after initViews, since the authentication steps write to statusView.
            startAuthentication();
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * From API 26 a notification is shown only when posted to a channel; the channel carries the
     * sound and vibration there.
     */
    private Notification.Builder newNotificationBuilder() {
        // Creating a channel whose id already exists does not change its sound or vibration. Only
        // the first creation of "messenger" fixes those settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("messenger", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tone), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            channel.setVibrationPattern(new long[]{100, 200});
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            return new Notification.Builder(this, channel.getId());
        }
        // Below API 26 there is no channel, so sound and vibration come from the setSound and
        // setVibrate calls made on each notification.
        return new Notification.Builder(this);
    }

    /**
     * TargetApi only silences lint; at runtime newNotificationBuilder picks the right builder for
     * the device.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void showInvitationNotification(String roomName, boolean tab) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // An empty invitation list cancels notification 2; otherwise that notification is
            // posted again with the current count.
            if (pendingInvitations.size() == 0) {
                notificationManager.cancel(2);
            } else if (pendingInvitations.size() != 0) {
                Notification.Builder notification = newNotificationBuilder();
                notification.setSmallIcon(R.drawable.ic_stat_name);
                // Only the part before the first "@" is shown, so "room@server" appears as "room".
                notification.setContentTitle(roomName.split("@")[0]);
                notification.setContentText(pendingInvitations.size() + " room invitation received.");
                notification.setColor(Color.parseColor("#0ba8dd"));

                // When tab is true the notification is posted without its own sound or vibration.
                // From API 26 the channel settings apply either way.
                if (!tab) {
                    notification.setVibrate(new long[]{100, 200});
                    notification.setSound(Uri.parse("android.resource://" + rootView.getContext().getPackageName() + "/" + R.raw.notification_tone));
                }

                // Tapping opens TabActivity on tab 1 with "note" set to true. addParentStack adds
                // the parents declared in the manifest so that Back has a path to follow.
                Intent resultIntent = new Intent(this, TabActivity.class);
                resultIntent.putExtra("tabIndex", 1);
                resultIntent.putExtra("note", true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(TabActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // Extras do not distinguish PendingIntents, so each category uses its notification
                // id as request code: FLAG_UPDATE_CURRENT then updates only its own extras.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.setContentIntent(resultPendingIntent);
                Notification notifyMessage = notification.build();
                // Reusing id 2 replaces the previous invitation notification instead of adding
                // another one.
                notificationManager.notify(2, notifyMessage);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void showMessageNotification(String fromUser, boolean tab) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Uses notification id 0. An empty message list cancels it.
            if (pendingMessages.size() == 0) {
                notificationManager.cancel(0);
            } else if (pendingMessages.size() != 0 && !fromUser.equals(appData.getCurrentUser())) {
                Notification.Builder notification = newNotificationBuilder();
                notification.setSmallIcon(R.drawable.ic_stat_name);
                notification.setContentTitle(fromUser);
                notification.setContentText(pendingMessages.size() + " new message received.");
                notification.setColor(Color.parseColor("#0ba8dd"));

                if (!tab) {
                    notification.setVibrate(new long[]{100, 200});
                    notification.setSound(Uri.parse("android.resource://" + rootView.getContext().getPackageName() + "/" + R.raw.notification_tone));
                }

                Intent resultIntent = new Intent(this, TabActivity.class);
                resultIntent.putExtra("tabIndex", 0);
                resultIntent.putExtra("note", false);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(TabActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // Request code 0 matches this category's notification id, so this PendingIntent is
                // kept apart from the other categories.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.setContentIntent(resultPendingIntent);
                Notification notifyMessage = notification.build();
                notificationManager.notify(0, notifyMessage);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void showBuddyRequestNotification(String userAddress, boolean tab) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Uses notification id 3. An empty buddy request list cancels it.
            if (pendingBuddyRequests.size() == 0) {
                notificationManager.cancel(3);
            } else if (pendingBuddyRequests.size() != 0 && !userAddress.equals(appData.getCurrentUser())) {
                Notification.Builder notification = newNotificationBuilder();
                notification.setSmallIcon(R.drawable.ic_stat_name);
                notification.setContentTitle(userAddress);
                notification.setContentText(pendingBuddyRequests.size() + " new buddy request received.");
                notification.setColor(Color.parseColor("#0ba8dd"));

                if (!tab) {
                    notification.setVibrate(new long[]{100, 200});
                    notification.setSound(Uri.parse("android.resource://" + rootView.getContext().getPackageName() + "/" + R.raw.notification_tone));
                }

                Intent resultIntent = new Intent(this, TabActivity.class);
                // Tapping opens TabActivity on tab 1 with "note" set to true, the same target as
                // the invitation notification. The request code 3 keeps the two PendingIntents
                // apart.
                resultIntent.putExtra("tabIndex", 1);
                resultIntent.putExtra("note", true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(TabActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(3, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.setContentIntent(resultPendingIntent);
                Notification notifyMessage = notification.build();
                notificationManager.notify(3, notifyMessage);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * Only queues the address. Nothing is shown until showBuddyRequestNotification is called.
     */
    public void addBuddyRequest(String userAddress) {
        try {
            pendingBuddyRequests.add(userAddress);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * Queues the id even if it is already in the list, which raises the invitation count by one.
     */
    public void addInvitation(String invitationID) {
        try {
            pendingInvitations.add(invitationID);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void addMessage(String messageID) {
        try {
            // An id equal to the current user from appData is not queued. Every other id is added,
            // even if it is already present.
            if (!messageID.equals(appData.getCurrentUser()))
                pendingMessages.add(messageID);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    public void addPrivateMessage(String messageID) {
        try {
            // Applies the same current-user filter as addMessage, but to the private message list.
            if (!messageID.equals(appData.getCurrentUser()))
                pendingPrivateMessages.add(messageID);
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }

    /**
     * Uses notification id 1. fromServer is checked against the current user, while fromUser
     * becomes the title.
     */
    public void showPrivateMessageNotification(String fromServer, String fromUser, boolean tab) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (pendingPrivateMessages.size() == 0) {
                notificationManager.cancel(1);
            } else if (pendingPrivateMessages.size() != 0 && !fromServer.equals(appData.getCurrentUser())) {
                Notification.Builder notification = newNotificationBuilder();
                notification.setSmallIcon(R.drawable.ic_stat_name);
                notification.setContentTitle(fromUser);
                notification.setContentText(pendingPrivateMessages.size() + " new private message received.");
                notification.setColor(Color.parseColor("#0ba8dd"));

                if (!tab) {
                    notification.setVibrate(new long[]{100, 200});
                    notification.setSound(Uri.parse("android.resource://" + rootView.getContext().getPackageName() + "/" + R.raw.notification_tone));
                }

                Intent resultIntent = new Intent(this, TabActivity.class);
                resultIntent.putExtra("tabIndex", 0);
                resultIntent.putExtra("note", false);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(TabActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                // Request code 1 matches notification id 1, keeping this PendingIntent apart from
                // the ones for messages, invitations and buddy requests.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notification.setContentIntent(resultPendingIntent);
                Notification notifyMessage = notification.build();
                notificationManager.notify(1, notifyMessage);
            }
        } catch (Exception ex) { System.err.println(SplashActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex); }
    }
}
