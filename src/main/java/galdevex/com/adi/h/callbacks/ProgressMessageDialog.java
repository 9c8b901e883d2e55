/*
 * Shows a progress-style message by building a second dialog from an inflated layout, with the
 * title and message filled in. The outer dialog is never displayed itself: show and dismiss
 * forward to that inner dialog. If building fails, the error is printed and innerDialog stays
 * unset.
 */
package galdevex.com.adi.h.callbacks;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import galdevex.com.chat.R;


public class ProgressMessageDialog extends AlertDialog {

    private AlertDialog innerDialog;

    public ProgressMessageDialog(Context context, String title, String msg) {
        super(context);

        try {

            //pass the custom view to AlertDialog builder
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View customView = layoutInflater.inflate(R.layout.custom_progress_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            TextView titleView = customView.findViewById(R.id.dialog_title);
            TextView msgView = customView.findViewById(R.id.dialog_msg);


            // The title is upper-cased before display. A null title throws here, inside the try,
            // so it is only printed.
            titleView.setText(title.toUpperCase());
            msgView.setText(msg);
            builder.setView(customView);
            innerDialog= builder.create();

        } catch (Exception ex) {
            
            
            // The line number is taken from a Throwable created on this line, so it points at this
            // logging line, not where ex was thrown.
            System.err.println(ProgressMessageDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#Ex: " + ex);
            
        }

    }


    @Override
    public void dismiss() {
        innerDialog.dismiss();
    }


    @Override
    public void show() {
        innerDialog.show();
    }

}
