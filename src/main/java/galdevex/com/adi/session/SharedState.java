/*
 * App-wide static slots for a user's name, status and rounded icon.
 */
package galdevex.com.adi.session;

public class SharedState {
    public static String userName;
    public static String userStatus;
    public static androidx.core.graphics.drawable.RoundedBitmapDrawable icon;
}
