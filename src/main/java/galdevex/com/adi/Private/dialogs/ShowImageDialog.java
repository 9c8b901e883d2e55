/*
 * Shows the image held in shared static state, scaled to fit, with the user's status text, and
 * offers close and save actions. SharedState.icon and SharedState.userStatus are read when the
 * views are wired in the constructor, so they must be set before the dialog is created. A later
 * save uses whichever icon is current when the button is clicked. show and dismiss act on the
 * inner AlertDialog.
 */
package galdevex.com.adi.Private.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galdevex.com.chat.ImageSaver;
import galdevex.com.chat.R;
import galdevex.com.adi.session.SharedState;

public class ShowImageDialog extends AlertDialog implements View.OnClickListener {
    private View content;

    @SuppressLint("InflateParams")
    public ShowImageDialog(Context context) {
        super(context);
        try{
            content = LayoutInflater.from(context).inflate(R.layout.show_image_dialog_fragment,null);
            Builder builder = new Builder(context);
            initViews();
            builder.setView(content);
            dialog = builder.create();
        }catch (Exception e){
            System.err.println(ShowImageDialog.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }

    /**
     * Writes the current shared icon's bitmap through ImageSaver into the "Images" folder with the
     * file name "IMG", with verbose output turned off.
     */
    private void saveImage() {
        // ImageSaver writes the bitmap as PNG, so the file takes the ".png" extension.
        String ext = ".png";
        ImageSaver imageSaver = new ImageSaver(getContext());
        imageSaver.setFolderName("Images");
        imageSaver.setVerbose(false);
        imageSaver.setFileName("IMG", ext);
        imageSaver.saveImage(SharedState.icon.getBitmap());
    }

    private void initViews(){
        try{
            ImageView avatarView = content.findViewById(R.id.avatar_user);
            // FIT_CENTER scales the whole image to fit inside the view without cropping it.
            avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageView save = content.findViewById(R.id.iv_save);
            TextView statusText = content.findViewById(R.id.tv_user_id);
            Button close = content.findViewById(R.id.avatar_close);
            close.setOnClickListener(this);
            save.setOnClickListener(this);
            statusText.setText(SharedState.userStatus);
            avatarView.setImageDrawable(SharedState.icon);
        }catch (Exception e){
            System.err.println(ShowImageDialog.class.getName()+"@"+new Throwable()
                    .getStackTrace()[0].getLineNumber()+"#Ex: " +e);
        }
    }
    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    private AlertDialog dialog;

    @Override
    public void onClick(View v) {
        // Any click other than the close button is treated as a save, because only the save icon
        // and the close button have this listener.
        if(v.getId()==R.id.avatar_close){
            dismiss();
        }else {
            saveImage();
        }
    }

    @Override
    public void show() {
        dialog.show();
    }
}
