/*
 * Mutable holder for a name, status text and avatar drawable; each stays null until its setter
 * runs, and getters return the last value set.
 */
package galdevex.com.adi.affiliation.model;

import android.graphics.drawable.Drawable;

public class AffiliateRow
{
    private String name     = null;
    private String status   = null;
    private Drawable avatar = null;

    public void setStatus ( String s ) { status = s ;}
    public String getStatus () { return status ;}

    public void setName ( String s ) { name = s ;}
    public void setAvatar ( Drawable d ) { avatar = d; }

    public String getName () { return name ;}
    public Drawable getAvatar () { return avatar ;}
}
