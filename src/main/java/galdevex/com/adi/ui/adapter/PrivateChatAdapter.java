/*
 * Shows one room's private chat as a list of the ContactInfo records whose title equals the room
 * name. The constructor registers the adapter with the application object and fills the list on
 * the UI thread from the stored messages. addMessagesFromSender appends later arrivals, and
 * updateMessageStatus changes the stored records, which are the same objects this list holds, so a
 * refresh shows the new status icon. Each getView call also writes into shared application state:
 * it updates a selected contact entry and removes this room's ids from the unread list.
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

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.Iterator;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.adapter.MessageAdapter;
import galdevex.com.adi.Private.models.ContactEntry;
import galdevex.com.adi.Private.models.ContactInfo;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;

public class PrivateChatAdapter extends BaseAdapter {

	private Activity activity;
	private String roomName;

	private AbstractXMPPConnection connection;
	private ObjData appData;
	/**
	 * Holds references to records from appData.getMessages, not copies, so changes made to the
	 * stored records show here after notifyDataSetChanged.
	 */
	private ArrayList<ContactInfo> messages = new ArrayList<>();

	public PrivateChatAdapter(Activity activity, String roomName) {
		try {

			this.activity = activity;
			appData = (ObjData) activity.getApplicationContext();
			// If the application context is not an ObjData the cast throws, the catch logs it, and
			// the adapter stays empty with roomName and connection unset.
			appData.setPrivateChatAdapter(this);
			this.roomName = roomName;
			connection = appData.getXmppConnection();

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The list is filled on the UI thread, where adapter data must change, so
						// getCount returns 0 until this runnable has run.
						for (ContactInfo contact : appData.getMessages()) {
							if (contact.getTitle().equals(roomName)) {
								messages.add(contact);
							}
						}
						notifyDataSetChanged();

					} catch (Exception ex) {
						System.err.println(PrivateChatAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
					}
				}
			});

		} catch (Exception ex) {
			System.err.println(PrivateChatAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}
	}

	private class MessageHolder {
		EmojiconTextView messageBody;
		TextView messageTime;
		ImageView messageStatus;

	}

	@Override
	public int getCount() {


		return messages.size();

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;
		MessageHolder holder;
		// convertView is ignored and a fresh row is inflated on each call; isVisible true picks
		// the left layout, false the right one, and only the right one shows a status icon.
		if (messages.get(position).isVisible()) {

			row = LayoutInflater.from(activity).inflate(R.layout.room_pvt_chat_left, null);
			holder = new MessageHolder();

			holder.messageBody = row.findViewById(R.id.msg_body);
			holder.messageTime = row.findViewById(R.id.msg_time);

			row.setTag(holder);

			holder.messageBody.setText(messages.get(position).getName());
			holder.messageTime.setText(messages.get(position).getSubtitle());

		} else {

			row = LayoutInflater.from(activity).inflate(R.layout.room_pvt_chat_right, null);
			holder = new MessageHolder();

			holder.messageBody = row.findViewById(R.id.msg_body);
			holder.messageTime = row.findViewById(R.id.msg_time);
			holder.messageStatus = row.findViewById(R.id.msg_status);

			row.setTag(holder);

			holder.messageBody.setText(messages.get(position).getName());
			holder.messageTime.setText(messages.get(position).getSubtitle());

			// The phone field carries the delivery status: "sent" shows one check, "delivered" a
			// double check and "displayed" the seen icon; null or any other value leaves the
			// layout's default image.
			if (messages.get(position).getPhone() != null) {
				if (messages.get(position).getPhone().equals("sent")) {
					holder.messageStatus.setImageResource(R.drawable.ic_done_blue_12dp);
				}
				if (messages.get(position).getPhone().equals("delivered")) {
					holder.messageStatus.setImageResource(R.drawable.ic_done_all_blue_12dp);
				}
				if (messages.get(position).getPhone().equals("displayed")) {
					holder.messageStatus.setImageResource(R.drawable.ic_seen_blue_12dp);
				}
			}


		}

		// Within the leading run of selected entries, copy this message into the one for its room and unselect it
		ArrayList<ContactEntry> contactEntries = appData.getContactList();
		// At most one entry is updated per bind; for entries [A selected, B selected, C
		// unselected] and a message titled B, B gets the message text as nickname and its time as
		// avatarUrl and is unselected, and C is never checked.
		for (int i = 0; i < contactEntries.size(); i++) {
			if (contactEntries.get(i).selected) {
				if (contactEntries.get(i).getJid().equals(messages.get(position).getTitle())) {
					contactEntries.get(i).setNickname(messages.get(position).getName());
					contactEntries.get(i).setAvatarUrl(messages.get(position).getSubtitle());
					contactEntries.get(i).setSelected(false);
					appData.setContactList(contactEntries);
					break;
				}
			} else {
				break;
			}
		}

		try {
			ArrayList<String> pendingSends = appData.getUnreadSenderIds();

			// Drop every entry for this message's room
			Iterator<String> iterator = pendingSends.iterator();
			// Removing through the iterator lets the list shrink during the walk without a
			// ConcurrentModificationException; for ["r1","r2","r1"] and title "r1" only "r2"
			// stays.
			while (iterator.hasNext()) {

				if (messages.get(position).getTitle().equals(iterator.next())) {
					iterator.remove();

				}
			}

			appData.setUnreadSenderIds(pendingSends);
		} catch (Exception ex) {
			System.err.println(PrivateChatAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
		}


		return row;

	}

	/**
	 * Appends without clearing first. A stored message of this room that is already shown is not
	 * added again.
	 */
	public void addMessagesFromSender(final String sender) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the shared stored messages on every call and keeps those of this room from
				// the given sender; contains relies on ContactInfo.equals.
				for (ContactInfo contact : appData.getMessages()) {
					if (roomName.equals(contact.getTitle()) && contact.getEmail().equals(sender) && !messages.contains(contact)) {
						messages.add(contact);
					}
				}
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public ContactInfo getItem(int position) {
		return messages.get(position);
	}

	/**
	 * Sets the phone field to status on stored records of this room whose email equals uid; the
	 * list is not changed, only redrawn, so getView maps the new status to its icon.
	 */
	public void updateMessageStatus(final String status, final String uid) {

		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ArrayList<ContactInfo> storedMessages = appData.getMessages();
					for (int i = 0; i < storedMessages.size(); i++) {

						try {
							if (storedMessages.get(i).getTitle().equals(roomName)) {

								if (storedMessages.get(i).getEmail().equals(uid)) {
									storedMessages.get(i).setPhone(status);
								}
							}

						} catch (Exception ex) {
							System.err.println(MessageAdapter.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
						}
					}

					notifyDataSetChanged();

				}
			});
		} catch (Exception ignored) {

		}
	}

}
