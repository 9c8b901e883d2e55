/*
 * Turns a list of ProfileImage records into chat rows for a ListView. Each row's layout comes from
 * the record's status ("left", "right" or "center") and, for left and right rows, from whether it
 * is an image. Records arrive through addMessage, which appends on the UI thread and calls
 * notifyDataSetChanged, and getView then builds each row from the record at that position. Rows
 * get click listeners: image taps fill SharedState and open ShowImageDialog, avatar taps open
 * AvatarDialog, and a double tap on the body or name copies text to the clipboard. The double tap
 * relies on the tapCount field, which all rows share and short-lived background threads reset.
 */
package galdevex.com.adi.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.dialogs.ShowImageDialog;
import galdevex.com.adi.session.SharedState;
import galdevex.com.adi.affiliation.model.ProfileImage;

/**
 * Chat messages adapter
 */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * Reassigned to a new holder on every getView call, so it only refers to the views of the row
     * built most recently; it is never stored as a view tag.
     */
    ChatViewHolder holder;
    /**
     * Backing list in display order; addMessage appends to it on the UI thread, and getMessages
     * exposes it as the live list.
     */
    private ArrayList<ProfileImage> messages = new ArrayList<ProfileImage>();
    Activity activity;
    /**
     * Counts taps within a 300 ms window for the double-tap copy gestures. One field serves every
     * row's body and name listeners, so taps on any of them add to the same count.
     */
    private int tapCount = 0;

    /**
     * Only the activity is kept; it supplies the inflater, colours, clipboard service and
     * UI-thread posting used below.
     */
    public ChatMessageAdapter(Activity activity, String jid) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ProfileImage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row view is inflated on every call. The recycled convertView is ignored, except
        // when the status matches none of the three values; then it is returned unchanged. Any
        // exception while building the row is logged, and whatever view was reached is returned.
        try {
            // messages on the right side are the user's own
            final boolean ownMessage;
            // Left and right rows differ in layout and in the name shown: other people's rows show
            // getEmail(), while the user's own row shows the literal "You". isLoaded() picks the
            // image layout over the text layout.
            if (messages.get(position).getStatus().equals("left")) {
                if (messages.get(position).isLoaded()) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.room_chat_image_left, null);
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.room_chat_left, null);
                }
                holder = new ChatViewHolder();
                holder.userId = convertView.findViewById(R.id.room_user_id);
                holder.userId.setText(messages.get(position).getEmail());
                ownMessage = false;
            } else if (messages.get(position).getStatus().equals("right")) {
                if (messages.get(position).isLoaded()) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.room_chat_image_right, null);
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.room_chat_right, null);
                }
                holder = new ChatViewHolder();
                holder.userId = convertView.findViewById(R.id.room_user_id);
                holder.userId.setText("You");
                ownMessage = true;
            } else if (messages.get(position).getStatus().equals("center")) {
                // Center rows are notices: only getTitle() is shown, and no avatar or listeners
                // are set, so the method returns early.
                convertView = LayoutInflater.from(activity).inflate(R.layout.room_chat_center, null);
                holder = new ChatViewHolder();
                holder.action = convertView.findViewById(R.id.room_user_action);
                holder.action.setText(messages.get(position).getTitle());
                return convertView;
            } else {
                return convertView;
            }

            // Image rows get the rounded drawable and a click handler, and text rows show
            // getPhone() as the message body. The two layouts hold different view ids, so only the
            // matching one is looked up.
            if (messages.get(position).isLoaded()) {
                holder.image = convertView.findViewById(R.id.image_view);
                holder.image.setImageDrawable(messages.get(position).getRoundedImage());
                final View finalConvertView = convertView;
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The tapped record's image, nickname and getEmail() value are put in
                            // SharedState before the dialog is created and shown.
                            SharedState.icon = messages.get(position).getRoundedImage();
                            SharedState.userName = messages.get(position).getNickname();
                            SharedState.userStatus = messages.get(position).getEmail();
                            new ShowImageDialog(finalConvertView.getContext()).show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                holder.body = convertView.findViewById(R.id.room_msg_body);
                holder.body.setText(messages.get(position).getPhone());
            }

            holder.time = convertView.findViewById(R.id.room_msg_time);
            holder.time.setText(messages.get(position).getLocation());

            holder.avatar = convertView.findViewById(R.id.room_usr_avatar);
            holder.avatar.setScaleType(RoundedImageView.ScaleType.CENTER_CROP);

            holder.avatar.setCornerRadius(10);
            holder.avatar.mutateBackground(true);
            holder.avatar.setOval(true);

            final View finalConvertView2 = convertView;
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Opens the dialog for the row's getEmail() value. The captured position
                        // ties the listener to this row's record, which is read at click time.
                        new AvatarDialog(finalConvertView2.getContext(), activity, messages.get(position).getEmail()).show();
                    } catch (Exception ex) {
                        // Stack traces are printed only for other users' rows; the one-line
                        // summary on System.err is written for every failure.
                        if (!ownMessage) {
                            ex.printStackTrace();
                        }
                        System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });

            // Only text rows have a body view, so the copy-on-double-tap listener is attached only
            // when the record is not an image.
            if (!messages.get(position).isLoaded()) {
                holder.body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap raises the count and starts a thread that zeroes it after 300
                        // ms, so a second tap within that time reaches 2 and copies. For example,
                        // taps at 0 ms and 200 ms give 1, then 2, and copy getPhone(). A tap at
                        // 400 ms finds the count reset and starts again from 1. A third quick tap
                        // gives 3 and copies nothing.
                        tapCount++;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                    tapCount = 0;
                                } catch (Exception ex) {
                                    System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                                }
                            }
                        }).start();
                        if (tapCount == 2) {
                            try {
                                ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", messages.get(position).getPhone());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity.getApplicationContext(), "Message copied to clipboard.", Toast.LENGTH_SHORT).show();
                            } catch (Exception ex) {
                                System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                        }
                    }
                });
            }

            // A double tap on the name copies a username. For the user's own rows it is the local
            // part of the logged-in account from the application's XMPP connection; for others it
            // is the record's getEmail() value. The same shared counter and 300 ms reset apply as
            // for the body.
            holder.userId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tapCount++;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                                tapCount = 0;
                            } catch (Exception ex) {
                                System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                            }
                        }
                    }).start();
                    if (tapCount == 2) {
                        try {
                            if (ownMessage) {
                                // If the application context is not an ObjData, this cast throws
                                // and the catch below logs it.
                                ObjData app = (ObjData) activity.getApplicationContext();
                                ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", app.getXmppConnection().getUser().getLocalpart().toString());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity.getApplicationContext(), "Username copied to clipboard.", Toast.LENGTH_SHORT).show();
                            } else {
                                ClipboardManager clipboard = (ClipboardManager) activity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("text", messages.get(position).getEmail());
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(activity.getApplicationContext(), "Username copied to clipboard.", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                        }
                    }
                }
            });

            // When the record has no avatar drawable, the layout's own image stays in place.
            if (messages.get(position).getAvatar() != null) {
                holder.avatar.setImageDrawable(messages.get(position).getAvatar());
            }

            // The name colour needs both department and role to be non-null. Owner and admin
            // departments are checked before the moderator role, and the moderator role before the
            // member department, so department "member" with role "moderator" gives chocolate. A
            // visitor role is applied last and overrides any earlier colour: department "admin"
            // with role "visitor" ends lightSteelBlue.
            if (messages.get(position).getDepartment() != null && messages.get(position).getRole() != null) {
                if (messages.get(position).getDepartment().equals("owner")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.red));
                } else if (messages.get(position).getDepartment().equals("admin")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.blueViolet));
                } else if (messages.get(position).getRole().equals("moderator")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.chocolate));
                } else if (messages.get(position).getDepartment().equals("member")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.darkCyan));
                } else if (messages.get(position).getDepartment().equals("none") && messages.get(position).getRole().equals("participant")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.steel_blue));
                }

                if (messages.get(position).getRole().equals("visitor")) {
                    holder.userId.setTextColor(ContextCompat.getColorStateList(activity, R.color.lightSteelBlue));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return convertView;
    }

    /**
     * Holds the views found in one row. Which fields are set depends on the layout: action only
     * for center rows, and image or body depending on isLoaded().
     */
    private class ChatViewHolder {
        EmojiconTextView action;
        EmojiconTextView userId;
        EmojiconTextView body;
        TextView time;
        ImageView image;
        RoundedImageView avatar;
    }

    /**
     * Returns the field itself, not a copy; changing the list through it does not call
     * notifyDataSetChanged.
     */
    public List<ProfileImage> getMessages() {
        return messages;
    }

    /**
     * Callable from a background thread: the append and notifyDataSetChanged are posted to the UI
     * thread, so the list changes on the same thread getView reads it from. Failures inside the
     * posted task are logged there and are not reported to the caller.
     */
    public void addMessage(final ProfileImage message) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        messages.add(message);
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(ChatMessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
