package galdevex.com.adi.utils;

import androidx.appcompat.widget.Toolbar;

/**
 * Toolbar set-up shared by the screens. The main screen's toolbar carries its own title views
 * (nickname, status, avatar, notification badge), so the default title is cleared.
 */
public class ToolbarHelper {

    public static void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle("");
    }
}
