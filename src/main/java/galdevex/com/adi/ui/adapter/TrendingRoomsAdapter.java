/*
 * Shows the most popular rooms, at most 25 rows, ordered by user count with ties broken by jid,
 * and narrows them by a typed substring. setRooms refills the shown list, sorts it and keeps a
 * snapshot in allRooms. RoomFilter searches that snapshot off the UI thread, and publishResults
 * copies the matches into the shown list. While a non-empty query is in force, the filtering flag
 * makes setRooms drop incoming updates; an empty query clears the flag and restores the full
 * snapshot.
 */
package galdevex.com.adi.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.RoomEntry;

public class TrendingRoomsAdapter extends BaseAdapter implements Filterable {

	private Activity activity;
	private ArrayList<RoomEntry> rooms = new ArrayList<>();
	/**
	 * allRooms is the unfiltered source the filter reads. rooms is the list being shown. allRooms
	 * is replaced, never changed in place, so the filter's worker thread never reads a list while
	 * the UI thread refills it.
	 */
	private volatile ArrayList<RoomEntry> allRooms = new ArrayList<>();
	TrendingHolder holder;
	private Random random = new Random();
	/**
	 * Set by performFiltering on the filter's thread and read by setRooms on the UI thread; true
	 * means a non-empty query is in force.
	 */
	private boolean filtering = false;
	private RoomFilter filter;

