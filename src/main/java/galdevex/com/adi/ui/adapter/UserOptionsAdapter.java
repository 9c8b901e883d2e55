/*
 * Backs a list of user actions; each item's text value picks an icon and a fixed display label for
 * its row. updateItems replaces the whole list on the UI thread and notifies the list view, while
 * getView, getCount and getItem read that same list. Rows are recycled through a holder stored in
 * each row's tag.
 */
package galdevex.com.adi.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.TextHolder;

public class UserOptionsAdapter extends BaseAdapter {

    /**
     * Holds a row's child views; it is stored as the row's tag so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        ImageView           icon;
        TextView            label;
    }



    /**
     * Changed only on the UI thread inside updateItems, the same thread on which the list view
     * reads it.
     */
    private List<TextHolder> items = new ArrayList<>();
    private Activity               activity;

    public UserOptionsAdapter (Activity activity) {
        this.activity = activity;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        try {
            ViewHolder holder;
            if (view == null) {
                // With a null parent, the layout parameters of the row's root element are not
                // applied.
                view = LayoutInflater.from(this.activity).inflate(R.layout.layout_user_options, null);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.options_img);
                holder.label = view.findViewById(R.id.options_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Matching ignores case using the root locale: "View Profile" selects the face icon
            // and the label "View profile". A value that matches no case sets nothing, so a
            // recycled row keeps what it showed before. A null value throws, and the row is
            // returned as it is.
            switch (items.get(i).getValue().toLowerCase(Locale.ROOT)) {
                case "view profile":
                    holder.icon.setImageResource(R.drawable.ic_face_blue_24dp);
                    holder.label.setText("View profile");
                    break;
                case "private chat":
                    holder.icon.setImageResource(R.drawable.chat_24px);
                    holder.label.setText("Private chat");
                    break;
                case "add to buddies":
                    holder.icon.setImageResource(R.drawable.ic_person_single_add_blue_24dp);
                    holder.label.setText("Add to buddies");
                    break;
               case "ignore":
                   holder.icon.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                   holder.label.setText("Ignore");
                   break;
                case "show":
                    holder.icon.setImageResource(R.drawable.ic_pass_eye_blue_24dp);
                    holder.label.setText("Show");
                    break;
            }
        } catch (Exception ex) {
            System.err.println(UserOptionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }

        return view;
    }

    /**
     * newItems is read when the runnable runs, which can be after this method returns if it is
     * called off the UI thread; its elements are then copied into items.
     */
    public void updateItems(final List<TextHolder> newItems)
    {
        try {
            this.activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try {
                        // Clearing, refilling and notifying inside one runnable lets the list view
                        // see the new size together with the change notice.
                        items.clear();
                        items.addAll(newItems);
                        notifyDataSetChanged();
                    } catch (Exception ex) {
                        System.err.println(UserOptionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
                    }
                }
            });

        } catch (Exception ex) {
            System.err.println(UserOptionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public int  getCount() { return this.items.size();  }

    @Override
    public TextHolder  getItem(int i) { return this.items.get(i);    }

    /**
     * Positions serve as ids, so an id refers to a different item after updateItems reorders the
     * list.
     */
    @Override
    public long getItemId(int i) {    return i; }


}
