/*
 * Shows a dialog that displays a given message from the wait layout and has no buttons. show and
 * dismiss forward to an inner AlertDialog built in the constructor, not to the superclass
 * instance.
 */
package galdevex.com.adi.Private.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import galdevex.com.chat.R;

public class WaitDialog extends AlertDialog{

    private AlertDialog dialog;
    public WaitDialog(Context context, String message) {
        super(context);
        try {
            View dialogView = LayoutInflater.from(context).inflate(R.layout.custom_wait_dialog, null);
            Builder builder = new AlertDialog.Builder(context);
            TextView msgView = dialogView.findViewById(R.id.wait_dialog_msg);
            msgView.setText(message);
            builder.setView(dialogView);
            // If anything above throws, the error is only logged and dialog stays null.
            dialog = builder.create();
        }catch (Exception ex){
            System.err.println(WaitDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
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
