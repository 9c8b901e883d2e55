/*
 * Binds RoomEntry items to numbered rows and narrows them by a text search on the jid. updateRooms
 * passes a new set to the UI thread, where it is applied only while no search is in effect. It
 * then refills rooms and replaces allRooms with a copy. getView draws each row from rooms with its
 * 1-based position, a randomly colored circle of initials from the jid, an access icon, the jid
 * and the user count. AvailableRoomFilter searches allRooms on the Filter worker thread and sets
 * the filtering flag that gates updateRooms; publishResults then replaces the contents of rooms on
 * the UI thread.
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

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Random;

import androidx.core.content.ContextCompat;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.RoomEntry;

/**
 * This class represents a custom list adapter for updating available rooms
 */

public class AvailableRoomAdapter extends BaseAdapter implements Filterable {

    /**
     * Reassigned to the bound row's holder on every getView call, so it only means something
     * during that call.
     */
    AvailableRoomViewHolder holder;
    Activity activity;
    /**
     * One generator picks the icon color for every row.
     */
    private Random random;

    /**
     * rooms is the displayed list, read by getCount, getView and getRoom. allRooms holds the
     * full set from the last accepted update, and every search runs against it. allRooms is
     * replaced, never changed in place, so the filter's worker thread never reads a list while the
     * UI thread refills it.
     */
    private ArrayList<RoomEntry> rooms = new ArrayList<>();
    private volatile ArrayList<RoomEntry> allRooms = new ArrayList<>();
    private AvailableRoomFilter filter;

    /**
     * Written by performFiltering on the worker thread and read by updateRooms on the UI thread.
     * It is true from the time a non-empty search runs until an empty one runs.
     */
    private boolean filtering = false;

