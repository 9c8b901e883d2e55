/*
 * Supplies spinner rows for RoleText entries and colors each row's text by its exact role name.
 * The same getView builds both the closed spinner view and its drop-down rows, inflating the
 * layout passed as resource on each call.
 */
package galdevex.com.adi.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.RoleText;

/**
 * This class represents a custom adapter for role spinners in chat room settings
 */

public class RoleSpinnerAdapter extends ArrayAdapter<RoleText> {

    private ArrayList<RoleText> roles = new ArrayList<>();
    private LayoutInflater inflater;
    private int resourceId;
    Activity activity;

    public RoleSpinnerAdapter(Activity activity, int resource,
                              int textViewResourceId, ArrayList<RoleText> roles) {
        // The superclass receives textViewResourceId as its layout resource. Rows here come from
        // the overridden getView and getDropDownView, which inflate resourceId instead.
        super(activity, textViewResourceId, roles);

        try {
            this.activity = activity;
            // Keeps the caller's list object itself, the same one passed to the superclass.
            this.roles = roles;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resourceId = resource;

        } catch (Exception e) {
            System.err.println(RoleSpinnerAdapter.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse getView, so they look exactly like the selected view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A new row is inflated on each call and convertView is not reused. attachToRoot false
        // takes layout params from parent without adding the row to it.
        rowView = inflater.inflate(resourceId, parent, false);

        try {

            TextView text_spinner = rowView.findViewById(R.id.text_anyone_spinner);

            text_spinner.setText(roles.get(position).getText());

            // Matching is exact and case-sensitive, and text other than the four role names keeps
            // the layout's own color. The checks are separate ifs, but at most one can match a
            // given text.
            if (roles.get(position).getText().equals("Anyone")) {
                text_spinner.setTextColor(ContextCompat.getColorStateList(activity, R.color.limeGreen));
            }
            if (roles.get(position).getText().equals("Moderator")) {
                text_spinner.setTextColor(ContextCompat.getColorStateList(activity, R.color.chocolate));
            }
            if (roles.get(position).getText().equals("Participant")) {
                text_spinner.setTextColor(ContextCompat.getColorStateList(activity, R.color.goldenrod));
            }
            if (roles.get(position).getText().equals("None")) {
                text_spinner.setTextColor(ContextCompat.getColorStateList(activity, R.color.colorAccent));
            }

        } catch (Exception e) {
            System.err.println(RoleSpinnerAdapter.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

        return rowView;
    }
}
