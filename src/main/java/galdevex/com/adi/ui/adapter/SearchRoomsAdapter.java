/*
 * Binds room search results, each row showing a colored circle with initials from the room jid,
 * the jid itself, an access icon and the user count. setRooms replaces the whole list on the UI
 * thread, and getView reuses recycled rows through a holder kept in the row's tag. Any exception
 * while binding is logged and the row is returned as far as it was bound.
 */
package galdevex.com.adi.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Random;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.RoomEntry;

public class SearchRoomsAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * The adapter's own list; setRooms copies the caller's entries into it rather than keeping the
	 * caller's list.
	 */
	private ArrayList<RoomEntry> rooms = new ArrayList<>();
	private Random random = new Random();
	/**
	 * Shared across calls and reassigned on every getView, so it only refers to the row being
	 * bound at that moment.
	 */
	RoomHolder holder;

	public SearchRoomsAdapter(Activity activity) {
		this.activity = activity;
	}

	private class RoomHolder {
		EmojiconTextView roomIcon;
		EmojiconTextView roomName;
		TextView roomUsers;
		ImageView roomStatus;

	}

	@Override
	public int getCount() {

		return rooms.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"SetTextI18n", "InflateParams"})
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {


			// A new row is inflated and its views looked up once; a recycled row gets them back
			// from its tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.search_rooms, null);

				holder = new RoomHolder();

				holder.roomIcon = convertView.findViewById(R.id.room_icon);
				holder.roomName = convertView.findViewById(R.id.room_name);
				holder.roomStatus = convertView.findViewById(R.id.room_status);
				holder.roomUsers = convertView.findViewById(R.id.room_users);

				convertView.setTag(holder);
			} else {

				holder = (RoomHolder) convertView.getTag();
			}

			String initials = "";
			String room = rooms.get(position).getJid();
			// nextInt(7) yields 0 to 6 and is drawn again on each bind, so the same room can
			// change color when its row is rebound while scrolling.
			final int colorIndex = random.nextInt(7);
			// mutate gives this drawable its own state, so setting its color does not recolor
			// other views that loaded the same resource.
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

			// Initials are the first character plus the character after each separator past index
			// 0; "dev_team.chat" gives "d" plus "tc", shown as "DTC". A trailing separator adds
			// nothing, and a separator at index 0 stays as the first character, so "_x" shows "_".
			// An empty jid throws at charAt(0) into the catch.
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
			// getAccess carries the room type: "locked" shows a password icon, "member" a
			// members-only icon, and anything else the public icon. A null access throws into
			// the catch.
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
			System.err.println(SearchRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}

		return convertView;

	}

	public void setRooms(final ArrayList<RoomEntry> rooms) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Clearing and refilling happen in the same UI-thread runnable as the
						// change notice; the caller's list is read when the runnable runs, not
						// when setRooms is called.
						SearchRoomsAdapter.this.rooms.clear();
						SearchRoomsAdapter.this.rooms.addAll(rooms);
						notifyDataSetChanged();
					} catch (Exception ex) {
						System.err.println(SearchRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});
		} catch (Exception ex) {
			System.err.println(SearchRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	@Override

	public RoomEntry getItem(int position) {
		return rooms.get(position);
	}

}
