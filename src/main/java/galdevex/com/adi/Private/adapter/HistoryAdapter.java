/*
 * Feeds a ListView of chat history entries taken from the application's contact list and lets a
 * text query narrow it by JID. The constructor registers the adapter with the ObjData application
 * object and calls reload, which on the UI thread refills items and replaces the allItems snapshot
 * with the unsorted list from getContactList. HistoryFilter searches allItems on the filter
 * thread, and publishResults refills items on the UI thread; while a non-blank query is active,
 * reload skips its refresh. getView binds each ContactEntry to a recycled row through
 * HistoryHolder and also resets the unread count of each unselected entry it draws.
 */
package galdevex.com.adi.Private.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.Private.models.ContactEntry;

//Chat history list adapter class
public class HistoryAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown; getCount, getItem and getView index this list, and reload and
     * publishResults clear and refill it in place.
     */
    private ArrayList<ContactEntry> items = new ArrayList<>();
    private HistoryFilter filter;
    /**
     * Set by performFiltering: true for a non-blank query, false for a blank one; reload does
     * nothing while it is true.
     */
    private boolean filtering = false;
    /**
     * Replaced, never changed in place, so the filter's worker thread never reads a list while the
     * UI thread refills it.
     */
    private volatile ArrayList<ContactEntry> allItems = new ArrayList<>();
    private Activity activity;
    private ObjData appData;

//Class constructor
    public HistoryAdapter(Activity activity){
        try{
		this.activity = activity;
		appData = (ObjData) activity.getApplicationContext();
		appData.setHistoryAdapter(this);
		reload();
        }catch (Exception ex){
            System.err.println(HistoryAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }

    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new HistoryFilter();
        }
        return filter;
    }

    public ContactEntry getItem(int i) {
        return items.get(i);
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int position, View view, ViewGroup parent) {
        HistoryHolder holder;
        View vi = view;
        try {
            if (view == null) {
                vi = LayoutInflater.from(this.activity).inflate(R.layout.chat_history, null);
                holder = new HistoryHolder();
                holder.avatar = vi.findViewById(R.id.history_icon);
                holder.idText = vi.findViewById(R.id.history_id_text);
                holder.msgText = vi.findViewById(R.id.history_msg_text);
                holder.countText = vi.findViewById(R.id.history_msg_count);
                holder.timeText = vi.findViewById(R.id.history_msg_time);
                holder.modeIcon = vi.findViewById(R.id.history_user_mode);
                holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.avatar.setCornerRadius(10.0F);
                holder.avatar.mutateBackground(true);
                holder.avatar.setOval(true);
                vi.setTag(holder);
            } else {
                vi = view;
                holder = (HistoryHolder) vi.getTag();
            }

            if (this.items.get(position).getIcon() == null)
                holder.avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.avatar_bg, activity.getTheme()));
            else
                holder.avatar.setImageDrawable(items.get(position).getIcon());

            // Only selected entries show their unread count. Drawing an unselected row sets its
            // count to 0, so rendering changes the entry's state. INVISIBLE keeps the count's
            // space in the layout.
            if (items.get(position).selected) {
                holder.countText.setVisibility(View.VISIBLE);
                holder.countText.setText(Integer.toString(items.get(position).getUnreadCount()));
            } else {
                holder.countText.setVisibility(View.INVISIBLE);
                items.get(position).setUnreadCount(0);
            }

            // A muted entry changes the message line only when its group name is "u:x:image";
            // other muted entries keep the text and icon the recycled row last had. An unmuted
            // entry shows its nickname and clears any side icon left by an image row.
            if (items.get(position).isMuted()) {
                if (items.get(position).getGroupName().equals("u:x:image")) {
                    holder.msgText.setText("Image");
                    holder.msgText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_image, 0, 0, 0);
                }
            } else {
                holder.msgText.setText(items.get(position).getNickname());
                holder.msgText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            if (items.get(position).getJid().contains("conference.messenger.example"))
                holder.idText.setText(items.get(position).getJid().replace("@conference.messenger.example/", " (") + ")");
            else
                holder.idText.setText(items.get(position).getJid());
            // The time line shows the value returned by getAvatarUrl.
            holder.timeText.setText(items.get(position).getAvatarUrl());

            // The lowercased getLastMessage value picks the mode icon with the same mapping as the
            // contact list; unknown values get the pending icon, and null keeps the previous icon.
            if (items.get(position).getLastMessage() != null) {
                String status = items.get(position).getLastMessage().toLowerCase();
                switch (status) {
                    case "online":
                        holder.modeIcon.setImageResource(R.drawable.ic_online_16dp);
                        break;
                    case "away":
                        holder.modeIcon.setImageResource(R.drawable.ic_away_16dp);
                        break;
                    case "chat":
                        holder.modeIcon.setImageResource(R.drawable.ic_chat_blue_16dp);
                        break;
                    case "dnd":
                        holder.modeIcon.setImageResource(R.drawable.ic_dnd_16dp);
                        break;
                    case "offline":
                        holder.modeIcon.setImageResource(R.drawable.ic_offline_16dp);
                        break;
                    case "xa":
                        holder.modeIcon.setImageResource(R.drawable.ic_xa_green_16dp);
                        break;
                    default:
                        holder.modeIcon.setImageResource(R.drawable.ic_pending_16dp);
                        break;
                }
            }
        } catch (Exception ex) {
            System.err.println(HistoryAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

        return vi;
    }

    /**
     * Ids are positions, so they are not stable across reloads or filtering.
     */
    public long getItemId(int position) {
        return position;
    }

//Public method to reload adapter list
    public void reload() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!filtering) {
                        items.clear();
                        items.addAll(appData.getContactList());
                        allItems = new ArrayList<>(appData.getContactList());
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    System.err.println(HistoryAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                }
            }
        });
    }

//Adapter row elements
    private class HistoryHolder {
        EmojiconTextView idText;
        EmojiconTextView msgText;
        TextView countText;
        TextView timeText;
        ImageView modeIcon;
        RoundedImageView avatar;
    }

//Adapter filter
    private class HistoryFilter extends Filter {
        protected FilterResults performFiltering(CharSequence s) {
            FilterResults fr = new FilterResults();
            try {
                if (s != null && s.length() > 0 && !" ".equals(s.toString())) {
                    filtering = true;
                    ArrayList<ContactEntry> filtered = new ArrayList<>();
                    for (ContactEntry item : allItems) {

                        if (item.getJid().toLowerCase().contains(s.toString().toLowerCase())) {
                            filtered.add(item);
                        }
                    }
                    fr.count = filtered.size();
                    fr.values = filtered;
                } else {
                    filtering = false;
                    fr.count = allItems.size();
                    fr.values = allItems;
                }
            } catch (Exception ex) {
                System.err.println(HistoryAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }
            return fr;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence s, FilterResults results) {
            try {
                items.clear();
                items.addAll((ArrayList<ContactEntry>) results.values);
                notifyDataSetChanged();
            } catch (Exception ex) {
                System.err.println(HistoryAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            }
        }
    }
}
