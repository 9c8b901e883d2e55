/*
 * Holds the dialog, menu item, new visibility, new title, context and toast message for one menu
 * action. Its run method, started on a worker thread, waits a second and then posts a DismissTask
 * to the activity's UI thread, which applies the stored values.
 */
package galdevex.com.adi.Public.Activities;

import android.content.Context;
import android.os.Looper;
import android.view.MenuItem;

import galdevex.com.adi.dialogs.MessageDialog;

class MenuActionTask implements Runnable {
    final RoomPvtChatActivity activity;
    final MessageDialog dialog;
    final MenuItem menuItem;
    final boolean visible;
    final String title;
    final Context context;
    final String message;

    MenuActionTask(RoomPvtChatActivity activity, MessageDialog dialog, MenuItem menuItem, boolean visible, String title, Context context, String message) {
        this.activity = activity;
        this.dialog = dialog;
        this.menuItem = menuItem;
        this.visible = visible;
        this.title = title;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            // Keeps the dialog on screen for one second. If anything here throws, DismissTask is
            // never posted, so the dialog stays open and the item is not updated.
            Thread.sleep(1000L);
            this.activity.runOnUiThread(new DismissTask(this));
        } catch (Exception ex) {
            System.err.println(RoomPvtChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
