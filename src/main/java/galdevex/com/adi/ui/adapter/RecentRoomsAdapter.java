/*
 * Shows recent chat rooms in a list, each with a coloured initials badge, an access icon and a
 * user count, and narrows the list by a search string. Two lists are kept: allRooms holds the full
 * set from the last updateRooms call, and rooms holds what is currently displayed. updateRooms
 * replaces both on the UI thread. RoomFilter reads allRooms on the filter's worker thread, and
 * publishResults copies the matches into rooms and redraws. getView binds each visible entry from
 * rooms through a view holder kept in the row's tag.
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
import java.util.Random;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.RoomEntry;

/**
 * Recent Rooms Adapter
 */
public class RecentRoomsAdapter extends BaseAdapter implements Filterable {

    /**
     * Reassigned on each getView call to the holder of the row being bound.
     */
    ViewHolder viewHolder;
    private Activity activity;
    /**
     * Entries currently shown. getCount, getItem and getView read this list, and updateRooms and
     * publishResults refill it in place.
     */
    private ArrayList<RoomEntry> rooms = new ArrayList<>();
    /**
     * Replaced, never changed in place, so the filter's worker thread never reads a list while the
     * UI thread refills it.
     */
    private volatile ArrayList<RoomEntry> allRooms = new ArrayList<>();
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private RoomFilter filter;
    private Random random = new Random();

    public RecentRoomsAdapter(Activity activity) {
        this.activity = activity;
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
        return position;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new RoomFilter();
        }
        return filter;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            // Rows are recycled. A new view is inflated, with its child views cached in the tag,
            // only when convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.recent_rooms, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.room_icon);
                viewHolder.name = convertView.findViewById(R.id.room_name);
                viewHolder.status = convertView.findViewById(R.id.room_status);
                viewHolder.users = convertView.findViewById(R.id.room_users);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String nameText = rooms.get(position).getJid();
            String initials = "";

            // The badge colour is picked at random on every bind, so a room's colour can change
            // each time its row is redrawn. mutate() gives this row its own copy of the drawable,
            // so setColor does not change the shared one used by other rows.
            int colorIndex = random.nextInt(7);
            GradientDrawable bgShape = (GradientDrawable) activity.getResources().getDrawable(R.drawable.circular_white_layer, activity.getTheme()).mutate();
            switch (colorIndex) {
                case 0:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 1:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.magenta));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 2:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.blueViolet));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 3:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.darkCyan));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 4:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.goldenrod));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 5:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.chocolate));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 6:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.red));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 7:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.forest_green));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 8:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.crimson));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                case 9:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.deepPink));
                    viewHolder.icon.setBackground(bgShape);
                    break;
                default:
                    bgShape.setColor(ContextCompat.getColor(activity, R.color.colorAccent));
                    viewHolder.icon.setBackground(bgShape);
            }

            // Initials are the first character plus the character after each separator (. _ - + *
            // =), skipping a separator at position 0 or at the end. For "dev.team-chat" this
            // yields "d" + "tc", shown as "DTC", and "room_" gives just "R". An empty jid throws
            // at charAt(0) and is logged by the catch below.
            if (nameText.contains(".") || nameText.contains("_") || nameText.contains("-") || nameText.contains("+") || nameText.contains("*") || nameText.contains("=")) {
                for (int j = 0; j < nameText.length(); j++) {
                    if (j != 0 && (nameText.charAt(j) == '.' || nameText.charAt(j) == '_' || nameText.charAt(j) == '-' || nameText.charAt(j) == '+'
                            || nameText.charAt(j) == '*' || nameText.charAt(j) == '=') && nameText.length() - 1 != j) {
                        initials = initials + nameText.charAt(j + 1);
                    }
                }
                viewHolder.icon.setText(String.valueOf(nameText.charAt(0) + initials).toUpperCase());
            } else {
                viewHolder.icon.setText(String.valueOf(nameText.charAt(0)).toUpperCase());
            }

            // The getAccess() value picks the status icon: "locked" shows the password icon,
            // "member" the members-only icon, and anything else the public icon.
            if (rooms.get(position).getAccess().equals("locked")) {
                viewHolder.status.setImageResource(R.drawable.ic_pass_blue_24dp);
            } else if (rooms.get(position).getAccess().equals("member")) {
                viewHolder.status.setImageResource(R.drawable.ic_member_only_blue_24dp);
            } else {
                viewHolder.status.setImageResource(R.drawable.ic_public_blue_24dp);
            }

            viewHolder.name.setText(rooms.get(position).getJid());
            viewHolder.users.setText(Integer.toString(rooms.get(position).getCount()));
        } catch (Exception ex) {
            System.err.println(RecentRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return convertView;
    }

    /**
     * Posts the refresh to the UI thread, so rooms and allRooms change on the same thread that
     * draws the list. rooms keeps its object and is refilled, while allRooms gets a fresh copy, so
     * later changes to newRooms do not reach the filter source. Afterwards rooms holds every new
     * entry, whatever filter text was last applied.
     */
    public void updateRooms(final ArrayList<RoomEntry> newRooms) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        rooms.clear();
                        rooms.addAll(newRooms);

                        allRooms = new ArrayList<>(newRooms);
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        System.err.println(RecentRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });
        } catch (Exception ex) {
            System.err.println(RecentRoomsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    /**
     * Keeps rooms whose jid contains the constraint, ignoring case. For example, "Dev" keeps
     * "mydevroom" and drops "general". A null or empty constraint returns allRooms itself,
     * unfiltered.
     */
    private class RoomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if (constraint != null && constraint.length() > 0 && constraint != " ") {

                ArrayList<RoomEntry> tempList = new ArrayList<>();
                // The enhanced for loop reads allRooms once, so a replacement made by updateRooms
                // during filtering does not affect this pass.
                for (RoomEntry room : allRooms) {
                    if (room.getJid().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        tempList.add(room);
                    }
                }
                results.count = tempList.size();
                results.values = tempList;
            } else {
                results.count = allRooms.size();
                results.values = allRooms;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. rooms and allRooms are separate lists, so clearing rooms
            // first does not empty the source even when results.values is allRooms itself; the
            // entries are then copied in.
            rooms.clear();
            rooms.addAll((ArrayList<RoomEntry>) results.values);
            notifyDataSetChanged();
        }
    }

    /**
     * Cached in each recycled row's tag by getView: icon shows the initials badge, status the
     * access icon, and users the count.
     */
    private class ViewHolder {
        ImageView status;
        EmojiconTextView icon;
        EmojiconTextView name;
        TextView users;
    }
}
