/*
 * Fetches a user's vCard avatar over the XMPP connection and shows it in a dialog, with a progress
 * bar and status text visible while loading. The constructor takes the connection from the
 * application object, wires the views, starts the load, then builds the inner AlertDialog. The
 * load runs on a background thread and hands every view change back to the activity's UI thread.
 * The decoded drawable is kept in a field that both the worker and the UI callback use. show,
 * dismiss and the close button all act on the inner dialog.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import galdevex.com.chat.ObjData;
import galdevex.com.chat.R;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;

public class AvatarDialog extends AlertDialog implements View.OnClickListener {
    /**
     * Bare user id without a domain; the loader appends the server domain.
     */
    private String userId;
    /**
     * Written by the worker thread and read by the UI-thread callback that installs it in the
     * image view.
     */
    private Drawable avatarDrawable;
    /**
     * Supplies resources and runOnUiThread, because results arrive on a worker thread.
     */
    private Activity activity;
    private ImageView avatarView;
    private View content;
    private ObjData app;
    private ProgressBar progressBar;
    private TextView statusText;
    private AbstractXMPPConnection connection;

    @SuppressLint("InflateParams")
    public AvatarDialog(Context context, final Activity activity, String userId) {
        super(context);
        try{
            content = LayoutInflater.from(context).inflate(R.layout.avatar_dialog_fragment,null);
            Builder builder = new Builder(context);
            this.activity = activity;
            app = (ObjData) context.getApplicationContext();
            connection = app.getXmppConnection();
            this.userId=userId;
            // initViews must run before loadAvatar, because the loader's callbacks write to
            // avatarView, progressBar and statusText.
            initViews();
            loadAvatar();
            builder.setView(content);
            // dialog is assigned only when every earlier step succeeds; show and dismiss depend on
            // it.
            dialog = builder.create();
        }catch (Exception e){
            System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    private AlertDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    @Override
    public void show() {
        dialog.show();
    }

    private void initViews(){
        try{
            avatarView = content.findViewById(R.id.avatar_user);
            // CENTER_CROP scales the avatar to fill the view and crops whatever overflows.
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Button close = content.findViewById(R.id.avatar_close);
            progressBar = content.findViewById(R.id.avatar_pb);
            statusText = content.findViewById(R.id.avatar_loading);
            close.setOnClickListener(this);
        }catch (Exception e){
            System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }


    @SuppressLint("SetTextI18n")
    private void loadAvatar(){
        try{
            // loadVCard blocks on a network round trip, so the lookup runs off the UI thread; each
            // call to loadAvatar starts a new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        System.out.println("Avatar ID: "+AvatarDialog.this.userId);
                        // Gives this new thread its own Looper; prepare throws only if the thread
                        // already has one, and a freshly started thread does not.
                        Looper.prepare();
                        VCardManager manager = VCardManager.getInstanceFor(connection);
                        // A malformed id makes JidCreate throw, and a failed or timed-out request
                        // throws from loadVCard; both reach the catch below, which reports "Can't
                        // load avatar".
                        VCard vCard = manager.loadVCard(JidCreate.entityBareFrom(AvatarDialog.this.userId+"@messenger.example"));

                        // A vCard with no avatar data takes the else branch, which shows "Avatar
                        // not available" instead of an error.
                        if(vCard.getAvatar()!=null) {
                            byte[] avatarB = vCard.getAvatar();
                            // decodeByteArray returns null when the bytes are not a decodable
                            // image; that is reported as a failed load below.
                            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarB, 0, avatarB.length);
                            if (bitmap == null) throw new IllegalArgumentException("Avatar is not an image");
                            // Wraps the decoded bitmap in a RoundedBitmapDrawable, using the
                            // activity's resources for display density.
                            RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(AvatarDialog.this.activity.getResources(), bitmap);
                            avatarDrawable = roundedBitmap;
                            // Views may only be touched on the UI thread, so the drawable is
                            // posted there; the loading indicators are hidden only after it is
                            // set.
                            AvatarDialog.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        if(avatarDrawable!=null) {
                                            avatarView.setImageDrawable(avatarDrawable);
                                            progressBar.setVisibility(View.INVISIBLE);
                                            statusText.setVisibility(View.INVISIBLE);
                                        }
                                    }catch (Exception e){
                                        System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
                                    }
                                }
                            });
                        }else {
                            AvatarDialog.this.activity.runOnUiThread(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    try{
                                        progressBar.setVisibility(View.INVISIBLE);
                                        // Centers the status text in its parent before replacing
                                        // the loading message; the cast requires that parent to be
                                        // a RelativeLayout.
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
                                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        statusText.setLayoutParams(params);
                                        statusText.setText("Avatar not available");
                                    }catch (Exception e){
                                        System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
                                    }
                                }
                            });
                        }
                    }catch (Exception e){
                        // Any failure in the worker is logged and then reported on the UI thread
                        // with a toast and the centered "Can't load avatar" text. This includes a
                        // null vCard and avatar bytes that do not decode.
                        System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
                        try{
                            AvatarDialog.this.activity.runOnUiThread(new Runnable() {
                                @SuppressLint("SetTextI18n")
                                @Override
                                public void run() {
                                    try{
                                        Toast.makeText(AvatarDialog.this.activity, "Can't load avatar, Something is not right", Toast.LENGTH_SHORT).show();
                                        progressBar.setVisibility(View.INVISIBLE);
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
                                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        statusText.setLayoutParams(params);
                                        statusText.setText("Can't load avatar");
                                    }catch (Exception e){
                                        System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e);
                                    }
                                }
                            });
                        }catch (Exception e1){
                            System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e1);
                        }
                    }
                }
            }).start();
        }catch (Exception e){
            // Reached only if creating or starting the thread throws; this runs on the caller's
            // thread, so the views are updated directly.
            try{
                Toast.makeText(activity, "Can't load avatar, Something is not right", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) statusText.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                statusText.setLayoutParams(params);
                statusText.setText("Can't load avatar");
            }catch (Exception e1){
                System.err.println(AvatarDialog.class.getName()+"@"+new Throwable().getStackTrace()[0].getLineNumber()+"#Ex: " +e1);
            }
        }
    }
}
