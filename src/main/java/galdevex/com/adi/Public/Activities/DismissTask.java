/*
 * Finishes a menu action on the UI thread: it closes the progress dialog, sets the menu item's
 * visibility and title from the MenuActionTask it holds, then shows that task's message as a short
 * toast.
 */
package galdevex.com.adi.Public.Activities;

import android.widget.Toast;

class DismissTask implements Runnable {
    final MenuActionTask menuActionTask;

    DismissTask(MenuActionTask menuActionTask) {
        this.menuActionTask = menuActionTask;
    }

    @Override
    public void run() {
        this.menuActionTask.dialog.dismiss();
        this.menuActionTask.menuItem.setVisible(this.menuActionTask.visible);
        this.menuActionTask.menuItem.setTitle(this.menuActionTask.title);
        Toast.makeText(this.menuActionTask.context, this.menuActionTask.message, Toast.LENGTH_SHORT).show();

    }
}
