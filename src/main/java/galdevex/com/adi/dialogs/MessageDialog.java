/*
 * Shows a plain message in a dialog inflated from a title-less custom layout. This instance's own
 * window is never used: the constructor builds a separate AlertDialog around the inflated view,
 * and show and dismiss forward to that inner dialog.
 */
package galdevex.com.adi.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import galdevex.com.chat.R;

public class MessageDialog extends AlertDialog {

    private AlertDialog dialog;

    public MessageDialog(Context context, String message) {
        super(context);

        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.custom_without_title_dialog, null);
            Builder alert = new Builder(context);
            TextView messageView = dialogView.findViewById(R.id.dialog_msg);
            messageView.setText(message);

            alert.setView(dialogView);

            dialog = alert.create();

        } catch(Exception e) {
            // Logs the class name, this statement's line number read from a fresh Throwable's
            // stack trace, and the exception.
            System.err.println("" + MessageDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + e);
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
