/*
 * A list row's display name and icon, kept in package-visible fields and read through two getters.
 */
package galdevex.com.adi.session;

import android.graphics.drawable.Drawable;

public class ListItem {
    String name;
    Drawable icon;

    //Constructor Initializing values
    public ListItem(String name, String status, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    //Variables Getter Methods
    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