    public AvailableRoomAdapter(Activity activity) {
        // An exception here is logged and the adapter is still built.
        try {
            this.random = new Random();
            this.activity = activity;
        } catch (Exception e) {
            System.err.println(AvailableRoomAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever filtering or an update moves a room.
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once, so all callers share one AvailableRoomFilter.
        if (filter == null) {
            filter = new AvailableRoomFilter();
        }
        return filter;
    }



    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {

            if (convertView == null) {
                // Inflating with a null parent drops the root's layout params. The holder keeps
                // the five lookups for recycled views.
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.available_rooms, null);

                holder = new AvailableRoomViewHolder();
                holder.roomIcon = convertView.findViewById(R.id.room_icon);
                holder.roomName = convertView.findViewById(R.id.room_name);
                holder.roomStatus = convertView.findViewById(R.id.room_status);
                holder.roomUsers = convertView.findViewById(R.id.room_users);
                holder.availableCount = convertView.findViewById(R.id.available_count);

                convertView.setTag(holder);
            } else {
                holder = (AvailableRoomViewHolder) convertView.getTag();
            }

            String initials = "";
            int randColor = 0;

            // An empty jid throws at charAt(0) below, and a null one throws at contains. The catch
            // logs it, leaving later views with their previous content.
            final String room = rooms.get(position).getJid();

            // The badge shows the 1-based position in the current, possibly filtered, list.
            // Position 0 shows "1" and position 98 shows "99". From position 99 (count 100) the
            // badge is hidden, and INVISIBLE keeps its space so rows stay aligned.
            int count = position + 1;

            if (count < 100) {

                holder.availableCount.setVisibility(View.VISIBLE);
                holder.availableCount.setText(String.valueOf(count));

            } else {

                holder.availableCount.setVisibility(View.INVISIBLE);
            }

            // nextInt(7) returns 0 to 6, which selects one of the cases 0 to 6 below. The color is
            // drawn again on every bind, so a room's circle can change color when its row is
            // redrawn.
            randColor = random.nextInt(7);
            int color = 0;

            // mutate() gives this drawable its own state, so setColor does not recolor other
            // drawables loaded from the same resource.
            GradientDrawable drawable =
                    (GradientDrawable) activity.getResources().getDrawable(R.drawable.circular_white_layer, activity.getTheme()).mutate();

            switch (randColor) {

                case 0:
                    color = ContextCompat.getColor(activity, R.color.colorAccent);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 1:
                    color = ContextCompat.getColor(activity, R.color.magenta);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 2:
                    color = ContextCompat.getColor(activity, R.color.blueViolet);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 3:
                    color = ContextCompat.getColor(activity, R.color.darkCyan);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 4:
                    color = ContextCompat.getColor(activity, R.color.goldenrod);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 5:
                    color = ContextCompat.getColor(activity, R.color.chocolate);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 6:
                    color = ContextCompat.getColor(activity, R.color.red);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 7:
                    color = ContextCompat.getColor(activity, R.color.forest_green);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 8:
                    color = ContextCompat.getColor(activity, R.color.crimson);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                case 9:
                    color = ContextCompat.getColor(activity, R.color.deepPink);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;

                default:
                    color = ContextCompat.getColor(activity, R.color.colorAccent);
                    drawable.setColor(color);
                    holder.roomIcon.setBackground(drawable);
                    break;
            }

            // icon text: first character plus every character following a separator
            if (room.contains(".") || room.contains("_") || room.contains("-") ||
                    room.contains("+") || room.contains("*") || room.contains("=")) {

                // Example for "news-eu+sport": index 4 is '-' so 'e' is added, and index 7 is '+'
                // so 's' is added, giving "NES". Index 0 is never checked, and a separator at the
                // last index adds nothing.
                for (int i = 0; i < room.length(); i++) {

                    if (i != 0) {

                        if (room.charAt(i) == '.' || room.charAt(i) == '_' ||
                                room.charAt(i) == '-' || room.charAt(i) == '+'
                                || room.charAt(i) == '*' || room.charAt(i) == '=') {

                            if (room.length() - 1 != i) {
                                initials += room.charAt(i + 1);
                            }
                        }

                    }
                }

                // char-plus-String concatenation puts the first character before the collected
                // initials, then the whole text is upper-cased.
                holder.roomIcon.setText(String.valueOf(room.charAt(0) + initials).toUpperCase());

            } else {
                // Without any separator the icon shows only the upper-cased first character.
                holder.roomIcon.setText(String.valueOf(room.charAt(0)).toUpperCase());
            }

            // The access field picks the icon: "locked" shows the password icon, "member" the
            // members-only icon, and anything else the public icon. A null access throws and is
            // caught below.
            if (rooms.get(position).getAccess().equals("locked")) {
                holder.roomStatus.setImageResource(R.drawable.ic_pass_blue_24dp);
            } else if (rooms.get(position).getAccess().equals("member")) {
                holder.roomStatus.setImageResource(R.drawable.ic_member_only_blue_24dp);
            } else {
                holder.roomStatus.setImageResource(R.drawable.ic_public_blue_24dp);
            }

            holder.roomName.setText(rooms.get(position).getJid());
            holder.roomUsers.setText(Integer.toString(rooms.get(position).getCount()));

        } catch (Exception e) {
            // Logs the class, the handler's line and the exception. convertView is returned either
            // way.
            System.err.println(AvailableRoomAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return convertView;
    }

    public void updateRooms(final ArrayList<RoomEntry> rooms) {
        try {
            // runOnUiThread lets any thread call this, and the filtering check and list changes
            // run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // updates are ignored while a search filter is active
                        if (!filtering) {
                            // A dropped update is not queued. Clearing the search restores
                            // allRooms from the last accepted update, and new data shows only with
                            // the next update after that.
                            AvailableRoomAdapter.this.rooms.clear();
                            AvailableRoomAdapter.this.rooms.addAll(rooms);
                            // Copies the caller's list, so its later changes reach neither list.
                            // Search text in effect is not reapplied here.
                            allRooms = new ArrayList<>(rooms);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        System.err.println(AvailableRoomAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(AvailableRoomAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    public RoomEntry getRoom(int position) {
        // Typed form of getItem; position indexes the displayed, possibly filtered, list.
        return rooms.get(position);
    }


    private class AvailableRoomViewHolder {
        EmojiconTextView roomIcon;
        EmojiconTextView roomName;
        TextView roomUsers;
        TextView availableCount;
        ImageView roomStatus;

    }

    private class AvailableRoomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Null, empty or a single space ends the search. filtering is cleared here on the
            // worker thread, before publishResults restores allRooms, so updates are accepted
            // again from this point.
            if (constraint == null || constraint.length() <= 0 || " ".equals(constraint.toString())) {

                filtering = false;
                results.count = allRooms.size();
                results.values = allRooms;
            } else {

                // Set as soon as any non-empty search runs, even one that matches every room, so
                // updates stop until the search is cleared.
                filtering = true;
                ArrayList<RoomEntry> roomSubset = new ArrayList<>();

                // check each item in rooms (filtered) list to see if it fulfills
                // constraint critera
                for (RoomEntry r : allRooms) {
                    // Case-insensitive substring match on the jid; for example, "eu" matches
                    // "news-EU".
                    if (r.getJid().toLowerCase().contains(constraint.toString().toLowerCase()))
                        roomSubset.add(r);
                }

                results.count = roomSubset.size();
                results.values = roomSubset;

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is allRooms or a new subset, never rooms itself, so clearing
            // rooms first leaves the source intact for addAll.
            rooms.clear();
            rooms.addAll((ArrayList<RoomEntry>) results.values);
            notifyDataSetChanged();
        }
    }
}
