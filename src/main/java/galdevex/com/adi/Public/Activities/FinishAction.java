/*
 * Finishes a DelayedAction on the UI thread. It dismisses the dialog, removes or relabels the row
 * at pos in the activity's options list, then pushes the list to optionsAdapter and shows the
 * message.
 */
package galdevex.com.adi.Public.Activities;

import android.widget.Toast;

class FinishAction implements Runnable {
    final DelayedAction delayedAction;

    FinishAction(DelayedAction delayedAction) {
        this.delayedAction = delayedAction;
    }

    @Override
    public void run() {
        this.delayedAction.progressDialog.dismiss();
        // Either drop the used option or switch it to its opposite label
        if (this.delayedAction.removeItem) {
            // pos is the row index captured when the row was tapped.
            this.delayedAction.activity.options.remove(this.delayedAction.pos);
        } else {
            (this.delayedAction.activity.options.get(this.delayedAction.pos)).setValue(this.delayedAction.optName);
        }

        // The adapter gets the edited list again so the removed or relabeled row is redrawn.
        this.delayedAction.activity.optionsAdapter.updateItems(this.delayedAction.activity.options);
        Toast.makeText(this.delayedAction.context, this.delayedAction.message, Toast.LENGTH_SHORT).show();
    }
}
