/*
 * Writes a Bitmap as a PNG into a folder under the external storage root and reports the outcome
 * through Toast messages. Callers set the target with setFileName and setFolderName before saving.
 * Both save methods read those fields, so the same name is reused until setFileName is called
 * again. saveBitmapForShare returns a Uri built from the written file's path, or null on failure,
 * while saveImage only shows the saved path. Both methods create the folder on first use and close
 * the stream in a finally block.
 */
package galdevex.com.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaver {
    private Context context;
    /**
     * Path relative to the external storage root; setFolderName replaces the whole value rather
     * than appending to it.
     */
    private String folderName = "Galdevex/files";
    /**
     * Used as it stands until setFileName runs, so without that call every save writes to the same
     * name, which has no extension.
     */
    private String fileName = "FILE";

    public ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * Puts the current time in milliseconds between prefix and suffix: "img_" and ".png" at 12345
     * ms give "img_12345.png". Two calls within the same millisecond yield the same name.
     */
    public void setFileName(String prefix, String suffix) {
        this.fileName = prefix + System.currentTimeMillis() + suffix;

    }

    public void setVerbose(boolean verbose) {

    }

    /**
     * Always nests under "Galdevex/": "Images" becomes "Galdevex/Galdevex Images".
     */
    public void setFolderName(String folderName) {
        this.folderName = "Galdevex/Galdevex " + folderName;
    }

    public Uri saveBitmapForShare(Bitmap bitmap) {

        FileOutputStream fos = null;
        Uri uri = null;
        try {
            // The folder is resolved on every call, so a setFolderName change takes effect on the
            // next save.
            File rootFile = new File(Environment.getExternalStorageDirectory(), folderName);
            if (!rootFile.exists()) {
                System.out.println("Not exists");
                // mkdirs also creates missing parent folders. A false result ends the share with a
                // toast and a null return.
                if ((rootFile.mkdirs())) {
                    System.out.println("Created");
                    File f = new File(rootFile, fileName);
                    // FileOutputStream truncates an existing file, so a repeated name overwrites
                    // the previous image.
                    fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
                    // Uri.parse on a bare absolute path yields a Uri that has a path but no
                    // scheme.
                    uri = Uri.parse(f.getAbsolutePath());
                    return uri;

                } else {
                    System.out.println("Not Created");
                    Toast.makeText(context, "Can't share image", Toast.LENGTH_SHORT).show();
                    return null;
                }
            } else {
                File f = new File(rootFile, fileName);
                fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
                uri = Uri.parse(f.getAbsolutePath());
                return uri;

            }
        } catch (Exception ex) {
            // The exception's message text picks the toast: any message containing "denied" is
            // reported as a permission problem, and everything else as a save failure with a
            // printed stack trace.
            if (ex.getMessage().contains("denied")) {
                Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Can't save image", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } finally {
            // Also runs after the returns inside the try block, so the stream is closed on success
            // as well as on failure.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // Reached only after an exception thrown before uri was assigned, so a failed save returns
        // null.
        return uri;
    }

    /**
     * Same steps as saveBitmapForShare, but the outcome is only shown in a toast and nothing is
     * returned.
     */
    public void saveImage(Bitmap bitmap) {
        FileOutputStream fos = null;
        Uri uri = null;
        try {
            // Resolved fresh each time, like the share path, so folder and file name changes apply
            // to the next call.
            File rootFile = new File(Environment.getExternalStorageDirectory(), folderName);
            if (!rootFile.exists()) {
                System.out.println("Not exists");
                if ((rootFile.mkdirs())) {
                    System.out.println("Created");
                    File f = new File(rootFile, fileName);
                    fos = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
                    uri = Uri.parse(f.getAbsolutePath());

                    Toast.makeText(context, "Image saved: " + uri, Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("Not Created");
                    Toast.makeText(context, "Can't save image", Toast.LENGTH_SHORT).show();
                }
            } else {
                File f = new File(rootFile, fileName);
                fos = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 320, 320);
                uri = Uri.parse(f.getAbsolutePath());
                Toast.makeText(context, "Image saved: " + uri, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            if (ex.getMessage().contains("denied")) {
                Toast.makeText(context, "Permission denied", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Can't save image", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
