/*
 * Shows the messages of one conversation, picked from the application's shared message list where
 * the title equals the conversation id. Each row chooses one of four layouts from two flags: right
 * or left, and text or image. Right-hand rows can also carry a sent, delivered or displayed tick.
 * Drawing a row also updates shared application state: a matching selected contact entry takes the
 * row's name and subtitle, and the row's title is dropped from the unread sender ids. loadMessages
 * appends entries and updateStatus changes delivery state, both on the UI thread. The adapter
 * registers itself with ObjData so other code can reach these calls.
 */
package galdevex.com.adi.Private.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.dialogs.ShowImageDialog;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.chat.R;
import galdevex.com.adi.session.SharedState;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class MessageAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Compared with each message's title to decide which entries this adapter shows.
     */
    private String conversationId;
    /**
     * Holds entries taken from appData.getMessages(). Only the constructor and loadMessages add to
     * it, and nothing shown removes from it.
     */
    private ArrayList<ContactInfo> messages = new ArrayList<>();
    private ObjData appData;
    private AbstractXMPPConnection connection;

    public MessageAdapter(Activity activity, String id) {
        try {
            this.activity = activity;
            this.conversationId = id;
            appData = (ObjData) activity.getApplicationContext();
            // Registers with the application so that code holding ObjData can call loadMessages
            // and updateStatus.
            appData.setMessageAdapter(this);
            connection = appData.getXmppConnection();

            // Posted to the UI thread so that messages changes and redraws on the thread where
            // getView reads it. An entry whose title comparison throws is logged and skipped
            // without stopping the loop.
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    try {
                        ArrayList<ContactInfo> contacts = appData.getMessages();

                        for (ContactInfo contact : contacts) {
                            try {
                                if (contact.getTitle().equals(id)) messages.add(contact);
                            } catch (Exception e) {
                                System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                            }
                        }
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                    }
                }
            });

        } catch (Exception e) {
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ContactInfo getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Filled per row. bodyText is set only for text layouts and image only for image layouts,
     * while timeText is set for all four.
     */
    private class MessageViewHolder {
        public EmojiconTextView bodyText;
        public ImageView image;
        TextView timeText;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageViewHolder holder;
        try {
            // isVisible false selects the right-hand layouts and true the left-hand ones, and
            // isUnread then picks text (false) or image (true). A new view is inflated every time
            // and convertView is ignored, because a recycled view could have any of the four
            // layouts.
            if (!messages.get(position).isVisible()) {
                if (!messages.get(position).isUnread()) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.private_chat_right, null);
                    holder = new MessageViewHolder();
                    holder.bodyText = convertView.findViewById(R.id.msg_body);
                    holder.timeText = convertView.findViewById(R.id.msg_time);
                    convertView.setTag(holder);

                    // The message body comes from getName and the time text from getSubtitle.
                    holder.bodyText.setText(messages.get(position).getName());
                    holder.timeText.setText(messages.get(position).getSubtitle());

                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.private_chat_image_right, null);
                    holder = new MessageViewHolder();
                    holder.image = convertView.findViewById(R.id.image_view);
                    holder.timeText = convertView.findViewById(R.id.msg_time);
                    convertView.setTag(holder);

                    holder.image.setImageDrawable(messages.get(position).getImage());
                    holder.timeText.setText(messages.get(position).getSubtitle());

                    // The click copies the image, its URL and the title into SharedState's static
                    // fields before opening ShowImageDialog, which is given only the activity.
                    holder.image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SharedState.icon = messages.get(position).getImage();
                            SharedState.userName = messages.get(position).getImageUrl();
                            SharedState.userStatus = messages.get(position).getTitle();
                            new ShowImageDialog(activity).show();
                        }
                    });
                }

                // getPhone carries the delivery state here. Null, or any value other than these
                // three, leaves the time text without a tick. Because views are freshly inflated,
                // no tick is left over from another row.
                if (messages.get(position).getPhone() != null) {

                    if (messages.get(position).getPhone().equals("sent"))
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_blue_12dp, 0);

                    if (messages.get(position).getPhone().equals("delivered"))
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_all_blue_12dp, 0);

                    if (messages.get(position).getPhone().equals("displayed"))
                        holder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_seen_blue_12dp, 0);
                }
            } else {
                if (!messages.get(position).isUnread()) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.private_chat_left, null);
                    holder = new MessageViewHolder();
                    holder.bodyText = convertView.findViewById(R.id.msg_body);
                    holder.timeText = convertView.findViewById(R.id.msg_time);
                    convertView.setTag(holder);

                    holder.bodyText.setText(messages.get(position).getName());
                    holder.timeText.setText(messages.get(position).getSubtitle());
                } else {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.private_chat_image_left, null);
                    holder = new MessageViewHolder();
                    holder.image = convertView.findViewById(R.id.image_view);
                    holder.timeText = convertView.findViewById(R.id.msg_time);
                    convertView.setTag(holder);

                    holder.image.setImageDrawable(messages.get(position).getImage());
                    holder.timeText.setText(messages.get(position).getSubtitle());

                    holder.image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            SharedState.icon = messages.get(position).getImage();
                            SharedState.userName = messages.get(position).getImageUrl();
                            SharedState.userStatus = messages.get(position).getTitle();
                            new ShowImageDialog(activity).show();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }

        // The scan stops at the first entry whose selected flag is false, so only a leading run of
        // selected entries is checked. Example: with entries selected, selected, unselected, a
        // title matching the third entry changes nothing.
        try {
            ArrayList<ContactEntry> contacts = appData.getContactList();

            for (int i = 0; i < contacts.size(); i++) {
                if (!contacts.get(i).selected) break;

                // On a title match, the entry takes the row's name as its nickname and the
                // subtitle as its avatar URL. It is then deselected, so later rows skip it, and
                // the list is saved back to the application.
                if (contacts.get(i).getJid().equals(messages.get(position).getTitle())) {
                    contacts.get(i).setNickname(messages.get(position).getName());
                    contacts.get(i).setAvatarUrl(messages.get(position).getSubtitle());
                    contacts.get(i).setSelected(false);
                    appData.setContactList(contacts);
                    break;
                }
            }
        } catch (Exception e) {
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }

        try {
            // Keys equal to this row's title are dropped, and the result is stored with
            // setUnreadSenderIds.
            ArrayList<String> pending = appData.getUnreadSenderIds();

            // This runs each time any row of the conversation is drawn, so showing a row is enough
            // to clear its sender from the unread ids.
            for (int i = 0; i < pending.size(); i++) {
                if (messages.get(position).getTitle().equals(pending.get(i))) pending.remove(i);
            }

            appData.setUnreadSenderIds(pending);
        } catch (Exception e) {
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }

        return convertView;
    }

    /**
     * Appends entries with this conversation's title and the given email, and clears nothing, so
     * an entry already in messages is added a second time. A failure on one entry is logged and
     * the loop continues. The list is redrawn even if reading the shared message list failed.
     */
    public void loadMessages(final String email) {
        try {
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    try {
                        ArrayList<ContactInfo> contacts = appData.getMessages();

                        for (ContactInfo contact : contacts) {
                            try {
                                if (contact.getTitle().equals(conversationId) && contact.getEmail().equals(email))
                                    messages.add(contact);
                            } catch (Exception e) {
                                System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                            }
                        }
                    } catch (Exception e) {
                        System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                    }
                    notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }
    }

    /**
     * Sets the delivery state, stored through setPhone, on every entry in the application's list
     * with this conversation's title and the given email, then redraws. The adapter's list holds
     * entries added from getMessages, so the redraw shows the new state for entries both lists
     * share. getView reads it back through getPhone to choose the tick.
     */
    public void updateStatus(final String status, final String email) {
        try {
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    try {
                        ArrayList<ContactInfo> allMessages = appData.getMessages();

                        for (int i = 0; i < allMessages.size(); i++)
                            try {
                                // A null title or email on one entry throws here. That entry is
                                // logged and skipped, and the rest are still updated.
                                if (allMessages.get(i).getTitle().equals(conversationId) && allMessages.get(i).getEmail().equals(email))
                                    allMessages.get(i).setPhone(status);
                            } catch (Exception e) {
                                System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                            }
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(MessageAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }
    }

}
