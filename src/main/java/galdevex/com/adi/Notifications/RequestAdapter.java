/*
 * Lists pending buddy (presence subscription) requests and handles each row's Accept and Decline
 * buttons. The constructor copies appData's notification items into the adapter on the UI thread.
 * getView binds each row's avatar, nickname and sender. Accept sends a "subscribed" presence and
 * Decline an "unsubscribed" presence to the requester, after clearing the request's system
 * notification through SplashActivity. Both then, 500 ms later on the UI thread, remove the
 * request from appData's list and refresh.
 */
package galdevex.com.adi.Notifications;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;

class RequestAdapter extends BaseAdapter {

    /**
     * Rows are read from this list by position. The constructor fills it with a copy of appData's
     * items; after a button tap the field holds whatever list getNotificationItems() returned.
     */
    private ArrayList<NotificationItem> requests = new ArrayList<>();

    public ObjData appData;
    private Activity activity;
    private AbstractXMPPConnection connection;

    /**
     * The activity's application context must be ObjData; otherwise the cast throws and the catch
     * leaves appData null. The copy and notifyDataSetChanged are posted to the UI thread, which
     * runs them at once when called from there.
     */
    RequestAdapter(final Activity activity) {
        try {
            this.activity = activity;

            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        requests.clear();
                        requests.addAll(appData.getNotificationItems());

                        notifyDataSetChanged();
                    } catch (Exception e) {
                        System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public NotificationItem getItem(int i) {
        return requests.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift when a request before a row is removed.
        return i;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        try {
            RequestViewHolder holder;

            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.request_notification_view, null);

                holder = new RequestViewHolder();

                holder.avatarView = view.findViewById(R.id.request_user_avatar);

                holder.nickView = view.findViewById(R.id.request_user_nick);

                holder.fromView = view.findViewById(R.id.request_from);

                // The avatar's crop and oval shape are set once, when the row is inflated;
                // recycled rows keep them.
                holder.avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.avatarView.setCornerRadius(10);
                holder.avatarView.mutateBackground(true);
                holder.avatarView.setOval(true);

                view.setTag(holder);
            } else {
                holder = (RequestViewHolder) view.getTag();
            }

            Button btnAccept = view.findViewById(R.id.request_accept_btn);

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The connection is re-read from appData on every tap, so the presence
                        // goes out on the current connection.
                        connection = appData.getXmppConnection();

                        SplashActivity splashActivity = appData.getSplashActivity();

                        // The request's subtitle is the key for both the stored request and its
                        // notification, and it forms the JID's local part below.
                        splashActivity.removeBuddyRequest(requests.get(position).getSubtitle());

                        splashActivity.showBuddyRequestNotification(requests.get(position).getSubtitle(), true);

                        // The subtitle becomes the local part of the requester's JID on the chat
                        // server's domain.
                        String jid = requests.get(position).getSubtitle() + "@messenger.example";

                        // A "subscribed" presence approves the requester's subscription, letting
                        // them see this user's presence. It is sent as available, from this user's
                        // JID, with priority 7.
                        Presence presence = new Presence(Presence.Type.subscribed);

                        presence.setMode(Presence.Mode.available);
                        presence.setFrom(connection.getUser());
                        presence.setPriority(7);

                        presence.setTo(jid);

                        // Sent synchronously from the click handler. Any failure, such as a
                        // disconnected connection, is caught and logged, and the delayed removal
                        // below is then never started.
                        connection.sendStanza(presence);

                        // After 500 ms, on the UI thread, the list is re-read from appData, the
                        // clicked request is removed and the list is stored back before refreshing.
                        final NotificationItem request = requests.get(position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();

                                    Thread.sleep(500);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            requests = appData.getNotificationItems();
                                            // NotificationItem equality decides which element is
                                            // removed. With identity equality, only the same
                                            // object stored in appData's list is removed.
                                            requests.remove(request);

                                            appData.setNotificationItems(requests);

                                            notifyDataSetChanged();
                                        }
                                    });
                                } catch (Exception e) {
                                    System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });

            Button btnDecline = view.findViewById(R.id.request_decline_btn);

            btnDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        connection = appData.getXmppConnection();

                        SplashActivity splashActivity = appData.getSplashActivity();

                        splashActivity.removeBuddyRequest(requests.get(position).getSubtitle());

                        splashActivity.showBuddyRequestNotification(requests.get(position).getSubtitle(), true);

                        String jid = requests.get(position).getSubtitle() + "@messenger.example";

                        // An "unsubscribed" presence declines the request. Unlike Accept, no mode,
                        // sender or priority is set on it.
                        Presence presence = new Presence(Presence.Type.unsubscribed);

                        presence.setTo(jid);

                        connection.sendStanza(presence);

                        final NotificationItem request = requests.get(position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();

                                    Thread.sleep(500);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            requests = appData.getNotificationItems();
                                            requests.remove(request);

                                            appData.setNotificationItems(requests);

                                            notifyDataSetChanged();
                                        }
                                    });
                                } catch (Exception e) {
                                    System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });

            // Without an icon, the request falls back to the avatar_bg drawable, loaded with the
            // activity's theme.
            if (requests.get(position).getIcon() != null) {
                holder.avatarView.setImageDrawable(requests.get(position).getIcon());
            } else {
                holder.avatarView.setImageDrawable(activity.getResources().getDrawable(R.drawable.avatar_bg, activity.getTheme()));
            }

            // A missing title shows the subtitle, which is the requester's user name, as the
            // nickname instead.
            if (requests.get(position).getTitle() != null) {
                holder.nickView.setText(requests.get(position).getTitle());
            } else {
                holder.nickView.setText(requests.get(position).getSubtitle());
            }

            // The sender line is only written when a subtitle exists.
            if (requests.get(position).getSubtitle() != null) {
                holder.fromView.setText("From: " + requests.get(position).getSubtitle());
            }


        } catch (Exception e) {
            // Any binding error is logged and the view is still returned, possibly only partly
            // filled.
            System.err.println(RequestAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return view;
    }

    @Override
    public CharSequence[] getAutofillOptions() {
        // Reports no autofill options for this list.
        return new CharSequence[0];
    }

    /**
     * Holds a row's avatar and two text views so a recycled row skips the findViewById calls.
     */
    private class RequestViewHolder {
        public RoundedImageView avatarView;
        EmojiconTextView nickView;
        EmojiconTextView fromView;
    }
}
