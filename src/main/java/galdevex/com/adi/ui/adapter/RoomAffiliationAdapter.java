/*
 * Lists room occupants by JID, each with a label and name colour worked out from its affiliation
 * and role, plus a round avatar. setItems, run on the UI thread, copies the new records into items
 * and a fresh allItems. It then sorts items twice so that rows end up ordered by level, and by JID
 * within a level. AffiliationFilter searches allItems by JID on the Filter worker thread, and
 * publishResults replaces items and redraws. Exceptions in getView and setItems are caught and
 * printed to standard error.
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

import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.OccupantRecord;

public class RoomAffiliationAdapter extends BaseAdapter implements Filterable{ 
    
    /**
     * Rows the ListView shows, indexed by position in getView, getItem and getItemId. It changes
     * only on the UI thread.
     */
    private ArrayList<OccupantRecord> items = new ArrayList<OccupantRecord>();
    /**
     * Every record from the last setItems, in the order received. It is volatile so the filter
     * thread reads the newest reference.
     */
    private volatile ArrayList<OccupantRecord> allItems = new ArrayList<OccupantRecord>();
    private AffiliationFilter filter;

    Activity activity;
    
    public RoomAffiliationAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

	@Override
    public Filter getFilter() {
        // Made on first request and reused afterwards, so one filter serves every search.
        if (filter == null) {
            filter = new AffiliationFilter();
        }
        return filter;
    }

	@SuppressLint({"InflateParams", "SetTextI18n"}) @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// For a new row, the views are cached in a ViewHolder tag. If inflating or setup throws,
		// convertView is returned as it stands and no data is bound.
		if (convertView == null) {
			try {
				convertView = LayoutInflater.from(activity).inflate(R.layout.room_data_list, null);
				holder = new ViewHolder();
				holder.idText = convertView.findViewById(R.id.occupant_id_text);
				holder.affiliationText = convertView.findViewById(R.id.occupant_affiliation);
				holder.icon = convertView.findViewById(R.id.occupant_icon);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.icon.setCornerRadius(10.0F);
				holder.icon.mutateBackground(true);
				holder.icon.setOval(true);
				convertView.setTag(holder);

			} catch (Exception ex) {
				System.err.println(RoomAffiliationAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
				return convertView;
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		try {
			// This adapter shows the JID as the row title, not a name.
			holder.idText.setText(items.get(position).getJid());
			// Cleared first, so a row whose affiliation or role is null, or matches no branch
			// below, shows no label in the plain text colour, not what a recycled row showed.
			holder.affiliationText.setText("");
			holder.idText.setTextColor(holder.affiliationText.getTextColors());
			// Checks run in order, and the first match wins. For example, affiliation "member"
			// with role "moderator" gives Moderator, because the role test comes before the member
			// test. Affiliation "none" needs role "participant" to get a label. If either value is
			// null, the row keeps the cleared label and plain colour.
			if (items.get(position).getAffiliation() != null && items.get(position).getRole() != null) {
				if (items.get(position).getAffiliation().equals("owner")) {
					holder.affiliationText.setText("Owner");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.red));
				} else if (items.get(position).getAffiliation().equals("admin")) {
					holder.affiliationText.setText("Admin");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.blueViolet));
				} else if (items.get(position).getRole().equals("moderator")) {
					holder.affiliationText.setText("Moderator");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.chocolate));
				} else if (items.get(position).getAffiliation().equals("member")) {
					holder.affiliationText.setText("Member");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.darkCyan));
				} else if (items.get(position).getAffiliation().equals("none") && items.get(position).getRole().equals("participant")) {
					holder.affiliationText.setText("Participant");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.steel_blue));
				}
				// This is a separate if, so it overrides any label set above. For example,
				// affiliation "owner" with role "visitor" ends as Visitor in light steel blue.
				if (items.get(position).getRole().equals("visitor")) {
					holder.affiliationText.setText("Visitor");
					holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.lightSteelBlue));
				}
			}
			if (items.get(position).getAvatar() == null) {
                // With no avatar, the themed default picture is used. That getDrawable overload
                // needs API 21.
                holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_profile_dark, activity.getTheme()));
            } else {
                holder.icon.setImageDrawable(items.get(position).getAvatar());
            }
		} catch (Exception ex) {
			System.err.println(RoomAffiliationAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}

		return convertView;
	}
	
	private class ViewHolder {
		RoundedImageView icon;
		EmojiconTextView idText, affiliationText;
	}

	public void setItems(final ArrayList<OccupantRecord> newItems) {
		try {			
			// Runs immediately on the UI thread, or is posted from other threads. A search already
			// in effect is not reapplied, so every record shows until the filter runs again.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						items.clear();
						items.addAll(newItems);
                        // A new list, not a refill: a search on the Filter worker thread keeps
                        // reading the list it started with.
                        allItems = new ArrayList<OccupantRecord>(newItems);
						sortItems();
						notifyDataSetChanged();
					} catch (Exception ex) {
						System.err.println(RoomAffiliationAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(RoomAffiliationAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when the sort or a filter reorders rows.
		return position;
	}

	@Override
	public OccupantRecord getItem(int position) {
		return items.get(position);
	}

	// Sort by JID first, then by level; the stable second sort keeps JID order within a level.
	private void sortItems() {
		// First pass: JIDs in case-sensitive String.compareTo order.
		Collections.sort(items, new Comparator<OccupantRecord>() {
			@Override
			public int compare(OccupantRecord obj1, OccupantRecord obj2) {
				if (obj1.getJid().compareTo(obj2.getJid()) == 0) {
					return (0);
				} else if (obj1.getJid().compareTo(obj2.getJid()) < 0) {
					return (-1);
				} else {
					return (1);
				}
			}
		});


		// Second pass: Collections.sort is stable, so rows with equal levels keep the JID order
		// from the first pass. For example, (b,1),(a,2),(a,1) becomes (a,2),(a,1),(b,1) after the
		// first pass and (a,1),(b,1),(a,2) after this one.
		Collections.sort(items, new Comparator<OccupantRecord>() {
			@Override
			public int compare(OccupantRecord obj1, OccupantRecord obj2) {
				// Integer.valueOf boxes the level so compareTo can be used. Lower levels sort
				// first.
				if ( Integer.valueOf(obj1.getLevel()).compareTo(obj2.getLevel()) == 0) {
					return (0);
				} else if ( Integer.valueOf(obj1.getLevel()).compareTo( obj2.getLevel()) < 0) {
					return (-1);
				} else {
					return (1);
				}
			}
		});
	}
	
	private class AffiliationFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.length() > 0 && constraint != " ") {

                ArrayList<OccupantRecord> filteredList = new ArrayList<OccupantRecord>();

                for (OccupantRecord filterObj : allItems) {
                    if (filterObj.getJid().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(filterObj);
                    }
                }

                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // On the UI thread, the result list replaces the contents of items. Its order is the
            // order performFiltering produced.
            items.clear();
            items.addAll((ArrayList<OccupantRecord>) results.values);
            notifyDataSetChanged();
        }
    }
}
