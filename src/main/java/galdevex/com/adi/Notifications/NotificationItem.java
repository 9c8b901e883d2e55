/*
 * Holds one notification row's icon, title and subtitle in mutable fields that start as null and
 * are set and read through plain accessors; getTitle is visible only inside this package.
 */
package galdevex.com.adi.Notifications;

import android.graphics.drawable.Drawable;

public class NotificationItem
{  
    private Drawable icon=null;
	private String title=null;
	private String subtitle=null;
	   
    public void setIcon(Drawable icon)
    {  
        this.icon=icon;  
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle=subtitle;
    }

    public String getSubtitle()
    {
        return this.subtitle;
    }

    public void setTitle(String title)
    {
        this.title=title;
    }
    
    String getTitle()  
    {  
        return this.title;  
    }   
  
    public Drawable getIcon()  
    {  
        return this.icon;  
    }
}
