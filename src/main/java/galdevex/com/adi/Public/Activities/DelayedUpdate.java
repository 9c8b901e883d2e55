/*
 * Carries one pending options change for AffiliationOptionActivity. After a one-second pause on
 * its own thread, it posts a DismissUpdate to the UI thread, which applies the change.
 */
package galdevex.com.adi.Public.Activities;

import android.content.Context;
import android.os.Looper;

import galdevex.com.adi.dialogs.MessageDialog;

class DelayedUpdate implements Runnable {

     final AffiliationOptionActivity activity;
    final Context context;

     final   MessageDialog dialog;

         final String message;

         /**
          * When removeItem is true, DismissUpdate never reads newName.
          */
         final boolean removeItem;

         final   String newName;

         final int position;

    DelayedUpdate(AffiliationOptionActivity activity, MessageDialog dialog, boolean removeItem, int position, String newName, Context context, String message) {

        this.activity = activity;
        this.dialog = dialog;
        this.removeItem = removeItem;
        this.position = position;
        this.newName = newName;
        this.context = context;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            // The fixed 1000 ms pause only keeps the dialog visible; it does not wait for any
            // server reply.
            Thread.sleep(1000);

            activity.runOnUiThread(new DismissUpdate(this));
        } catch (Exception ex) {
            System.err.println(AffiliationOptionActivity.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
        }
    }
}
