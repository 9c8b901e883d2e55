/*
 * Lets the user type a room name and then create or rejoin that room. The constructor inflates the
 * form and wires the create button to onClick. onClick checks the name, then passes the work to
 * the app-wide room list fragment, taken from the application object, on a background thread. As
 * in the other dialogs here, show and dismiss act on an inner AlertDialog built around the
 * inflated view, not on this instance's own window.
 */
package galdevex.com.adi.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.util.ArrayList;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;
import galdevex.com.adi.h.callbacks.RoomListFragment;

public class RoomCreateDialog extends AlertDialog implements View.OnClickListener {

    View dialogView;
    private AlertDialog dialog;
    private EmojiconEditText roomNameInput;
    ObjData appData;

    @SuppressLint("InflateParams")
    public RoomCreateDialog(Context context) {
        super(context);

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            dialogView = inflater.inflate(R.layout.custom_room_create_dialog, null);
            Builder alert = new Builder(context);
            roomNameInput = dialogView.findViewById(R.id.room_create_roomName);
            Button createButton = dialogView.findViewById(R.id.room_create_createBtn);
            createButton.setOnClickListener(this);

            alert.setView(dialogView);

            dialog = alert.create();

        } catch(Exception e) {
            System.err.println("" + RoomCreateDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Empty input, or input that is exactly one space, is ignored with no message.
            // Anything else goes on to the length check, so " a" with two leading spaces passes as
            // three characters.
            if(!roomNameInput.getText().toString().isEmpty()) {
                if(!roomNameInput.getText().toString().equals(" ")) {

                    if(roomNameInput.getText().length() >= 3) {
                        try {
                            // The application context is cast to ObjData, which supplies the
                            // recent room ids and the shared room list fragment used below.
                            appData = (ObjData) getContext().getApplicationContext();

                            ArrayList<String> recentIds = appData.getRecentIds();

                            final RoomListFragment roomList = appData.getRoomListFragment();

                            // A name already in the recent ids is rejoined at once, with the first
                            // flag true and no progress dialog. An unknown name first shows
                            // "Creating room..." and joins with that flag false.
                            if(recentIds.contains(roomNameInput.getText().toString())) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each join runs on a new thread that prepares its own
                                        // Looper, which Android requires before a Handler or Toast
                                        // is created on a thread. This dialog is dismissed only
                                        // after joinRoom returns.
                                        Looper.prepare();
                                        roomList.joinRoom(roomNameInput.getText().toString(), true, true, false, null, 0);
                                        dismiss();
                                    }
                                }).start();

                            } else {

                                roomList.showJoiningDialog(roomNameInput.getText().toString(), "Creating room...");

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Looper.prepare();
                                        roomList.joinRoom(roomNameInput.getText().toString(), false, true, false, null, 0);
                                        dismiss();
                                    }
                                }).start();
                            }

                        } catch (Exception e) {
                            System.err.println("" + RoomCreateDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                        }
                    }
                    else {
                        // Reached for one- or two-character names such as "ab"; the dialog stays
                        // open so the name can be corrected.
                        Toast.makeText(getContext().getApplicationContext(), "Room name must be longer then 2 characters", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch(Exception e) {
            System.err.println("" + RoomCreateDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void show() {
        dialog.show();
    }

}
