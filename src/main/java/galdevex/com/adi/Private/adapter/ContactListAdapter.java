/*
 * Feeds a ListView of contacts built from the application's buddy list, sorted by status code and
 * then by name, and lets a text query narrow it by name. The constructor registers the adapter
 * with the ObjData application object and calls reload, which on the UI thread copies getBuddies
 * into items, sorts them and snapshots the result into allItems. ContactFilter searches allItems
 * on the filter thread, and publishResults refills items on the UI thread. While a non-blank query
 * is active, the filtering flag makes reload skip its refresh, so the shown list keeps the filter
 * result until the query is cleared.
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

import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.models.StatusInfo;

//Contacts list adapter
public class ContactListAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown; getCount, getItem and getView all index this list, and both reload and
     * publishResults clear and refill it in place on the UI thread.
     */
    private ArrayList<StatusInfo> items = new ArrayList<>();
    private ContactFilter filter;
    /**
     * Set true by performFiltering for a non-blank query and false for a blank one; while it is
     * true, reload leaves items and allItems untouched.
     */
    private boolean filtering = false;
    /**
     * Full unfiltered list. The filter always searches this list, never items. It is replaced,
     * never changed in place, so the filter's worker thread never reads a list while the UI thread
     * refills it.
     */
    private volatile ArrayList<StatusInfo> allItems = new ArrayList<>();
    private Activity activity;
    /**
     * Application object cast from the activity's application context; it supplies getBuddies and
     * is handed this adapter so it can call reload.
     */
    public ObjData appData;


    /**
     * Registering with appData lets the application trigger reload when buddies change. If any
     * step throws, for example because the application context is not an ObjData, the error is
     * printed and the adapter stays empty.
     */
    public ContactListAdapter(Activity activity) {
        try {
            this.activity = activity;
            appData = (ObjData) activity.getApplicationContext();
            appData.setContactListAdapter(this);
            reload();
        } catch (Exception ex) {
            // Prints the class name, the line where the Throwable was created and the exception;
            // every catch below uses the same pattern, so exceptions are printed instead of thrown
            // to the caller.
            System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so every call returns the same ContactFilter.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    public StatusInfo getItem(int i) {
        return items.get(i);
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(final int position, View view, ViewGroup parent) {
        ContactHolder holder;

        View vi = view;
        try {
            if (view == null) {
                vi = LayoutInflater.from(this.activity).inflate(R.layout.contacts_list, null);
                holder = new ContactHolder();
                holder.avatar = vi.findViewById(R.id.contact_icon);
                holder.nameText = vi.findViewById(R.id.contact_id_text);
                holder.statusText = vi.findViewById(R.id.contact_status_text);
                holder.statusIcon = vi.findViewById(R.id.contact_mode_ic);
                holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.avatar.setCornerRadius(10.0F);
                holder.avatar.mutateBackground(true);
                holder.avatar.setOval(true);
                vi.setTag(holder);
            } else {
                vi = view;
                holder = (ContactHolder) vi.getTag();

            }

            // The listener is replaced on each bind so a recycled row opens the dialog for its
            // current position, which the inner class captures through the final parameter.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new AvatarDialog(v.getContext(), activity, items.get(position).getName()).show();
                    } catch (Exception e) {
                        System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+e);
                    }
                }
            });

            // A contact without an icon gets the default profile drawable, loaded with the
            // activity's theme.
            if (items.get(position).getIcon() == null) {
                holder.avatar.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_profile_dark, activity.getTheme()));
            } else {
                holder.avatar.setImageDrawable(items.get(position).getIcon());
            }


            // When a message is present it is shown in the name line in place of the name.
            if (items.get(position).getMessage() != null) {
                holder.nameText.setText(items.get(position).getMessage());
            } else {
                holder.nameText.setText(items.get(position).getName());
            }
            if (items.get(position).getGroup() != null)
                holder.statusText.setText(items.get(position).getGroup());
            else
                holder.statusText.setText("");

            // A null status leaves whatever icon the recycled row last had. The status is
            // lowercased first, so "Away" and "away" pick the same icon; any other value, such as
            // "busy", gets the pending icon.
            if (items.get(position).getStatus() != null) {
                String status = items.get(position).getStatus().toLowerCase();
                switch (status) {
                    case "online":
                        holder.statusIcon.setImageResource(R.drawable.ic_online_16dp);
                        break;
                    case "away":
                        holder.statusIcon.setImageResource(R.drawable.ic_away_16dp);
                        break;
                    case "chat":
                        holder.statusIcon.setImageResource(R.drawable.ic_chat_blue_16dp);
                        break;
                    case "dnd":
                        holder.statusIcon.setImageResource(R.drawable.ic_dnd_16dp);
                        break;
                    case "offline":
                        holder.statusIcon.setImageResource(R.drawable.ic_offline_16dp);
                        break;
                    case "xa":
                        holder.statusIcon.setImageResource(R.drawable.ic_xa_green_16dp);
                        break;
                    default:
                        holder.statusIcon.setImageResource(R.drawable.ic_pending_16dp);
                        break;
                }
            }
        } catch (Exception ex) {
            System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
        return vi;
    }

    /**
     * Collections.sort is stable, so sorting by name first and then by status code keeps contacts
     * with equal codes in name order. Example: bob(2), zed(0), amy(2) becomes amy, bob, zed after
     * the first pass and zed(0), amy(2), bob(2) after the second. If a name is null, compareTo
     * throws, the exception is printed and the remaining passes are skipped.
     */
    private void sortItems() {
        try {
            Collections.sort(items, new Comparator<StatusInfo>() {
                public int compare(final StatusInfo o1, final StatusInfo o2) {
                    if (o1.getName().compareTo(o2.getName()) == 0)
                        return 0;
                    else if (o1.getName().compareTo(o2.getName()) < 0)
                        return -1;
                    else
                        return 1;
                }
            });
            Collections.sort(items, new Comparator<StatusInfo>() {
                public int compare(final StatusInfo o1, final StatusInfo o2) {
                    if (Integer.valueOf(o1.getStatusCode()).compareTo(o2.getStatusCode()) == 0)
                        return 0;
                    else if (Integer.valueOf(o1.getStatusCode()).compareTo(o2.getStatusCode()) < 0)
                        return -1;
                    else
                        return 1;
                }
            });

            // With order -1 the ContactComparator also puts lower status codes first, the same
            // order as the previous pass, so the final list is still by status code and then by
            // name.
            Collections.sort(items, new ContactComparator(-1));
        } catch (Exception ex) {
            System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
        }
    }

    /**
     * The refresh runs on the UI thread, at once when called from it and later when called from
     * another thread, because items is the list the ListView reads.
     */
    public void reload() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!filtering) {
                        items.clear();
                        items.addAll(appData.getBuddies());
                        sortItems();
                        // The snapshot is taken after sorting, so clearing the query restores the
                        // same sorted order.
                        allItems = new ArrayList<>(items);
                        notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
                }
            }
        });

    }

    /**
     * Positions serve as ids, so the same id names a different contact after a reload or a filter
     * changes the list.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, stored as the row's tag so findViewById runs only when the row is
     * first inflated.
     */
    private class ContactHolder {
        public EmojiconTextView nameText;
        public EmojiconTextView statusText;
        ImageView statusIcon;
        RoundedImageView avatar;
    }

    private class ContactFilter extends Filter {
        /**
         * Runs on the Filter's worker thread and reads only allItems. A null, empty or
         * single-space query returns the whole list; any other query keeps contacts whose name
         * contains it, ignoring case, so "al" keeps both "Alice" and "Sal". Only a single space
         * counts as blank; two spaces are matched literally.
         */
        protected FilterResults performFiltering(CharSequence s) {
            FilterResults fr = new FilterResults();
            try {
                if (s != null && s.length() > 0 && !" ".equals(s.toString())) {
                    filtering = true;
                    ArrayList<StatusInfo> filtered = new ArrayList<>();
                    for (StatusInfo item : allItems) {

                        if (item.getName().toLowerCase().contains(s.toString().toLowerCase())) {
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
                System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }
            return fr;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence s, FilterResults results) {
            try {
                items.clear();
                items.addAll((ArrayList<StatusInfo>) results.values);
                notifyDataSetChanged();
            } catch (Exception ex) {
                System.err.println(ContactListAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ex);
            }
        }
    }

    /**
     * Orders by status code only: it returns order when the first code is lower and the negated
     * order when it is higher, so -1 sorts codes ascending and 1 descending. Example with order
     * -1: codes 3 and 5 give -1, placing 3 first.
     */
    private static class ContactComparator implements Comparator<StatusInfo> {
        int order = -1;

        ContactComparator(int order) {
            this.order = order;
        }

        public int compare(final StatusInfo o1, final StatusInfo o2) {
            if (Integer.valueOf(o1.getStatusCode()).compareTo(o2.getStatusCode()) == 0)
                return 0;
            else if (Integer.valueOf(o1.getStatusCode()).compareTo(o2.getStatusCode()) < 0)
                return this.order;
            else
                return this.order * (-1);
        }
    }

}
