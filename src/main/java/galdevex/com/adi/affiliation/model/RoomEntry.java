/*
 * Holds a room's JID, access string and count; count starts at 0 and the strings at null. jid is
 * public, so it can be assigned directly as well as through setJid.
 */
package galdevex.com.adi.affiliation.model;

public class RoomEntry
{
    private String access    = null;
    private int count        = 0;
    public String jid        = null;

    public void setAccess ( String n )
    {
        access = n ;
    }

    public void setCount ( int c )
    {
        count = c;
    }

    public int getCount ()
    {
        return count;
    }

    public String getJid () { return jid; }
    public String getAccess () { return access ;}
    public void setJid ( String s ) { jid = s;}
}
