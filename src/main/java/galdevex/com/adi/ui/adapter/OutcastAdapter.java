/*
 * Lists AffiliateRow entries as a name tinted rosy brown, a status line and a round avatar, with a
 * search that narrows the list by name. setItems runs on the UI thread. It refills items, the list
 * the ListView reads, and replaces allItems with a fresh copy; then it sorts items by name.
 * OutcastFilter scans allItems on the Filter worker thread and hands its matches to
 * publishResults, which overwrites items and refreshes the view. getView and setItems catch their
 * exceptions and print them to standard error.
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
import galdevex.com.adi.affiliation.model.AffiliateRow;

public class OutcastAdapter extends BaseAdapter implements Filterable {

	/**
	 * Rows the ListView reads through getCount, getItem and getView. It changes only on the UI
	 * thread, in setItems and in publishResults.
	 */
	private ArrayList<AffiliateRow> items = new ArrayList<>();
	/**
	 * volatile, so the worker thread running OutcastFilter sees the list reference that setItems
	 * last assigned on the UI thread.
	 */
	private volatile ArrayList<AffiliateRow> allItems = new ArrayList<>();
	private OutcastFilter filter;

	Activity activity;

	public OutcastAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

    @Override
    public Filter getFilter() {
        // Built once on first request, so repeated searches share one Filter.
        if (filter == null) {
            filter = new OutcastFilter();
        }

        return filter;
    }
    
	@SuppressLint("InflateParams") @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		try {
			// With no recycled view, a row is inflated and its children are cached in a ViewHolder
			// tag. Later calls with that view only rebind text and image.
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
			holder.idText.setTextColor(ContextCompat.getColor(activity, R.color.rosyBrown));
			holder.idText.setText(items.get(position).getName());			
			holder.affiliationText.setText(items.get(position).getStatus());
			if(items.get(position).getAvatar() == null){
				// Rows with no avatar get the default picture. This getDrawable overload, which
				// takes a theme, needs API 21.
				holder.icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.default_profile_dark, activity.getTheme()));
			}else{
				holder.icon.setImageDrawable(items.get(position).getAvatar());
			}
		} catch (Exception ex) {
			System.err.println(OutcastAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
		
		return convertView;
	}

	private class ViewHolder {
		RoundedImageView icon;
		EmojiconTextView idText, affiliationText;
	}

	public void setItems(final ArrayList<AffiliateRow> newItems) {
		try {	
			// Work is posted to the UI thread unless the caller is already on it, in which case it
			// runs at once. The new data replaces any filtered view, so items shows every row even
			// if search text is still entered.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						items.clear();
						items.addAll(newItems);
                        // A new list, not a refill: a search on the Filter worker thread keeps
                        // reading the list it started with.
                        allItems = new ArrayList<>(newItems);
						sortItems();
						notifyDataSetChanged();
					} catch (Exception ex) {
						System.err.println(OutcastAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(OutcastAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	@Override
	public long getItemId(int position) {
		// Returns the position itself, so a row's id changes whenever sorting or filtering moves
		// it.
		return position;
	}

	@Override
	public AffiliateRow getItem(int position) {
		return items.get(position);
	}

	private void sortItems() {
		// Sorts by the sign of String.compareTo on the name, which is case-sensitive. For example,
		// "Zed" sorts before "amy" because 'Z' (90) is less than 'a' (97).
		Collections.sort(items, new Comparator<AffiliateRow>() {
			@Override
			public int compare(AffiliateRow obj1, AffiliateRow obj2) {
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
    
    private class OutcastFilter extends Filter {
        
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Executes off the UI thread. A row is kept when its lowercased name contains the
            // lowercased constraint, so "ED" matches "Zed". A null or zero-length constraint
            // returns the whole of allItems.
            if (constraint != null && constraint.length() > 0 && constraint != " ") {
                ArrayList<AffiliateRow> filteredList = new ArrayList<AffiliateRow>();
                
				for (AffiliateRow filterObj : allItems) {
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
            // Called on the UI thread with the worker's result. The rows are copied into items, so
            // items stays a list separate from allItems.
            items.clear();
            items.addAll((ArrayList<AffiliateRow>) results.values);
            notifyDataSetChanged();
        }
    }
}
