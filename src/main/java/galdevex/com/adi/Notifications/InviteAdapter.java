/*
 * Lists pending chat-room invitations and handles each row's Join and Reject buttons. The
 * constructor copies appData's invitations into the adapter on the UI thread. getView binds each
 * row with a randomly coloured initials icon, the room name (with any password in parentheses) and
 * the sender. Either button clears the invite's system notification through SplashActivity and,
 * 500 ms later on the UI thread, removes the invite from appData's list and refreshes the list.
 * Join reopens a stored chat intent for a room already in the recent ids; otherwise it shows a
 * progress dialog through showStatusDialog and runs joinRoom on a worker thread, which joins
 * through Smack's MultiUserChat, opens RoomChatActivity, records the room in appData and reports
 * any failure in a RoomJoinDialog.
 */
package galdevex.com.adi.Notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Random;

import galdevex.com.adi.MainActivities.SplashActivity;
import galdevex.com.chat.ObjData;
import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.dialogs.RoomJoinDialog;
import galdevex.com.adi.h.callbacks.ActiveRoomsFragment;
import galdevex.com.adi.h.callbacks.ProgressMessageDialog;
import galdevex.com.adi.h.callbacks.RecentRoomsFragment;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

class InviteAdapter extends BaseAdapter {

    /**
     * Rows are read from this list by position. The constructor fills it with a copy of appData's
     * invitations. After a Join or Reject tap, the field is replaced with whatever list
     * appData.getInvitations() returns.
     */
    private ArrayList<InviteItem> invites = new ArrayList<>();
    /**
     * Picks the icon colour each time a row is bound, so the same row can change colour when it is
     * scrolled back into view or the list refreshes.
     */
    private Random random = new Random();

    public ObjData appData;
    private Activity activity;
    /**
     * Cached at construction. joinRoom reads it again from appData before joining, so a connection
     * replaced in appData after the adapter was built is still used for joins.
     */
    private AbstractXMPPConnection connection;

    /**
     * Set by showStatusDialog and dismissed by joinRoom after a confirmed join or on any error. It
     * holds only the most recently shown dialog, so a second Join before the first finishes leaves
     * the earlier dialog unreachable from here.
     */
    private ProgressMessageDialog joinDialog;

