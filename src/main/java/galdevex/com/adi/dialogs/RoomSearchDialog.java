/*
 * Searches the chat server's hosted rooms by name and lets the user join one of the results. A
 * search starts from the search button or the keyboard's search action. Both check the text, clear
 * the shared results list, show the progress bar and run searchRooms on a worker thread.
 * searchRooms lists the rooms on a fixed conference service, keeps those whose local part contains
 * the query, fetches each match's room info and hands an entry to addResult, which merges
 * duplicates and refreshes the adapter. Tapping a result passes the room name to the shared room
 * list fragment to join.
 */
package galdevex.com.adi.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;
import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.ui.adapter.SearchRoomsAdapter;
import galdevex.com.adi.affiliation.model.RoomEntry;
import galdevex.com.adi.h.callbacks.RoomListFragment;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class RoomSearchDialog extends AlertDialog implements AdapterView.OnItemClickListener, View.OnClickListener, TextView.OnEditorActionListener {

	View dialogView;
	private AlertDialog dialog;
	private EmojiconEditText searchInput;
	private TextView errorText;
	private ListView resultList;
	private SearchRoomsAdapter adapter;
	private Activity activity;
	/**
	 * addResult fills this list on the worker thread, and it is cleared on the UI thread at the
	 * start of each search. setRooms passes this list to the adapter.
	 */
	private ArrayList<RoomEntry> results = new ArrayList<>();
	private ProgressBar progressBar;
	ObjData appData;

	@SuppressLint("InflateParams")
	public RoomSearchDialog(Context context, Activity activity) {
		super(context);

		try {
			this.activity = activity;
			LayoutInflater inflater = LayoutInflater.from(context);
			dialogView = inflater.inflate(R.layout.custom_room_search_dialog, null);
			Builder alert = new Builder(context);
			// The application object supplies the XMPP connection, the recent ids and the room
			// list fragment.
			appData = (ObjData) getContext().getApplicationContext();
			bindViews();
			// The adapter is built with the activity, and searchRooms and addResult also use that
			// activity to post their UI updates.
			adapter = new SearchRoomsAdapter(activity);
			resultList.setAdapter(adapter);
			alert.setView(dialogView);
			dialog = alert.create();


		} catch(Exception e) {
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
		}
	}

	@Override
	public void dismiss() {
		dialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		try {
			// As in the create dialog, empty text or exactly one space does nothing. The keyboard
			// is hidden before the length check, so a too-short query still closes it.
			if(!searchInput.getText().toString().isEmpty()) {
				if(!searchInput.getText().toString().equals(" ")) {

					InputMethodManager mgr = (InputMethodManager) v.getContext().
							getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

					// Three characters is the minimum: "ca" gets the toast and "cat" starts a
					// search.
					if(searchInput.getText().length() >= 3) {
						try {
							results.clear();
							errorText.setVisibility(View.INVISIBLE);
							progressBar.setVisibility(View.VISIBLE);

							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Looper.prepare();
										searchRooms();

									} catch (Exception e) {
										System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
									}
								}
							}).start();

						} catch (Exception e) {
							System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
						}
					}
					else {
						Toast.makeText(getContext().getApplicationContext(), "Enter at least 3 keywords to search", Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch(Exception e) {
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Only the search action is consumed; other editor actions return false, so the default
		// handling still runs. The search path returns true even when the query is rejected.
		if(actionId == EditorInfo.IME_ACTION_SEARCH) {
			try {
				if(!searchInput.getText().toString().isEmpty()) {
					if(!searchInput.getText().toString().equals(" ")) {

						InputMethodManager mgr = (InputMethodManager) dialogView.getContext().
								getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

						if(searchInput.getText().length() >= 3) {
							try {
								results.clear();
								errorText.setVisibility(View.INVISIBLE);
								progressBar.setVisibility(View.VISIBLE);

								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											Looper.prepare();
											searchRooms();

										} catch (Exception e) {
											System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
										}
									}
								}).start();

							} catch (Exception e) {
								System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
							}
						}
						else {
							Toast.makeText(getContext().getApplicationContext(), "Enter at least 3 keywords to search", Toast.LENGTH_SHORT).show();
						}
					}
				}

				return true;
			} catch(Exception e) {
				System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
				return false;
			}
		}

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		try {
			// A room already in the recent ids is joined with the first flag true and no progress
			// dialog. Any other room first shows "Joining..." and joins with every flag false.
			ArrayList<String> recentIds = appData.getRecentIds();

			final RoomListFragment roomList = appData.getRoomListFragment();

			if(recentIds.contains(adapter.getItem(position).getJid())) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each worker prepares a Looper for itself. The search dialog is dismissed
						// only after joinRoom returns, and the item at position is read from the
						// adapter again at that time.
						Looper.prepare();
						roomList.joinRoom(adapter.getItem(position).getJid(), true, false, false, null, 0);
						dismiss();
					}
				}).start();

			}

			else {
				roomList.showJoiningDialog(adapter.getItem(position).getJid(), "Joining...");

				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						roomList.joinRoom(adapter.getItem(position).getJid(), false, false, false, null, 0);
						dismiss();
					}
				}).start();
			}

		} catch(Exception e) {
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
		}
	}

	@Override
	public void show() {
		dialog.show();
	}

	private void searchRooms() {
		try {
			// The assignment reloads appData from the application context before the connection is
			// taken from it.
			AbstractXMPPConnection connection = ( appData = (ObjData) getContext().getApplicationContext()).getXmppConnection();
			// Rooms are listed from this one fixed conference service domain only.
			DomainBareJid conferenceBareJid = JidCreate.domainBareFrom("conference.messenger.example");
			MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
			// This is a blocking network query for every room on the service, which is why
			// searchRooms runs off the UI thread.
			List<HostedRoom> hostedRooms = multiUserChatManager.getHostedRooms(conferenceBareJid);

			boolean found = false;

			for (HostedRoom hostedRoom : hostedRooms) {
				// Case-insensitive substring match on the room's local part, e.g. "cat" matches
				// "cats_corner" (rooms need not carry a display name).
				if (hostedRoom.getJid().getLocalpart().toString().toLowerCase().contains(searchInput.getText().toString().toLowerCase())) {
					found = true;
					System.out.println("Searched: " + hostedRoom.getName());

					RoomEntry mEntry = new RoomEntry();
					// The entry keeps the room's local part in its jid field and the access type in its
					// access field; onItemClick passes that name to joinRoom.
					mEntry.setJid(hostedRoom.getJid().getLocalpart().toString());
					// Each matching room costs one more blocking room-info request, so the search
					// takes longer as more rooms match.
					RoomInfo roomInfo = multiUserChatManager.getRoomInfo(hostedRoom.getJid());

					// Password protection is checked first, so a room that is both password
					// protected and members-only is labelled "locked". A room that is neither is
					// labelled "public".
					if (roomInfo.isPasswordProtected()) {
						mEntry.setAccess("locked");
					}
					else {
						if (roomInfo.isMembersOnly()) {
							mEntry.setAccess("member");
						}

						else {
							mEntry.setAccess("public");
						}
					}

					mEntry.setCount(roomInfo.getOccupantsCount());
					addResult(mEntry);
				}
			}

			// When there are matches, addResult hides the progress bar; otherwise this empties the
			// list (results was cleared before the search) and shows the empty message.
			if (!found) {
				activity.runOnUiThread(new Runnable() {
					@SuppressLint("SetTextI18n")
					@Override
					public void run() {
						adapter.setRooms(results);
						progressBar.setVisibility(View.INVISIBLE);
						errorText.setText("No room is found with this keyword.");
						errorText.setVisibility(View.VISIBLE);
					}
				});
			}

		}

		catch (Exception e) {
			// Any failure while listing rooms or reading room info ends the search here. The
			// progress bar is hidden and a generic error is shown, while entries already added
			// stay in the adapter.
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);

			activity.runOnUiThread(new Runnable() {
				@SuppressLint("SetTextI18n")
				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
					errorText.setText("Can't search, Something is not right.");
					errorText.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Views must be bound before the constructor attaches the adapter to resultList; this method
	 * also registers the three listeners.
	 */
	private void bindViews() {
		try {
			searchInput = dialogView.findViewById(R.id.search_roomName);
			progressBar = dialogView.findViewById(R.id.search_pb);
			ImageView searchButton = dialogView.findViewById(R.id.search_roomBtn);
			errorText = dialogView.findViewById(R.id.search_error_txt);
			resultList = dialogView.findViewById(R.id.search_room_list);

			searchButton.setOnClickListener(this);
			resultList.setOnItemClickListener(this);
			searchInput.setOnEditorActionListener(this);

		} catch(Exception e) {
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
		}
	}

	/**
	 * Called on the search worker thread once per match. The progress bar is hidden after the
	 * first match, while later matches keep arriving.
	 */
	private void addResult(RoomEntry mEntry) {
		try {

			System.out.println("Search Entry: " + mEntry);

			boolean added = false;

			// Names equal ignoring case are merged: the existing entry takes the new access label and
			// count instead of a duplicate being added.
			if(results.size() != 0) {
				for (RoomEntry existing : results) {
					// The loop does not stop at the first match, so every entry with that name,
					// ignoring case, is updated.
					if (existing.getJid().equalsIgnoreCase(mEntry.getJid())) {
						added = true;

						existing.setAccess(mEntry.getAccess());
						existing.setCount(mEntry.getCount());
						existing.setAccess(mEntry.getAccess());
					}
				}
			}

			if(added == false) {
				results.add(mEntry);
			}

			// This is always true after the add or merge above, so the adapter is refreshed for
			// every match.
			if(results.size() != 0) {
				adapter.setRooms(results);
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.INVISIBLE);
				}
			});

		} catch(Exception e) {
			System.err.println("" + RoomSearchDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
		}
	}

}
