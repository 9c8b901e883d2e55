/*
 * Mutable holder for a status text, avatar drawable and name; each stays null until its setter
 * runs, and getters return the last value set.
 */
package galdevex.com.adi.affiliation.model;

import android.graphics.drawable.Drawable;

public class AffiliateSlot
{
    private String status = null;
    private Drawable avatar = null;
    private String name  = null;

    public void setName ( String n ) { name = n ;}
    public void setStatus ( String n ) { status = n ;}
    public void setAvatar ( Drawable d ) { avatar = d; }

    public String getName () { return name ;}
    public String getStatus () { return status ;}
    public Drawable getAvatar () { return avatar; }
}