    /**
     * The activity's application context must be ObjData. Otherwise the cast throws, the catch
     * prints the error, and appData stays null, so later row taps fail inside their own catches.
     */
    InviteAdapter(final Activity activity) {
        try {
            this.activity = activity;

            appData = (ObjData) activity.getApplicationContext();
            connection = appData.getXmppConnection();

            // The copy and notifyDataSetChanged are posted to the UI thread because a ListView's
            // adapter data may only change there. Called from the UI thread, runOnUiThread runs
            // the task at once, so the list is filled before the constructor returns.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        invites.clear();
                        invites.addAll(appData.getInvitations());

                        notifyDataSetChanged();
                    } catch (Exception e) {
                        // Log format: class name, the line where the Throwable was created, then
                        // the exception, for example "...InviteAdapter@64#Ex:
                        // java.lang.NullPointerException".
                        System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public int getCount() {
        return invites.size();
    }

    @Override
    public InviteItem getItem(int i) {
        return invites.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift when an invite before a row is removed and are
        // not stable across refreshes.
        return i;
    }

    /**
     * Rows are recycled through the holder stored in the view's tag. The button listeners are
     * attached again on every bind, so each listener captures the position of the row it was last
     * bound to.
     */
    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        try {
            InviteViewHolder holder;

            // Inflated with a null parent, as the InflateParams suppression notes, so the layout
            // root's own layout parameters are dropped and the ListView supplies its own.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.invite_notification_view, null);

                holder = new InviteViewHolder();

                holder.iconView = view.findViewById(R.id.invite_room_icon);

                holder.nameView = view.findViewById(R.id.invite_room_name);

                holder.fromView = view.findViewById(R.id.invite_from);

                view.setTag(holder);
            } else {
                holder = (InviteViewHolder) view.getTag();
            }

            // The buttons are not cached in the holder; they are looked up again on each bind
            // before their listeners are replaced.
            Button btnJoin = view.findViewById(R.id.invite_join_btn);

            btnJoin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The position captured at bind time indexes the adapter's current list.
                        // If the list shrank since the bind, get throws and the outer catch logs
                        // it.
                        final String roomName = invites.get(position).getRoomName();
                        final String password = invites.get(position).getPassword();

                        // Holds the names of rooms already joined in this session. It is kept
                        // parallel to appData.getIntents(): joinRoom appends to both lists
                        // together.
                        ArrayList<String> recentIds = appData.getRecentIds();

                        final SplashActivity splashActivity = appData.getSplashActivity();

                        // The notification key is the room name and sender joined by "@". For
                        // example, room "lobby" from "user1" gives "lobby@user1". The next call
                        // uses the same key.
                        splashActivity.removeInvitation(roomName + "@" + invites.get(position).getFrom());

                        splashActivity.showInvitationNotification(roomName + "@" + invites.get(position).getFrom(), true);

                        // A room already in recentIds is not joined again. Its index in recentIds
                        // selects the matching stored chat intent in joinRoom's alreadyJoined
                        // branch, for example the third recent room reopens the third stored
                        // intent.
                        if (recentIds.contains(roomName)) {
                            joinRoom(roomName, true, false, false, null, recentIds.indexOf(roomName));
                        } else {
                            // Shown before the worker starts; joinRoom dismisses it after a
                            // confirmed join and on each error.
                            showStatusDialog(roomName, "Joining...");

                            // The join blocks on network round trips, so it runs off the UI
                            // thread. Looper.prepare gives this thread a Looper, so anything
                            // created there that requires one does not throw.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Looper.prepare();

                                        // Passes alreadyJoined false, onlyCreation false and
                                        // hasPassword true with the invite's password, so joinRoom
                                        // takes the password overload of join even when that
                                        // password is null.
                                        joinRoom(roomName, false, false, true, password, 0);
                                    } catch (Exception e) {
                                        System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                    }
                                }
                            }).start();

                        }

                        // After a 500 ms delay, on the UI thread, the adapter's field is replaced
                        // with the list from appData. The clicked invite is removed, the list is
                        // stored back, and the view refreshes.
                        final InviteItem invite = invites.get(position);
                        // Sleep and wait run on their own thread so the click returns at once.
                        // Only the list edit and refresh are posted back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();

                                    Thread.sleep(500);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            invites = appData.getInvitations();
                                            // InviteItem does not override equals, so remove
                                            // matches by identity. It removes the tapped invite
                                            // only if the list returned by getInvitations holds
                                            // that same object.
                                            invites.remove(invite);

                                            // The edited list is stored back so that appData and
                                            // this adapter agree on the remaining invites.
                                            appData.setInvitations(invites);

                                            notifyDataSetChanged();
                                        }
                                    });
                                } catch (Exception e) {
                                    System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });

            Button btnReject = view.findViewById(R.id.invite_reject_btn);

            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Reject sends nothing to the server. It only clears the notification and
                        // drops the invite from the lists.
                        String roomName = invites.get(position).getRoomName();

                        // Stores the adapter's current list in appData before the delayed step
                        // reads it back and removes the rejected invite.
                        appData.setInvitations(invites);

                        final SplashActivity splashActivity = appData.getSplashActivity();

                        splashActivity.removeInvitation(roomName + "@" + invites.get(position).getFrom());

                        splashActivity.showInvitationNotification(roomName + "@" + invites.get(position).getFrom(), true);

                        // Captured now, because position may point at a different invite once the
                        // list changes during the 500 ms delay.
                        final InviteItem invite = invites.get(position);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Looper.prepare();

                                    Thread.sleep(500);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            invites = appData.getInvitations();
                                            invites.remove(invite);

                                            appData.setInvitations(invites);

                                            notifyDataSetChanged();
                                        }
                                    });
                                } catch (Exception e) {
                                    System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });

            // Built up below from the room name, then upper-cased and shown as the icon text.
            String letter = "";

            String name = invites.get(position).getRoomName();

            // nextInt(7) returns 0 to 6, choosing the colour case in the switch below.
            int color = random.nextInt(7);

            // Loaded through the activity's theme. Its colour is set per case before it becomes
            // the icon background.
            GradientDrawable bgLayer = (GradientDrawable) activity.getResources().getDrawable(R.drawable.circular_white_layer, activity.getTheme());

            // Random background colour for the room icon
            switch (color) {
                case 0:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.colorAccent));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 1:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.magenta));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 2:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.blueViolet));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 3:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.darkCyan));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 4:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.goldenrod));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 5:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.chocolate));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 6:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.red));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 7:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.forest_green));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 8:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.crimson));

                    holder.iconView.setBackground(bgLayer);
                    break;
                case 9:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.deepPink));

                    holder.iconView.setBackground(bgLayer);
                    break;
                default:
                    bgLayer.setColor(ContextCompat.getColorStateList(activity, R.color.colorAccent));

                    holder.iconView.setBackground(bgLayer);
                    break;
            }

            // Initials: the first character plus every character that follows a separator
            if (name.contains(".") || name.contains("_") || name.contains("-") || name.contains("+") || name.contains("*") || name.contains("=")) {
                // Example: "a.b_c" adds 'b' after the '.' at j=1 and 'c' after the '_' at j=3,
                // giving "bc". The first character is then prepended, making "abc", and
                // upper-casing gives "ABC". A separator at the last index adds nothing, so "room-"
                // yields "R". Two separators in a row add the second one itself, so "a..b" gives
                // "A.B".
                for (int j = 0; j < name.length(); j++) {
                    if (j != 0) {
                        if ((name.charAt(j) == '.' || name.charAt(j) == '_' || name.charAt(j) == '-' || name.charAt(j) == '+' || name.charAt(j) == '*' || name.charAt(j) == '=')) {
                            if ((name.length() - 1) != j) {
                                letter += name.charAt(j + 1);
                            }
                        }
                    }
                }

                // The first character is prepended after the loop, and j=0 is skipped inside it,
                // so a leading separator is never treated as a break.
                letter = name.charAt(0) + letter;
            } else {
                // With no separator only the first character is used. An empty name throws here;
                // the outer catch logs it and the row is returned without its text set.
                letter = String.valueOf(name.charAt(0));
            }

            letter = letter.toUpperCase();

            holder.iconView.setText(letter);

            // A room with a password shows it after the name, for example "lobby(secret)". A null
            // password shows the name alone.
            if (invites.get(position).getPassword() != null) {
                holder.nameView.setText(invites.get(position).getRoomName() + "(" + invites.get(position).getPassword() + ")");
            } else {
                holder.nameView.setText(invites.get(position).getRoomName());
            }

            holder.fromView.setText("From: " + invites.get(position).getFrom());


        } catch (Exception e) {
            System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        // Returned even after an exception, so the ListView still gets a view, possibly only
        // partly bound.
        return view;
    }

    /**
     * Creates the progress dialog and keeps it in joinDialog so joinRoom can dismiss it. The Join
     * click calls this on the UI thread before starting the worker that runs joinRoom.
     */
    private void showStatusDialog(String roomName, String message) {
        ProgressMessageDialog joinRoomDialog = new ProgressMessageDialog(activity, roomName, message);

        joinDialog = joinRoomDialog;

        joinRoomDialog.show();
    }

    /**
     * When alreadyJoined is false, this joins the room over XMPP, or with onlyCreation creates it.
     * When alreadyJoined is true, it reopens the chat intent stored at position. Both calls in
     * this file pass onlyCreation false. Errors from the join are mapped to user messages below;
     * anything else is caught by the outer catch and logged.
     */
    private void joinRoom(final String roomName, boolean alreadyJoined, boolean onlyCreation, final boolean hasPassword, final String password, int position) {
        try {
            if (!alreadyJoined) {
                connection = appData.getXmppConnection();

                MultiUserChatManager manager = MultiUserChatManager.getInstanceFor(connection);

                // The room's JID is the room name plus the conference service domain.
                MultiUserChat muc = manager.getMultiUserChat(JidCreate.entityBareFrom(roomName + "@conference.messenger.example"));

                try {
                    if (onlyCreation) {
                        // With onlyCreation, the nickname is the room name. The configuration form
                        // fetched from the room is sent straight back.
                        muc.createOrJoin(Resourcepart.from(roomName));
                        muc.sendConfigurationForm(muc.getConfigurationForm());
                    } else {
                        if (hasPassword) {
                            // The nickname is the local part of the user's own JID, so
                            // "user1@host/res" joins as "user1".
                            muc.join(Resourcepart.from(connection.getUser().getLocalpart().toString()), password);
                        } else {
                            muc.join(Resourcepart.from(connection.getUser().getLocalpart().toString()));
                        }

                    }

                    // Only a confirmed join opens the chat, dismisses the dialog and records the
                    // room.
                    boolean joined = muc.isJoined();

                    if (joined) {
                        ArrayList<Intent> roomIntents = appData.getIntents();
                        ArrayList<String> recentIds = appData.getRecentIds();

                        Intent chatIntent = new Intent(activity, RoomChatActivity.class);

                        // "joined" false tells RoomChatActivity this is a fresh join; the
                        // alreadyJoined branch sets it to true.
                        chatIntent.putExtra("joined", false);
                        chatIntent.putExtra("roomname", roomName);

                        activity.startActivity(chatIntent);

                        joinDialog.dismiss();

                        // The intent and room name are appended together so their indices stay
                        // equal. That lets the Join click's recentIds.indexOf find the matching
                        // intent later.
                        roomIntents.add(chatIntent);
                        recentIds.add(roomName);

                        appData.setRecentIds(recentIds);
                        appData.setIntents(roomIntents);

                        ActiveRoomsFragment activeRooms = appData.getActiveRoomsFragment();
                        RecentRoomsFragment recentRooms = appData.getRecentRoomsFragment();

                        // The room now appears among the active rooms and is removed from the
                        // recent-rooms fragment's list.
                        activeRooms.loadRooms();

                        recentRooms.removeRoom(roomName);
                    }
                } catch (Exception e) {
                    System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);

                    // Map the server's error condition to a message for the user
                    try {
                        // Checks the exception message for XMPP error condition names in this
                        // order. The generic "XMPPError" test comes last, so a specific condition
                        // wins. A message matching none, or a null message (which throws into the
                        // catch below), gets the generic message.
                        if (e.getMessage().contains("not-authorized")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasPassword) {
                                        RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, You entered wrong password.");

                                        joinRoomDialog.show();
                                    } else {
                                        RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is locked. Please enter password.");

                                        joinRoomDialog.setActiveRoomsFragment(appData.getActiveRoomsFragment());

                                        joinRoomDialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().contains("registration-required")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is member only.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else if (e.getMessage().contains("forbidden")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "You are banned from this room.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else if (e.getMessage().contains("conflict")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "You are already in room.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else if (e.getMessage().contains("service-unavailable")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, You can't enter now. This room have maximum occupants.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else if (e.getMessage().contains("item-not-found")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onlyCreation is not final, yet it is read inside this
                                    // Runnable. Java allows this because it is effectively final:
                                    // it is never reassigned in the method.
                                    if (onlyCreation) {
                                        RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, This room is already created.");

                                        joinRoomDialog.show();
                                    } else {
                                        RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, This room doesn't exist.");

                                        joinRoomDialog.setActiveRoomsFragment(appData.getActiveRoomsFragment());

                                        joinRoomDialog.show();
                                    }
                                }
                            });
                        } else if (e.getMessage().contains("not-allowed")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Sorry, Room creation is not allowed.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else if (e.getMessage().contains("XMPPError")) {
                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.");

                                    joinRoomDialog.show();
                                }
                            });
                        } else {
                            System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);

                            joinDialog.dismiss();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.");

                                    joinRoomDialog.show();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Reached when the error-mapping code itself throws, such as for a null
                        // exception message. It logs the original join exception e, not ex.
                        System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);

                        joinDialog.dismiss();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RoomJoinDialog joinRoomDialog = new RoomJoinDialog(activity, roomName, "Can't join this room, Something going wrong.");

                                joinRoomDialog.show();
                            }
                        });
                    }
                }
            } else {
                // Reuses the intent stored when the room was first joined. position must be a
                // valid index in this list; otherwise get throws and the outer catch logs it
                // without opening anything.
                ArrayList<Intent> roomIntents = appData.getIntents();

                Intent chatIntent = roomIntents.get(position);

                // The same stored Intent object is edited in place, so its "joined" extra stays
                // true on later reopenings.
                chatIntent.putExtra("joined", true);
                chatIntent.putExtra("roomname", roomName);

                activity.startActivity(chatIntent);
            }
        } catch (Exception ex) {
            System.err.println(InviteAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Reports no autofill options for this list.
     */
    @Override
    public CharSequence[] getAutofillOptions() {
        return new CharSequence[0];
    }

    /**
     * Holds a row's three text views so a recycled row skips the findViewById calls.
     */
    private class InviteViewHolder {
        EmojiconTextView iconView;
        EmojiconTextView nameView;
        EmojiconTextView fromView;
    }
}
