package galdevex.com.adi.affiliation.model;

/**
 * Holds one string fixed at construction; it may be null.
 */
public class AffiliateText
{
    private String text;

    public AffiliateText ( String t )
    {
        text = t;
    }

    public String getText() { return text; }
}
