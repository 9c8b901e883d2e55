/*
 * Supplies spinner rows that each show an icon and a label from a list of KeyValuePair, where the
 * value is a drawable resource id and the key is the text. The closed spinner and its drop-down
 * both use getView, so they look the same.
 */
package galdevex.com.adi.Private.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import galdevex.com.chat.R;
import galdevex.com.adi.Private.models.KeyValuePair;

//Icon spinner Adapter class 
public class SpinnerIconAdapter extends ArrayAdapter<KeyValuePair> {
    private ArrayList<KeyValuePair> items;
    private LayoutInflater inflater;
    private int layoutId;

    /**
     * The int handed to the superclass is textViewResourceId; rows here are built from layoutId
     * instead, because getView and getDropDownView are both overridden.
     */
    public SpinnerIconAdapter(Activity activity, int layoutId, int textViewResourceId, ArrayList<KeyValuePair> items) {
        super(activity, textViewResourceId, items);
        try {
            this.items = items;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        } catch (Exception ex) {
            System.err.println(SpinnerIconAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused; attachToRoot is false
        // because the spinner adds the row itself.
        View view = this.inflater.inflate(this.layoutId, parent, false);
        try {
            ImageView img = view.findViewById(R.id.spinner_img);
            img.setImageResource(this.items.get(position).getValue());
            TextView txt = view.findViewById(R.id.spinner_txt);
            txt.setText(this.items.get(position).getKey());
        } catch (Exception ex) {
            System.err.println(SpinnerIconAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
        return view;
    }

}
