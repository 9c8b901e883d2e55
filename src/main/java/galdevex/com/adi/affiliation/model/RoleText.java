/*
 * Wraps one string fixed at construction; there is no setter.
 */
package galdevex.com.adi.affiliation.model;

public class RoleText
{
    private String text;

    public RoleText ( String t )
    {
        text = t;
    }

    public String getText() { return text; }
}
