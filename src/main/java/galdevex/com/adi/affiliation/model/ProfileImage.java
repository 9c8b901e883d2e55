/*
 * Holds a person's profile text fields and, when given a picture URL, downloads and decodes that
 * image into a rounded drawable. setUrl stores the URL, relaxes the thread policy, fetches the
 * image over HTTP and keeps the result in roundedImage. The avatar and loaded fields are set only
 * by callers, and the download leaves both unchanged.
 */
package galdevex.com.adi.affiliation.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.StrictMode;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProfileImage
{
    private String nickname   = null;
    private String phone      = null;
    private String email      = null;
    private String location   = null;
    private String department = null;
    private String role       = null;
    private String status     = null;
    private String title      = null;
    private boolean loaded    = false;

    private Drawable avatar   = null;
    private RoundedBitmapDrawable roundedImage = null;
    private String url = null;

    public void setFallback ( String url ) {}
    public void setPlaceholder ( String url ) {}

    /**
     * Only a flag set by callers; setUrl neither reads nor changes it.
     */
    public void setLoaded ( boolean l ) { loaded = l;}
    public void setStatus ( String s ) { status = s; }
    public void setLocation ( String l ) { location = l; }
    public void setPhone ( String l ) { phone = l; }
    public void setEmail ( String e ) { email = e; }
    public void setTitle ( String t ) { title = t; }
    public void setDepartment ( String d ) { department = d; }
    public void setNickname ( String n ) { nickname = n; }
    public void setRole ( String r ) { role = r; }

    public String getRole () { return role ;}
    public String getDepartment () { return department; }
    public String getNickname () { return nickname; }
    public String getEmail () { return email; }
    public String getPhone () { return phone; }
    public String getLocation () { return location; }
    public String getTitle () { return title; }
    public String getStatus () { return status; }
    public Drawable getAvatar () { return avatar; }
    public String getUrl () { return url; }
    public boolean isLoaded () { return loaded; }
    public RoundedBitmapDrawable getRoundedImage () { return roundedImage; }

    public void setAvatar ( Drawable d ) { avatar = d; }
    public void setUrl ( String url )
    {
        this.url = url;
        System.out.println ( "URL: " + url);

        try
        {
            // The picture is downloaded on the calling thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            // The permit-all policy is set on the current thread and stays in effect there after
            // setUrl returns, not just for this download.
            StrictMode.setThreadPolicy(policy);

            URL profilePic =  new URL(url);
            HttpURLConnection connection = (HttpURLConnection) profilePic.openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();
            // The whole response body is read here; decodeStream returns null when the bytes are
            // empty or not a decodable image.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // Resources.getSystem() supplies the display metrics, so the drawable is built without
            // any app context.
            roundedImage = RoundedBitmapDrawableFactory.create
                    ( Resources.getSystem(),
                            bmp );
            roundedImage.setDither ( true );
            roundedImage.setAntiAlias ( true );
            roundedImage.setFilterBitmap ( true );
        }
        catch ( Exception e )
        {
            // Any failure, such as a malformed URL or a network or HTTP error, is only printed;
            // url already holds the new value, while roundedImage changes only if the factory call
            // was reached.
            e.printStackTrace();
        }
    }
}
