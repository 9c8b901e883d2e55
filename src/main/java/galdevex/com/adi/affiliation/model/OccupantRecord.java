/*
 * Holds one room occupant's JID, affiliation, role and avatar, and derives a numeric privilege
 * level from the affiliation and role strings.
 */
package galdevex.com.adi.affiliation.model;

import android.graphics.drawable.Drawable;

public class OccupantRecord
{
    private String jid = null;
    private String affiliation = null;
    private Drawable avatar = null;
    private String role;
    private int level = 0;

    public void setAffiliation ( String s ) { affiliation = s; }
    public void setJid ( String s ) { jid = s;}
    public void setRole ( String s ) { role = s; }

    public String getRole () { return role; }

    // Ranks the occupant by privilege: 0 is the highest; unmatched cases keep the previous value
    public int getLevel()
    {
        // Checks run in this order, so role "moderator" is tested before affiliation "member":
        // member plus moderator gives 2. Affiliation must be non-null or toLowerCase throws, and
        // role is read only when affiliation is neither owner nor admin. A call that matches
        // nothing returns the field's previous value, 0 on a fresh record.
        if(affiliation.toLowerCase().equals("owner")) level = 0;
        else if(affiliation.toLowerCase().equals("admin")) level = 1;
        else if(role.toLowerCase().equals("moderator")) level = 2;
        else if (affiliation.toLowerCase().equals("member")) level = 3;
        else if (affiliation.toLowerCase().equals("none") &&
                      role.toLowerCase().equals("participant")) level = 4;
        else if (role.toLowerCase().equals("visitor")) level = 5;

        return level;
    }
    public void setAvatar ( Drawable d ) { avatar = d; }

    public Drawable getAvatar () { return avatar; }
    public String getJid () { return jid;}
    public String getAffiliation () { return affiliation; }
}
