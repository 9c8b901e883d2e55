/*
 * Applies a DelayedUpdate on the UI thread: it closes the dialog, removes or renames the option at
 * the stored position, refreshes the adapter and shows the message as a toast.
 */
package galdevex.com.adi.Public.Activities;

import android.widget.Toast;

class DismissUpdate implements Runnable {

     final DelayedUpdate update;
        DismissUpdate(DelayedUpdate update) {

            this.update = update;

        }

        @Override
        public void run() {
            update.dialog.dismiss();
            if (update.removeItem)
                update.activity.options.remove(update.position);
            else
                update.activity.options.get(update.position).setValue(update.newName);
            update.activity.optionAdapter.updateItems(update.activity.options);

            Toast.makeText(update.context, update.message, Toast.LENGTH_SHORT).show();
        }


    }
