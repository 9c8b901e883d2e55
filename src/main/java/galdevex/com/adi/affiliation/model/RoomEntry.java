package galdevex.com.adi.affiliation.model;

public class RoomEntry
{
    private String nickname  = null;
    private int count        = 0;
    /**
     * Public as well as settable through setJid; both write the same field.
     */
    public String jid        = null;

    public void setNickname ( String n )
    {
        nickname = n ;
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
    public String getNickname () { return nickname ;}
    public void setJid ( String s ) { jid = s;}
}
