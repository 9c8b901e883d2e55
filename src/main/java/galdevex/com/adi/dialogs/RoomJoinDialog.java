/*
 * Reports a room's status and offers the matching next step: entering a password to join a locked
 * room, creating a room that does not exist, or closing. The status text passed in picks the
 * button label, and onClick later dispatches on that label, so the label doubles as the dialog's
 * mode. Callers register one of four room fragments as the handler that shows a progress dialog
 * and runs joinRoom on a worker thread. They may also register a chat activity, which is finished
 * when the dialog is closed or cancelled.
 */
package galdevex.com.adi.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;
import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import galdevex.com.adi.Public.Activities.RoomChatActivity;
import galdevex.com.chat.R;
import galdevex.com.adi.h.callbacks.ActiveRoomsFragment;
import galdevex.com.adi.h.callbacks.RecentRoomsFragment;
import galdevex.com.adi.h.callbacks.RoomListFragment;
import galdevex.com.adi.h.callbacks.TrendingRoomsFragment;

public class RoomJoinDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnCancelListener {

    private View dialogView;
    private AlertDialog dialog;
    private EmojiconTextView roomNameView;
    private TextView statusView;
    private EmojiconEditText passwordInput;
    private Button okButton;
    private String roomName;
    private RoomListFragment roomListFragment;
    private ActiveRoomsFragment activeRoomsFragment;
    private RecentRoomsFragment recentRoomsFragment;
    private TrendingRoomsFragment trendingRoomsFragment;
    private RoomChatActivity chatActivity;
    /**
     * Set by setChatActivity even when it is passed null, so every use also checks chatActivity
     * for null.
     */
    private boolean hasActivity = false;

    @SuppressLint({"SetTextI18n", "InflateParams"})
    public RoomJoinDialog(Context context, String roomName, String status) {
        super(context);

        try {
            this.roomName = roomName;
            LayoutInflater inflater = LayoutInflater.from(context);
            // bindViews must run after this inflation, because it looks the views up in
            // dialogView.
            dialogView = inflater.inflate(R.layout.custom_report_dialog, null);
            Builder alert = new Builder(context);

            bindViews();

            // The room name is shown upper-cased, so "lounge" appears as "LOUNGE", while roomName
            // keeps its original case for joinRoom.
            roomNameView.setText(roomName.toUpperCase());
            statusView.setText(status);

            alert.setView(dialogView);

            dialog = alert.create();
            // Touching outside cannot cancel, so a cancel comes only through the back key, and
            // onCancel then finishes the chat activity if one is set.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(this);

            // These are substring checks made in this order, so a status containing both "locked"
            // and "doesn't exist" gets the password join. A status with neither keeps the layout's
            // own button label, and the button then only closes the dialog and any chat activity.
            if(status.contains("locked")) {
                passwordInput.setVisibility(View.VISIBLE);
                okButton.setText("Join Room");
            }

            else if(status.contains("doesn't exist")) {
                okButton.setText("Create Room");
            }


        } catch(Exception e) {
            System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {

            if(hasActivity) {
                if(chatActivity != null) {
                    chatActivity.finish();
                    this.dialog.dismiss();
                }
            }
        }

        catch(Exception e) {
            System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void onClick(View v) {
        try {

            if(okButton.getText().toString().equals("Join Room")) {
                // Only the first non-null handler runs, in the order room list, active, recent,
                // trending; setting more than one has no further effect.
                if(roomListFragment != null) {
                    // The progress dialog is shown on the UI thread before the worker starts, so
                    // it is already up while joinRoom runs.
                    roomListFragment.showJoiningDialog(roomName, "Joining...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Prepares a fresh Looper for this worker thread, which Android
                                // requires before a Handler or Toast is created on it. The whole
                                // run is wrapped so that a failure is logged instead of ending the
                                // app through an uncaught exception.
                                Looper.prepare();
                                // Joining a locked room sets only the third flag, and passes the
                                // typed password, read here when the call is made, followed by 0.
                                roomListFragment.joinRoom(roomName, false, false, true, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(activeRoomsFragment != null) {
                    // The active, recent and trending branches repeat the same pattern; only the
                    // name of each fragment's progress method differs.
                    activeRoomsFragment.showWaitDialog(roomName, "Joining...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                activeRoomsFragment.joinRoom(roomName, false, false, true, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(recentRoomsFragment != null) {
                    recentRoomsFragment.showJoinDialog(roomName, "Joining...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                recentRoomsFragment.joinRoom(roomName, false, false, true, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(trendingRoomsFragment != null) {
                    trendingRoomsFragment.showLoadingDialog(roomName, "Joining...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                trendingRoomsFragment.joinRoom(roomName, false, false, true, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }
            }

            else if(okButton.getText().equals("Create Room")) {
                // Creating mirrors joining, but the second flag is set instead of the third, and
                // the progress text reads "Creating...".
                if(roomListFragment != null) {
                    roomListFragment.showJoiningDialog(roomName, "Creating...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                roomListFragment.joinRoom(roomName, false, true, false, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(activeRoomsFragment != null) {
                    activeRoomsFragment.showWaitDialog(roomName, "Creating...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                activeRoomsFragment.joinRoom(roomName, false, true, false, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(recentRoomsFragment != null) {
                    recentRoomsFragment.showJoinDialog(roomName, "Creating...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                recentRoomsFragment.joinRoom(roomName, false, true, false, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }

                else if(trendingRoomsFragment != null) {
                    trendingRoomsFragment.showLoadingDialog(roomName, "Creating...");

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Looper.prepare();
                                trendingRoomsFragment.joinRoom(roomName, false, true, false, passwordInput.getText().toString(), 0);
                            } catch(Exception e) {
                                System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
                            }
                        }
                    }).start();
                }
            }

            else {
                // Any other label, meaning the layout default when the status matched neither
                // keyword, makes the button a close action that also finishes the chat activity.
                if(hasActivity) {
                    if(chatActivity != null)
                        chatActivity.finish();
                }
            }

            // Every branch ends here, so the dialog closes as soon as a worker is started, without
            // waiting for joinRoom. An exception thrown earlier in onClick skips this step.
            dismiss();

        } catch(Exception e) {
            System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    @Override
    public void show() {
        dialog.show();
    }

    /**
     * Looks up the four views in dialogView and makes this dialog the button's click listener. The
     * constructor calls it before setting any text, and that text setting needs these fields
     * non-null.
     */
    private void bindViews() {
        try {
            roomNameView = dialogView.findViewById(R.id.report_roomName);
            statusView = dialogView.findViewById(R.id.report_status);
            passwordInput = dialogView.findViewById(R.id.report_room_pass);
            okButton = dialogView.findViewById(R.id.report_ok_btn);
            okButton.setOnClickListener(this);
        } catch(Exception e) {
            System.err.println("" + RoomJoinDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }
    }

    /**
     * The handler setters may be called after construction and before the user presses the button,
     * because onClick reads the fields at click time.
     */
    public void setRoomListFragment(RoomListFragment handler) {
        roomListFragment = handler;
    }

    public void setActiveRoomsFragment(ActiveRoomsFragment handler) {
        activeRoomsFragment = handler;
    }

    public void setRecentRoomsFragment(RecentRoomsFragment handler) {
        recentRoomsFragment = handler;
    }

    public void setChatActivity(RoomChatActivity act) {
        chatActivity = act;
        hasActivity = true;
    }

    public void setTrendingRoomsFragment(TrendingRoomsFragment fragment) {
        trendingRoomsFragment = fragment;
    }
}
