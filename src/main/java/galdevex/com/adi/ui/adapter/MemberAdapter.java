/*
 * Shows AffiliateEntry rows as a name tinted dark cyan, a status line and a round avatar, and lets
 * a search text narrow the list by name. setItems runs on the UI thread. It fills items, the list
 * that getCount, getItem and getView read, and allItems, the full set the filter searches. It then
 * sorts items by name. MemberFilter builds a matching sublist on the Filter worker thread, and
 * publishResults copies that sublist into items and refreshes the view. Exceptions in getView and
 * setItems are caught and printed to standard error.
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
import galdevex.com.adi.affiliation.model.AffiliateEntry;

public class MemberAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows shown right now. Every position passed to getView, getItem or getItemId indexes into
	 * this list, so it must only change on the UI thread.
	 */
	private ArrayList<AffiliateEntry> items = new ArrayList<>();
	/**
	 * Full set from the last setItems, in the order it was received. The filter searches this
	 * list, so a search can widen again after it narrows. It is refilled in place on the UI
	 * thread.
	 */
	private ArrayList<AffiliateEntry> allItems = new ArrayList<>();
	private MemberFilter filter;

	Activity activity;

	public MemberAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

    @Override
    public Filter getFilter() {
        // Created on first use and then reused, so every search goes through one Filter instance.
        if (filter == null) {
            filter = new MemberFilter();
        }

        return filter;
    }
    
	@SuppressLint("InflateParams") @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		try {
			// A null convertView means there is no recycled row. The child views are looked up
			// once and cached in the ViewHolder tag, so a reused row skips findViewById.
			if (convertView == null) {					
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
			}
			else {			    
				holder = (ViewHolder) convertView.getTag();
			}
			holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.darkCyan));
			holder.idText.setText(items.get(position).getName());			
			holder.affiliationText.setText(items.get(position).getStatus());
			if(items.get(position).getAvatar() == null){
				// The getDrawable overload that takes a theme needs API 21, which the TargetApi
				// annotation declares. An entry with no avatar shows the default picture.
				holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_profile_dark, activity.getTheme()));
			}else{
				holder.icon.setImageDrawable(items.get(position).getAvatar());
			}
		} catch (Exception ex) {
			System.err.println(MemberAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
		
		return convertView;
	}

	private class ViewHolder {
		RoundedImageView icon;
		EmojiconTextView idText, affiliationText;
	}

	public void setItems(final ArrayList<AffiliateEntry> newItems) {
		try {			
			// runOnUiThread runs at once when the caller is already on the UI thread and posts the
			// work otherwise. A search already in effect is not reapplied, so items lists every
			// entry until the filter runs again.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						items.clear();
						items.addAll(newItems);
                        allItems.clear();
                        allItems.addAll(newItems);
						sortItems();
						notifyDataSetChanged();
					} catch (Exception ex) {
						System.err.println(MemberAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(MemberAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a row's id changes when sorting or filtering moves it.
		return position;
	}

	@Override
	public AffiliateEntry getItem(int position) {
		return items.get(position);
	}

	private void sortItems() {
		// Orders by name with String.compareTo, which is case-sensitive. For example, "Bob" sorts
		// before "alice" because 'B' (66) is below 'a' (97). If an entry's name is null, compare
		// throws, setItems catches it, and notifyDataSetChanged is skipped.
		Collections.sort(items, new Comparator<AffiliateEntry>() {
			@Override
			public int compare(AffiliateEntry obj1, AffiliateEntry obj2) {
                if (obj1.getName().compareTo(obj2.getName()) == 0) {
                    return (0);
                } else if (obj1.getName().compareTo(obj2.getName()) < 0) {
                    return (-1);
                } else {
                    return (1);
                }				
			}
		});
	}
    
    private class MemberFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0 && constraint != " ") {
                ArrayList<AffiliateEntry> filteredList = new ArrayList<AffiliateEntry>();
                
				for (AffiliateEntry filterObj : allItems) {
					if (filterObj.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
						filteredList.add(filterObj);
					}
				}
                
                results.count = filteredList.size();
                results.values = filteredList;
            } 
			else {
                results.count = allItems.size();
                results.values = allItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The result list replaces the contents of items in the order
            // performFiltering built it.
            items.clear();
            items.addAll((ArrayList<AffiliateEntry>) results.values);
            notifyDataSetChanged();
        }
    }
}
