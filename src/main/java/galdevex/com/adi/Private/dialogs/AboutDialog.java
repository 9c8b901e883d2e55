/*
 * Builds an about box from the about layout, fills in the app's version read from the package
 * manager, and shows it through an inner AlertDialog made by a Builder; show and dismiss on this
 * object act only on that inner dialog.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import galdevex.com.chat.R;
import galdevex.com.chat.XmppLoginTask;

public class AboutDialog extends AlertDialog {
    @SuppressLint("InflateParams")
    public AboutDialog(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_about_dialog,null);
        // Failures while setting the version text are only logged, and the builder steps below sit
        // outside this try, so the dialog is still created, just without the version.
        try{
            ((TextView)view.findViewById(R.id.about_version)).setText(readVersionName());
        }catch (Exception e){
            System.err.println(AboutDialog.class.getName()+"@"+new Throwable()
                .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }

        Builder builder = new Builder(context);
        builder.setView(view);
        dialog = builder.create();
    }

    /**
     * Looks up this app's own package; if that lookup throws NameNotFoundException, the hardcoded
     * default string is returned instead.
     */
    private String readVersionName(){
        String versionName = "1.2.8";
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            versionName = info.versionName;
        }catch (PackageManager.NameNotFoundException e){
            System.err.println(XmppLoginTask.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
        return versionName;
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    private AlertDialog dialog;

    @Override
    public void show() {
        dialog.show();
    }
}
