/*
 * Holds one mutable string, null until setValue first runs.
 */
package galdevex.com.adi.affiliation.model;

public class TextHolder
{
    private String value = null;

    public void setValue ( String s )
    {
        value = s;
    }
    public String getValue()
    {
        return value;
    }
}
