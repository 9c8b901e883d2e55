/*
 * Carries one buddy-list or ignore change from a tap in RoomOptionActivity to its on-screen
 * result. runDelayedAction starts it on its own worker thread, where it waits one second and then
 * hands itself to FinishAction on the activity's UI thread. Its final fields carry everything
 * FinishAction reads.
 */
package galdevex.com.adi.Public.Activities;

import android.content.Context;
import android.os.Looper;

import galdevex.com.adi.dialogs.MessageDialog;

class DelayedAction implements Runnable {
    final RoomOptionActivity activity;
    final MessageDialog progressDialog;
    final boolean removeItem;
    final int pos;
    final String optName;
    final Context context;
    final String message;

    DelayedAction(RoomOptionActivity activity, MessageDialog progressDialog, boolean removeItem, int pos, String optName, Context context, String message) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.removeItem = removeItem;
        this.pos = pos;
        this.optName = optName;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            // Attaches a Looper to this freshly started worker; Android allows only one per
            // thread, so running this Runnable twice on one thread would throw here.
            Looper.prepare();
            // The pause keeps the progress dialog on screen for a second. The stanza or
            // blocked-list change was already made on the UI thread before this thread started.
            Thread.sleep(1000L);
            // List, adapter, dialog and toast changes must run on the UI thread, so the rest of
            // the work is posted there.
            this.activity.runOnUiThread(new FinishAction(this));
        } catch (Exception e) {
            System.err.println(RoomOptionActivity.class.getName() + "@" + (new Throwable()).getStackTrace()[0].getLineNumber() + "#Ex: " + e);
        }

    }
}
