/*
 * Loads a Typeface from a font file in the app's assets by asset-relative path, creating a new one
 * on each call.
 */
package galdevex.com.chat;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    public static Typeface load(Context context ,String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }
}
