/*
 * Backs a contact list with invite checkboxes. updateContacts keeps only contacts whose status is
 * online, away or chat, sorts them, and stores the result twice: as the list shown and as the full
 * list the name filter searches. The filter searches allContacts off the UI thread and then
 * refills the shown list on the UI thread. While a non-blank search is active, incoming updates
 * are dropped. Each row shows avatar, label, group and status icon, and a user tap on its checkbox
 * adds or removes the contact's name in the application's invite ids.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.dialogs.AvatarDialog;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.chat.R;

public class ContactAdapter  extends BaseAdapter implements Filterable {

    /**
     * The application object cast to ObjData. It holds the invite ids and is given this adapter at
     * construction. It stays null if the cast fails, because the constructor only logs the
     * failure.
     */
    public ObjData appData;
    private Activity activity;
    /**
     * The rows shown. This list is only refilled in place and is never assigned allContacts
     * itself. publishResults clears it before copying from the filter result, which can be
     * allContacts, so sharing one list would empty it before the copy.
     */
    private ArrayList<StatusInfo> contacts = new ArrayList<>();
    /**
     * Replaced, never changed in place, so the filter's worker thread never reads a list while the
     * UI thread refills it.
     */
    private volatile ArrayList<StatusInfo> allContacts = new ArrayList<>();

    /**
     * Set on the filter's worker thread and read by updateContacts on the UI thread. It becomes
     * true once a non-blank search has run, and false after a null, empty or single-space one.
     */
    private boolean filtering = false;
    /**
     * Created on the first getFilter call and reused after that.
     */
    private ContactFilter contactFilter;


    public ContactAdapter(Activity activity) {
        try {
            this.activity = activity;
            appData = (ObjData) activity.getApplicationContext();
            // Registers with the application so code holding ObjData can push status lists to
            // updateContacts.
            appData.setContactAdapter(this);
        } catch (Exception e) {
            // Logs the class name, the line of this catch (the top frame of a fresh Throwable) and
            // the exception. The adapter then carries on without appData.
            System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public StatusInfo getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, stored as the row's tag so that a recycled view skips the
     * findViewById lookups.
     */
    private class ContactViewHolder {
        ImageView icon;
        public EmojiconTextView idText;
        public EmojiconTextView statusText;
        ImageView modeIcon;
        CheckBox checkBox;
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactViewHolder holder;
        try {
            if (convertView == null) {
                // Inflated without a parent, so the layout root's own layout params are not
                // resolved against the list.
                convertView = LayoutInflater.from(activity).inflate(R.layout.buddies_invite_list, null);
                holder = new ContactViewHolder();
                holder.icon = convertView.findViewById(R.id.contact_icon);
                holder.idText = convertView.findViewById(R.id.contact_id_text);
                holder.statusText = convertView.findViewById(R.id.contact_status_text);
                holder.modeIcon = convertView.findViewById(R.id.contact_mode_ic);
                holder.checkBox = convertView.findViewById(R.id.contact_chkBox);
                convertView.setTag(holder);
            } else
                holder = (ContactViewHolder) convertView.getTag();

            // Listeners are set again on every bind, for new and recycled views alike, because
            // each closure captures this call's position.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        new AvatarDialog(view.getContext(), activity, contacts.get(position).getName()).show();
                    } catch (Exception e) {
                        System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                    }
                }
            });

            // Only logs. The invite ids are left to the click listener below.
            holder.checkBox.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    System.out.println("CheckBox: "+isChecked);
                }
            });

            final ContactViewHolder checkHolder = holder;
            // Shows this row's own state, since a recycled view keeps the tick of the row it showed.
            holder.checkBox.setChecked(appData.getInviteIds() != null && appData.getInviteIds().contains(contacts.get(position).getName()));
            // Ticking is driven by onClick rather than the checked-change listener, so only a user
            // tap changes the invite ids; calling setChecked from code does not.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (checkHolder.checkBox.isChecked())
                        appData.addInviteId(contacts.get(position).getName());
                    else
                        appData.removeInviteId(contacts.get(position).getName());
                }
            });

            // The avatar background is set only for contacts that have a status. A contact without
            // its own icon gets the shared avatar_bg drawable.
            if (contacts.get(position).getStatus() != null) {
                if (contacts.get(position).getIcon() == null)
                    holder.icon.setBackground(activity.getResources().getDrawable(R.drawable.avatar_bg, activity.getTheme()));
                else
                    holder.icon.setBackground(contacts.get(position).getIcon());
            }

            // The label prefers the message text and falls back to the name. The filter matches on
            // the name only, so a search can match a row whose visible text does not contain it.
            if (contacts.get(position).getMessage() != null)
                holder.idText.setText(contacts.get(position).getMessage());
            else
                holder.idText.setText(contacts.get(position).getName());

            if (contacts.get(position).getGroup() != null)
                holder.statusText.setText(contacts.get(position).getGroup());
            else
                holder.statusText.setText("");

            // Rows in contacts come only from updateContacts or from allContacts, and both passed
            // the same three-status check. So one of these cases matches, compared
            // case-insensitively as there.
            if (contacts.get(position).getStatus() != null) {
                switch (contacts.get(position).getStatus().toLowerCase()) {
                    case "online":
                        holder.modeIcon.setImageResource(R.drawable.ic_online_16dp);
                        break;
                    case "away":
                        holder.modeIcon.setImageResource(R.drawable.ic_away_16dp);
                        break;
                    case "chat":
                        holder.modeIcon.setImageResource(R.drawable.ic_chat_blue_16dp);
                        break;
                }
            }

            } catch (Exception e) {
            System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }

        return convertView;
    }

    /**
     * The update is ignored, not queued, while a filter is active. Only away, online and chat pass
     * (any case), and both lists are replaced. allContacts takes the sorted order, so clearing the
     * filter shows the sorted list again.
     */
    public void updateContacts(final ArrayList<StatusInfo> statuses) {
        // Posted to the UI thread so that contacts and allContacts change on the same thread that
        // runs getView and publishResults. If the caller is already on the UI thread, the runnable
        // runs at once.
        activity.runOnUiThread(new Runnable(){
            public void run(){
                try {
                    if (!filtering) {
                        ArrayList<StatusInfo> statusInfo = new ArrayList<>();

                        for (StatusInfo status: statuses) {
                            if (status.getStatus() != null) {
                                switch (status.getStatus().toLowerCase()) {
                                    case "away":
                                    case "online":
                                    case "chat":
                                        statusInfo.add(status);
                                        break;

                                }
                            }
                        }

                        contacts.clear();
                        contacts.addAll(statusInfo);
                        sortContacts();

                        // A fresh copy, so the in-place clear and refill of contacts in
                        // publishResults leaves the filter's source untouched.
                        allContacts = new ArrayList<>(contacts);
                        notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
                }
            }
        });
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, and each filter call goes through both steps.
     */
    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            try {
                // Null, empty and a single space all count as no search and restore the full list.
                // Example: "AN" keeps the names "Dana" and "anna", since both sides are lowercased
                // before the substring test.
                if (constraint != null && constraint.length() > 0 && !" ".equals(constraint.toString())) {
                    filtering = true;
                    ArrayList<StatusInfo> foundContacts = new ArrayList<>();
                    for (StatusInfo contact : allContacts)
                        if (contact.getName().toLowerCase().contains(constraint.toString().toLowerCase())) foundContacts.add(contact);
                    filterResults.count = foundContacts.size();
                    filterResults.values = foundContacts;
                } else {
                    filtering = false;
                    // Passes allContacts itself. publishResults copies its entries into contacts,
                    // so the two remain separate lists.
                    filterResults.count = allContacts.size();
                    filterResults.values = allContacts;
                }
            } catch (Exception e) {
                System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            try {
                contacts.clear();
                // If performFiltering failed before setting values, the cast value is null and
                // addAll throws after contacts was already cleared. The list then stays empty
                // until the next update or filter.
                contacts.addAll((ArrayList<StatusInfo>) filterResults.values);
                notifyDataSetChanged();
            } catch (Exception e) {
                System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
            }
        }
    }

    /**
     * Orders by statusCode. With direction -1 a lower code sorts first; with 1 a higher code does.
     * Equal codes compare as 0, so a stable sort keeps their earlier order.
     */
    private static class ContactPriorityComparator implements Comparator<StatusInfo> {

        /**
         * The initial -1 is always replaced by the constructor argument.
         */
        int sortDirection = -1;

        ContactPriorityComparator(int direction) {
            sortDirection = direction;
        }

        public int compare(StatusInfo contact1, StatusInfo contact2) {
            if (Integer.valueOf(contact1.getStatusCode()).compareTo(contact2.getStatusCode()) == 0)
                return 0;

            if (Integer.valueOf(contact1.getStatusCode()).compareTo(contact2.getStatusCode()) < 0)
                return sortDirection;

            return sortDirection * -1;
        }

    }

    @Override
    public Filter getFilter() {
        if (contactFilter == null) contactFilter = new ContactFilter();
        return contactFilter;
    }

    /**
     * Collections.sort is stable, so each pass keeps the previous pass's order among equal keys.
     * The name pass sets the order within equal status codes, and the code passes group by
     * ascending code. Example: (b,2), (c,1), (a,1) becomes a, b, c by name, then (a,1), (c,1),
     * (b,2).
     */
    private void sortContacts() {
        try {
            Collections.sort(contacts, new Comparator<StatusInfo>() {
                public int compare(StatusInfo item1, StatusInfo item2) {
                    // String.compareTo compares UTF-16 code units, so uppercase letters sort
                    // before lowercase ones. For example, "Zed" sorts before "amy".
                    if (item1.getName().compareTo(item2.getName()) == 0)
                        return 0;

                    if (item1.getName().compareTo(item2.getName()) < 0)
                        return -1;

                    return 1;
                }

            });

            Collections.sort(contacts, new Comparator<StatusInfo>() {
                public int compare(StatusInfo item1, StatusInfo item2) {
                    if (Integer.valueOf(item1.getStatusCode()).compareTo(item2.getStatusCode()) == 0)
                        return 0;

                    if (Integer.valueOf(item1.getStatusCode()).compareTo(item2.getStatusCode()) < 0)
                        return -1;

                    return 1;
                }

            });

            // With -1, lower status codes come first, the same key and direction as the pass
            // above.
            Collections.sort(contacts, new ContactPriorityComparator(-1));

        } catch (Exception e) {
            System.err.println(ContactAdapter.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: "+ e);
        }
    }

}
