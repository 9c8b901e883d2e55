/*
 * Previews an image given by URI in a dialog titled with its recipient, and shows it as a smoothed
 * drawable in the inner AlertDialog that show and dismiss act on. The constructor has no try, so a
 * missing view or layout error reaches the caller. A failure to load the image only leaves the
 * preview empty.
 */
package galdevex.com.adi.Private.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import galdevex.com.chat.R;

public class SendImageDialog extends AlertDialog implements View.OnClickListener {
    private TextView titleText;
    private Uri imageUri;
    private ImageView imageView;
    View content;
    public SendImageDialog(Context context, String to, Uri imageUri) {
        super(context);
        content = LayoutInflater.from(context).inflate(R.layout.custom_image_fragment, null);
        Builder builder = new Builder(context);
        titleText = content.findViewById(R.id.sender_title);
        imageView = content.findViewById(R.id.sender_image);
        Button cancel = content.findViewById(R.id.cancel_btn);
        titleText.setText("Send to: "+to);
        this.imageUri = imageUri;
        showImage();
        builder.setView(content);
        dialog = builder.create();
    }

    private void showImage(){
        try{
            // getBitmap decodes the full image through the content resolver; a missing or
            // unreadable URI throws, which is caught below and leaves the image view unset.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
            RoundedBitmapDrawable roundedBitmap = RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
            // Dithering, anti-aliasing and bitmap filtering smooth the image when it is drawn
            // scaled.
            roundedBitmap.setDither(true);
            roundedBitmap.setAntiAlias(true);
            roundedBitmap.setFilterBitmap(true);
            imageView.setImageDrawable(roundedBitmap);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public View getContentView() {
        return content;
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }
    private AlertDialog dialog;
    @Override
    public void onClick(View v) {
        // Only a click whose view is the cancel button closes the dialog; other views are ignored.
        if(v.getId()==R.id.cancel_btn){
            dismiss();
        }
    }

    @Override
    public void show() {
        dialog.show();
    }
}
