/*
 * Asks the user to confirm a quit or a logout and then calls the chosen action on the given
 * TabActivity. The message text fills the label and also decides which action the yes button runs,
 * while cancel only closes the dialog. As in the other dialogs, show and dismiss forward to an
 * inner AlertDialog built from the inflated layout.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import galdevex.com.adi.MainActivities.TabActivity;
import galdevex.com.chat.R;

public class YesNoDialog extends AlertDialog{

    private TextView messageView;
    private Button yesButton;
    private View dialogView;
    private AlertDialog dialog;

    @SuppressLint("InflateParams")
    public YesNoDialog(Context context, final String message, final TabActivity tabActivity) {
        super(context);
        try{
            dialogView = LayoutInflater.from(context).inflate(R.layout.custom_yes_no_dialog, null);
            Builder builder = new AlertDialog.Builder(context);
            // initViews reads dialogView, so inflation must come first, and it sets messageView
            // and yesButton, which the next lines use.
            initViews();
            messageView.setText(message);
            yesButton.setOnClickListener(new View.OnClickListener() {

                @Override
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                public void onClick(View v) {
                    try {
                        // The action is picked from the message: "Do you want to quit ?" contains
                        // "quit ?" and quits, while any other text, even "Quit?" without the
                        // space, logs out.
                        if (message.contains("quit ?")) {
                            tabActivity.quit();
                            dialog.dismiss();
                        } else {
                            tabActivity.logout();
                            dialog.dismiss();
                        }
                    }catch (Exception ex){
                        System.err.println(YesNoDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
                    }
                }

            });
            builder.setView(dialogView);
            // The button listeners read dialog when clicked, which is after this assignment, so
            // they close this inner dialog.
            dialog = builder.create();
        }catch (Exception ex){
            System.err.println(YesNoDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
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

    private void initViews(){
        try {
            messageView = dialogView.findViewById(R.id.yes_no_msg);
            yesButton = dialogView.findViewById(R.id.yes_no_yes_button);
            Button cancelButton = dialogView.findViewById(R.id.yes_no_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Calls the overridden dismiss(), which closes the inner dialog rather than
                    // the superclass instance.
                    dismiss();
                }

            });
        }catch (Exception ex){
            System.err.println(YesNoDialog.class.getName() + "@" + new Throwable().getStackTrace()[0].getLineNumber() + "#" + "Ex: " + ex);
        }
    }
}