	public TrendingRoomsAdapter(Activity activity) {
		try {

			this.activity = activity;


		} catch (Exception ex) {
			System.err.println(TrendingRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	private class TrendingHolder {
		EmojiconTextView roomIcon;
		EmojiconTextView roomName;
		TextView roomUsers;
		ImageView roomStatus;
		TextView trendingCount;
	}

	@Override
	public int getCount() {

		// Only the first 25 entries of the sorted or filtered list are shown, while getItem and
		// getRoom still accept any index of the full list.
		if (rooms.size() > 25) {
			return 25;
		} else {
			return rooms.size();
		}

	}

	@Override
	public Filter getFilter() {

		// Created on first use and reused afterwards, so every caller gets the same RoomFilter.
		if (filter == null) {
			filter = new RoomFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return rooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"SetTextI18n", "InflateParams"})
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {


			if (convertView == null) {

				convertView = LayoutInflater.from(activity).inflate(R.layout.trending_rooms, null);

				holder = new TrendingHolder();

				holder.roomIcon = convertView.findViewById(R.id.room_icon);
				holder.roomName = convertView.findViewById(R.id.room_name);
				holder.roomStatus = convertView.findViewById(R.id.room_status);
				holder.roomUsers = convertView.findViewById(R.id.room_users);
				holder.trendingCount = convertView.findViewById(R.id.trending_count);

				convertView.setTag(holder);
			} else {

				holder = (TrendingHolder) convertView.getTag();

			}


			String initials = "";
			String room = rooms.get(position).getJid();

			// Drawn again on each bind, so a row's color can change when it is rebound.
			final int colorIndex = random.nextInt(7);
			final int rank = position + 1;
			// getCount keeps position below 25, so rank runs from 1 to 25 and the rank is always
			// visible. The cut-off at 100 matters only if the cap is raised.
			if (rank < 100) {

				holder.trendingCount.setVisibility(View.VISIBLE);
				holder.trendingCount.setText(String.valueOf(rank));
			} else {
				holder.trendingCount.setVisibility(View.INVISIBLE);
			}
			final GradientDrawable bg = (GradientDrawable) activity.getResources().getDrawable(R.drawable.circular_white_layer, activity.getTheme()).mutate();

			switch (colorIndex) {
				case 0:
					bg.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
					holder.roomIcon.setBackground(bg);
					break;
				case 1:
					bg.setColor(ContextCompat.getColor(activity, R.color.magenta));
					holder.roomIcon.setBackground(bg);
					break;
				case 2:
					bg.setColor(ContextCompat.getColor(activity, R.color.blueViolet));
					holder.roomIcon.setBackground(bg);
					break;
				case 3:
					bg.setColor(ContextCompat.getColor(activity, R.color.darkCyan));
					holder.roomIcon.setBackground(bg);
					break;
				case 4:
					bg.setColor(ContextCompat.getColor(activity, R.color.goldenrod));
					holder.roomIcon.setBackground(bg);
					break;
				case 5:
					bg.setColor(ContextCompat.getColor(activity, R.color.chocolate));
					holder.roomIcon.setBackground(bg);
					break;
				case 6:
					bg.setColor(ContextCompat.getColor(activity, R.color.red));
					holder.roomIcon.setBackground(bg);
					break;
				case 7:
					bg.setColor(ContextCompat.getColor(activity, R.color.forest_green));
					holder.roomIcon.setBackground(bg);
					break;
				case 8:
					bg.setColor(ContextCompat.getColor(activity, R.color.crimson));
					holder.roomIcon.setBackground(bg);
					break;
				case 9:
					bg.setColor(ContextCompat.getColor(activity, R.color.deepPink));
					holder.roomIcon.setBackground(bg);
					break;
				default:
					bg.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
					holder.roomIcon.setBackground(bg);
					break;

			}

			// Same initials rule as in the search list; for example "lobby.main" shows "LM".
			if (room.contains(".") || room.contains("_") || room.contains("-") || room.contains("+") || room.contains("*") || room.contains("=")) {

				for (int i = 0; i < room.length(); i++) {
					if (i != 0) {
						if (room.charAt(i) == '.' || room.charAt(i) == '_' || room.charAt(i) == '-' || room.charAt(i) == '+' || room.charAt(i) == '*' || room.charAt(i) == '=') {
							if (room.length() - 1 != i) {
								initials += room.charAt(i + 1);
							}

						}
					}
				}
				holder.roomIcon.setText(String.valueOf(room.charAt(0) + initials).toUpperCase());

			} else {

				holder.roomIcon.setText(String.valueOf(room.charAt(0)).toUpperCase());

			}
			if (rooms.get(position).getAccess().equals("locked")) {
				holder.roomStatus.setImageResource(R.drawable.ic_pass_blue_24dp);
			} else if (rooms.get(position).getAccess().equals("member")) {
				holder.roomStatus.setImageResource(R.drawable.ic_member_only_blue_24dp);
			} else {
				holder.roomStatus.setImageResource(R.drawable.ic_public_blue_24dp);
			}
			holder.roomName.setText(rooms.get(position).getJid());
			holder.roomUsers.setText(Integer.toString(rooms.get(position).getCount()));

		} catch (Exception ex) {
			System.err.println(TrendingRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}

		return convertView;

	}

	public void setRooms(final ArrayList<RoomEntry> rooms) {
		try {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// While a query is active the new rooms are dropped, not queued, so the list
					// changes only on a later setRooms call after the query is cleared.
					if (!filtering) {
						try {

							TrendingRoomsAdapter.this.rooms.clear();
							TrendingRoomsAdapter.this.rooms.addAll(rooms);
							sortRooms();
							// The snapshot is taken after sorting, so the filter reads a sorted
							// list, and it is a new object that the next refill of rooms does not
							// touch.
							allRooms = new ArrayList<>(TrendingRoomsAdapter.this.rooms);
							notifyDataSetChanged();

						} catch (Exception ex) {
							System.err.println(TrendingRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
						}
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(TrendingRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	private void sortRooms() {

		// Collections.sort is stable, so sorting by jid first and then by count leaves rooms with
		// equal counts in jid order; for b with 5 users, a with 5 and c with 9 the result is c, a,
		// b.
		Collections.sort(rooms, new Comparator<RoomEntry>() {
			@Override
			public int compare(RoomEntry o1, RoomEntry o2) {
				if (o1.getJid().compareTo(o2.getJid()) == 0) {
					return 0;
				} else if (o1.getJid().compareTo(o2.getJid()) < 0) {
					return -1;
				} else {
					return 1;
				}
			}
		});

		Collections.sort(rooms, new Comparator<RoomEntry>() {
			@Override
			public int compare(RoomEntry o1, RoomEntry o2) {
				// Returns 1 when o1 has fewer users, which puts larger counts first.
				if (Integer.valueOf(o1.getCount()).compareTo(o2.getCount()) == 0) {
					return 0;
				} else if (Integer.valueOf(o1.getCount()).compareTo(o2.getCount()) < 0) {
					return 1;
				} else {
					return -1;
				}
			}
		});
	}

	private class RoomFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults filterResults = new FilterResults();
			// A null or empty query falls to the else branch and returns the whole snapshot;
			// otherwise rooms whose jid contains the query, ignoring case, are kept, so "dev"
			// matches "MyDevRoom".
			if (constraint != null && constraint.length() > 0 && constraint != " ") {
				filtering = true;

				ArrayList<RoomEntry> updatedRoom = new ArrayList<>();
				for (RoomEntry room : allRooms) {
					if (room.getJid().toLowerCase().contains(constraint.toString().toLowerCase())) {
						updatedRoom.add(room);
					}
				}

				filterResults.count = updatedRoom.size();
				filterResults.values = updatedRoom;

			} else {
				// Clearing the flag lets the next setRooms call refill the list again.
				filtering = false;

				filterResults.count = allRooms.size();
				filterResults.values = allRooms;
			}
			return filterResults;
		}

		// Invoked in the UI thread to publish the filtering results in the user interface
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// The results are copied into the shown list instead of replacing it, so rooms never
			// becomes the same object as allRooms.
			rooms.clear();
			rooms.addAll((ArrayList<RoomEntry>) results.values);
			notifyDataSetChanged();
		}

	}

	public RoomEntry getRoom(int position) {
		return rooms.get(position);
	}
}
