/*
 * Binds moderation actions for a room user into a list, reusing recycled rows through a holder
 * kept in the row's tag. setActions replaces the whole list on the UI thread, and getView picks
 * each row's image, label and color from the item's value. Exceptions while binding or replacing
 * are logged, not thrown.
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

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.R;
import galdevex.com.adi.affiliation.model.ActionItem;

/**
 * Lists the moderation actions for a room user. Each ActionItem value picks an icon, a fixed
 * label and a text color.
 */
public class UserActionsAdapter extends BaseAdapter {

	private Activity activity;

	/**
	 * Changed only inside setActions' UI-thread runnable, so getCount and getView never see it
	 * half refilled.
	 */
	private List<ActionItem> actions = new ArrayList<>();

	public UserActionsAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		try {
			return actions.size();
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({"InflateParams", "SetTextI18n"})
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			final ActionHolder holder;
			// Views are looked up once per inflated row and kept in its tag, so later binds of
			// that row skip findViewById.
			if (convertView == null) {

				convertView = LayoutInflater.from(activity).inflate(R.layout.layout_user_actions, null);
				holder = new ActionHolder();

				holder.actionImage = convertView.findViewById(R.id.actions_img);
				holder.actionText = convertView.findViewById(R.id.actions_text);

				convertView.setTag(holder);
			} else {
				holder = (ActionHolder) convertView.getTag();
			}

			// The value is lowercased first, so "Kick" and "KICK" both match, and the label shown
			// is the fixed text of each case, not the item's value. A value outside the seven
			// cases sets nothing, so a recycled row keeps its earlier icon and text; a null value
			// throws into the catch.
			switch (actions.get(position).getValue().toLowerCase()) {

				case "grant membership":
					holder.actionImage.setImageResource(R.drawable.member_24px);
					holder.actionText.setText("Grant Membership");
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.darkCyan));
					break;
				case "grant moderator":
					holder.actionImage.setImageResource(R.drawable.moderator_24px);
					holder.actionText.setText("Grant Moderator");
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.chocolate));
					break;
				case "grant admin":
					holder.actionImage.setImageResource(R.drawable.admin_24px);
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.blueViolet));
					holder.actionText.setText("Grant Admin");
					break;
				case "make participant":
					holder.actionImage.setImageResource(R.drawable.participant_24px);
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.goldenrod));
					holder.actionText.setText("Make Participant");
					break;
				case "make visitor":
					holder.actionImage.setImageResource(R.drawable.visitor_24px);
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.lightSteelBlue));
					holder.actionText.setText("Make Visitor");
					break;
				case "outcast":
					holder.actionImage.setImageResource(R.drawable.outcast_24px);
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.rosyBrown));
					holder.actionText.setText("Outcast");
					break;
				case "kick":
					holder.actionImage.setImageResource(R.drawable.kick_24px);
					holder.actionText.setTextColor(ContextCompat.getColorStateList(activity, R.color.colorAccent));
					holder.actionText.setText("Kick");
					break;

			}

		} catch (Exception ex) {
			System.err.println(UserActionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}

		return convertView;

	}

	private class ActionHolder {
		ImageView actionImage;
		TextView actionText;
	}

	/**
	 * Copies the given items into the adapter's own list on the UI thread and then refreshes; the
	 * caller's list is read when the runnable runs, not when setActions is called.
	 */
	public void setActions(final List<ActionItem> actions) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						UserActionsAdapter.this.actions.clear();
						UserActionsAdapter.this.actions.addAll(actions);
						notifyDataSetChanged();
					} catch (Exception ex) {
						System.err.println(UserActionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});

		} catch (Exception ex) {
			System.err.println(UserActionsAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	@Override
	public ActionItem getItem(int i) {

		return actions.get(i);
	}

}
