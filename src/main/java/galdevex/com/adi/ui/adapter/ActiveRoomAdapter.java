/*
 * Binds RoomEntry items to list rows and narrows them by a text search on the jid. updateRooms
 * passes a new set to the UI thread, which refills the displayed list rooms and replaces allRooms
 * with a copy. getView draws each row from rooms: a randomly colored circle holding initials taken
 * from the jid, an access icon, the jid and the user count. RoomFilter searches allRooms on the
 * Filter worker thread, and publishResults replaces the contents of rooms on the UI thread. Both
 * lists are written only on the UI thread, and allRooms is read only by the worker.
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
 * This class represents a custom list adapter for updating active chat rooms
 */

public class ActiveRoomAdapter extends BaseAdapter implements Filterable {

    Activity activity;
    /**
     * Reassigned on every getView call to the holder of the row being bound, so it only means
     * something during that call.
     */
    RoomViewHolder holder;

    /**
     * One generator picks the icon color for every row.
     */
    private Random random;

    /**
     * The displayed list, read by getCount, getItem and getView. Its contents are replaced in
     * place by updateRooms and publishResults, both of which run on the UI thread.
     */
    private ArrayList<RoomEntry> rooms = new ArrayList<>();
    /**
     * allRooms holds the full set from the last updateRooms call. Every
     * search runs against it, so a narrower query never searches an already narrowed list. It is
     * replaced, never changed in place, so the filter's worker thread never reads a list while the
     * UI thread refills it.
     */
    private volatile ArrayList<RoomEntry> allRooms = new ArrayList<>();

    private RoomFilter filter;

    public ActiveRoomAdapter(Activity activity) {

        this.random = new Random();
        this.activity = activity;
        // Prints the activity to standard output each time an adapter is built.
        System.out.println("Context get: " + activity);
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public RoomEntry getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so a room's id changes whenever filtering or an update moves
        // it.
        return position;
    }

    @Override
    public Filter getFilter() {
        // Created lazily once, so all callers share one RoomFilter.
        if (filter == null) {
            filter = new RoomFilter();
        }
        return filter;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                // Inflating with a null parent drops the root's layout params. The holder keeps
                // the four findViewById results for reuse when the view is recycled.
                convertView = LayoutInflater.from(activity)
                        .inflate(R.layout.active_rooms, null);

                holder = new RoomViewHolder();
                holder.roomIcon = convertView.findViewById(R.id.room_icon);
                holder.roomName = convertView.findViewById(R.id.room_name);
                holder.roomStatus = convertView.findViewById(R.id.room_status);
                holder.roomUsers = convertView.findViewById(R.id.room_users);

                convertView.setTag(holder);
            } else {
                // A recycled view carries the holder that setTag stored when it was first
                // inflated.
                holder = (RoomViewHolder) convertView.getTag();
            }

            String initials = "";
            int randColor = 0;

            // An empty jid throws at charAt(0) below, and a null one throws at contains. The catch
            // logs it, and any views not yet set keep their previous content.
            final String room = rooms.get(position).getJid();
            // nextInt(9) returns 0 to 8, which selects one of the cases 0 to 8 below. The color is
            // drawn again on every bind, so a room's circle can change color when its row scrolls
            // back or the list refreshes.
            randColor = random.nextInt(9);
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

                // Example for "dev_team.chat": index 3 is '_' so 't' is added, and index 8 is '.'
                // so 'c' is added, giving "DTC". Index 0 is never checked, so a leading separator
                // becomes the icon's first character. A separator at the last index adds nothing,
                // so "lobby-" shows "L".
                for (int i = 0; i < room.length(); i++) {

                    if (i != 0) {

                        if (room.charAt(i) == '.' || room.charAt(i) == '_' ||
                                room.charAt(i) == '-' || room.charAt(i) == '+' || room.charAt(i) == '*'
                                || room.charAt(i) == '=') {

                            if (room.length() - 1 != i) {
                                initials += room.charAt(i + 1);
                            }
                        }

                    }
                }

                // room.charAt(0) + initials is char-plus-String concatenation, so the first
                // character leads the collected initials before the whole text is upper-cased.
                holder.roomIcon.setText(String.valueOf(room.charAt(0) + initials).toUpperCase());

            } else {
                // Without any separator the icon shows only the upper-cased first character, so
                // "lobby" shows "L".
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
            // Logs the class name, the line of this handler read from a new Throwable, and the
            // exception. convertView is returned either way, partly bound if binding failed after
            // inflation.
            System.err.println(ActiveRoomAdapter.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
        return convertView;
    }

    public void updateRooms(final ArrayList<RoomEntry> rooms) {
        try {
            // runOnUiThread lets any thread call this. The list changes and notifyDataSetChanged
            // then happen on the UI thread, where getView reads rooms.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // The caller's list is copied into rooms and, separately, into a new
                        // allRooms, so later changes to the caller's list reach neither. Search
                        // text in effect is not reapplied, so the full set shows until the filter
                        // runs again.
                        ActiveRoomAdapter.this.rooms.clear();
                        ActiveRoomAdapter.this.rooms.addAll(rooms);
                        allRooms = new ArrayList<>(rooms);
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        System.err.println(ActiveRoomAdapter.class.getName() + "@" +
                                new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(ActiveRoomAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    private class RoomViewHolder {

        EmojiconTextView roomIcon;
        EmojiconTextView roomName;
        TextView roomUsers;
        ImageView roomStatus;

    }

    private class RoomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Null, empty or a single space counts as no search and returns allRooms itself. Two
            // or more spaces still count as search text.
            if (constraint == null || constraint.length() <= 0 || " ".equals(constraint.toString())) {

                results.count = allRooms.size();
                results.values = allRooms;
            } else {

                ArrayList<RoomEntry> roomSubset = new ArrayList<>();

                // check each item in rooms (filtered) list to see if it fulfills
                // constraint critera
                for (RoomEntry r : allRooms) {
                    // Case-insensitive substring match on the jid; for example, "Dev" matches
                    // "team.devroom".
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
            // results.values is either allRooms or a new subset, never rooms itself, so
            // clearing rooms first does not empty the source before addAll.
            rooms.clear();
            rooms.addAll((ArrayList<RoomEntry>) results.values);
            notifyDataSetChanged();
        }
    }

}
