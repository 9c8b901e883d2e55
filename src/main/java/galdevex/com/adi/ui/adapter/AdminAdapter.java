/*
 * Binds AffiliateItem entries to rows that show a name, a status text and an avatar, and narrows
 * them by a name search. updateOccupants passes a new set to the UI thread. There it refills the
 * displayed list occupants, replaces allOccupants with a copy and sorts occupants by name.
 * OccupantFilter searches allOccupants on the Filter worker thread, and publishResults replaces
 * the contents of occupants on the UI thread.
 */
package galdevex.com.adi.ui.adapter;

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

import androidx.core.content.ContextCompat;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.AffiliateItem;

/**
 * This class represents a custom list adapter for building the list of the room's admins
 */

public class AdminAdapter extends BaseAdapter implements Filterable {

    /**
     * Supplies the inflater, resources and UI thread for every row and update.
     */
    Activity activity;
    /**
     * occupants is the displayed list that getView reads and the filter replaces.
     * allOccupants keeps the full set from the last updateOccupants call, and every search
     * runs against it.
     */
    private ArrayList<AffiliateItem> occupants = new ArrayList<>();
    private volatile ArrayList<AffiliateItem> allOccupants = new ArrayList<>();
    private OccupantFilter filter;

    public AdminAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return occupants.size();
    }

    @Override
    public AffiliateItem getItem(int position) {
        return occupants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when sorting or filtering reorders rows.
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once, so all callers share one OccupantFilter.
        if (filter == null) {
            filter = new OccupantFilter();
        }
        return filter;
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            OccupantViewHolder holder;

            if (convertView == null) {

                // The icon styling below runs only when a row is first inflated. Recycled rows
                // keep it, and only the texts, color and image are set on each bind.
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.room_data_list, null);

                holder = new OccupantViewHolder();
                holder.occupantName = convertView.findViewById(R.id.occupant_id_text);
                holder.occupantAffiliation = convertView.findViewById(R.id.occupant_affiliation);
                holder.occupantIcon = convertView.findViewById(R.id.occupant_icon);
                holder.occupantIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.occupantIcon.setCornerRadius(10f);
                holder.occupantIcon.mutateBackground(true);
                // The icon is cropped to fill its bounds and drawn as an oval.
                holder.occupantIcon.setOval(true);

                convertView.setTag(holder);
            } else {
                holder = (OccupantViewHolder) convertView.getTag();
            }

            holder.occupantName.setTextColor(ContextCompat.getColorStateList(activity, R.color.blueViolet));
            holder.occupantName.setText(occupants.get(position).getName());
            holder.occupantAffiliation.setText(occupants.get(position).getStatus());

            // An item with no avatar gets the default profile drawable; otherwise its own drawable
            // is shown.
            if (occupants.get(position).getAvatar() == null) {
                holder.occupantIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_profile_dark, activity.getTheme()));
            } else {
                holder.occupantIcon.setImageDrawable((occupants.get(position).getAvatar()));
            }

        } catch (Exception e) {
            // Logs the class, the handler's line and the exception. convertView is returned either
            // way.
            System.err.println(AdminAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return convertView;
    }

    public void updateOccupants(final ArrayList<AffiliateItem> occupants) {
        try {
            // Running on the UI thread keeps the refill, sort and notifyDataSetChanged from
            // overlapping getView.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Copies the caller's list, so later changes to it do not reach the
                        // displayed rows. Search text in effect is not reapplied.
                        AdminAdapter.this.occupants.clear();
                        AdminAdapter.this.occupants.addAll(occupants);
                        // A new list, not a refill: a search on the Filter worker thread keeps
                        // reading the list it started with.
                        allOccupants = new ArrayList<>(occupants);
                        // Only occupants is sorted. allOccupants keeps the caller's order, so
                        // rows narrowed or restored by the filter follow that order instead.
                        sortOccupants();
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        System.err.println(AdminAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(AdminAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }


    private void sortOccupants() {
        // Orders by String.compareTo on the names, which is case-sensitive: "Zed" sorts before
        // "alice" because upper-case letters have lower char values. Collections.sort is stable,
        // so equal names keep their incoming order. A null name throws; the catch in
        // updateOccupants logs it, and notifyDataSetChanged is skipped although the lists were
        // already refilled.
        Collections.sort(occupants, new Comparator<AffiliateItem>() {
            @Override
            public int compare(AffiliateItem lhs, AffiliateItem rhs) {
                if (lhs.getName().compareTo(rhs.getName()) == 0) {
                    return 0;
                } else if (lhs.getName().compareTo(rhs.getName()) < 0) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
    }

    private class OccupantViewHolder {
        RoundedImageView occupantIcon;
        EmojiconTextView occupantName;
        EmojiconTextView occupantAffiliation;

    }

    private class OccupantFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Null, empty or a single space means no search and returns allOccupants, which is in
            // the caller's order, not sorted.
            if (constraint == null || constraint.length() <= 0 || " ".equals(constraint.toString())) {

                results.count = allOccupants.size();
                results.values = allOccupants;
            } else {

                ArrayList<AffiliateItem> occupantSubset = new ArrayList<>();

                // check each item in occupants (filtered) list to see if it fulfills
                // constraint critera
                for (AffiliateItem o : allOccupants) {
                    // Case-insensitive substring match on the name; for example, "ali" matches
                    // both "Alice" and "Natalie".
                    if (o.getName().toLowerCase().contains(constraint.toString().toLowerCase()))
                        occupantSubset.add(o);
                }

                results.count = occupantSubset.size();
                results.values = occupantSubset;

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // results.values is allOccupants or a fresh subset, never occupants, so clearing
            // first does not empty the source.
            occupants.clear();
            occupants.addAll((ArrayList<AffiliateItem>) results.values);
            notifyDataSetChanged();
        }
    }
}
