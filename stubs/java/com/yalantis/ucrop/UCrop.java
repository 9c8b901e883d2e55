// Stand-in for uCrop (com.yalantis.ucrop.UCrop), which no registry here serves.
// It opens no crop screen: start() decodes the source image on a worker thread, center-crops it to
// the aspect ratio if one was set, scales it down to the maximum size if one was set, writes it to
// the destination Uri as PNG (JPEG for a .jpg/.jpeg destination), then delivers the result to the
// activity's onActivityResult on the UI thread, as uCrop's own screen would: request code
// REQUEST_CROP, RESULT_OK with the output Uri (read it with getOutput), or RESULT_ERROR.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class UCrop {

    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    private final Uri source;
    private final Uri destination;
    private float aspectX;
    private float aspectY;
    private int maxWidth;
    private int maxHeight;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        this.aspectX = x;
        this.aspectY = y;
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
        return this;
    }

    public void start(final Activity activity) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent();
                int code;
                try {
                    crop(activity);
                    // Only the output Uri is returned; uCrop's own result also carries the crop's
                    // aspect ratio, size and offsets.
                    result.putExtra(EXTRA_OUTPUT_URI, destination);
                    code = Activity.RESULT_OK;
                } catch (Throwable error) {
                    System.err.println(UCrop.class.getName() + "#Ex: " + error);
                    // On failure the result carries no error extra and this stub has no getError,
                    // whereas uCrop puts the Throwable in its result intent for UCrop.getError to
                    // read.
                    code = RESULT_ERROR;
                }
                final int resultCode = code;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(activity, REQUEST_CROP, resultCode, result);
                    }
                });
            }
        }).start();
    }

    public static Uri getOutput(Intent intent) {
        return intent == null ? null : (Uri) intent.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    private void crop(Activity activity) throws IOException {
        if (source == null || destination == null) {
            throw new IOException("Source or destination Uri is missing");
        }
        Bitmap bitmap;
        InputStream in = open(activity, source);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Source is not an image: " + source);
        }

        if (aspectX > 0 && aspectY > 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cropW = w;
            int cropH = Math.round(w * aspectY / aspectX);
            if (cropH > h) {
                cropH = h;
                cropW = Math.round(h * aspectX / aspectY);
            }
            if (cropW > 0 && cropH > 0 && (cropW != w || cropH != h)) {
                bitmap = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
            }
        }

        if (maxWidth > 0 && maxHeight > 0
                && (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight)) {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }

        String path = String.valueOf(destination.getPath()).toLowerCase();
        // Any destination not ending in .jpg or .jpeg is written as PNG, whereas uCrop writes JPEG
        // unless other options are set.
        Bitmap.CompressFormat format = path.endsWith(".jpg") || path.endsWith(".jpeg")
                ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        OutputStream out = "file".equals(destination.getScheme())
                ? new FileOutputStream(new File(destination.getPath()))
                : activity.getContentResolver().openOutputStream(destination);
        if (out == null) {
            throw new IOException("Cannot write " + destination);
        }
        try {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Cannot encode the image");
            }
        } finally {
            out.close();
        }
    }

    private static InputStream open(Activity activity, Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme())
                ? new FileInputStream(new File(uri.getPath()))
                : activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        return in;
    }

    /** Calls the activity's (protected) onActivityResult, as the framework does for a started screen. */
    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing()) {
            return;
        }
        try {
            Method method = null;
            for (Class<?> c = activity.getClass(); c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            if (method != null) {
                method.setAccessible(true);
                method.invoke(activity, requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            System.err.println(UCrop.class.getName() + "#Ex: " + ex);
        }
    }
}
