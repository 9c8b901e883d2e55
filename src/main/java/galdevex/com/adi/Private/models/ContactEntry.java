/*
 * Holds what a contact or chat row shows: JID, nickname, avatar URL and icon, selection state,
 * unread count, last message, group name and mute flag. Setters store values as given without
 * checks, so nulls pass through; string fields start as null and the count at zero. loadImage
 * downloads a picture synchronously on the calling thread and keeps it as a rounded drawable.
 */
package galdevex.com.adi.Private.models;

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

public class ContactEntry {

    private String jid = null;
    private String nickname = null;
    private String avatarUrl = null;
    private Drawable icon = null;
    /**
     * Public, and also read and written through isSelected and setSelected.
     */
    public boolean selected;
    private int unreadCount = 0;
    private String lastMessage = null;
    private String groupName = null;
    private String imageUrl = null;
    private boolean muted = false;
    /**
     * Rounded picture built by loadImage; null until a download succeeds.
     */
    private RoundedBitmapDrawable image = null;

    public void setTyping(boolean typing){

    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    public void setMuted(boolean muted){
        this.muted = muted;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getJid() {
        return jid;
    }

    public void setAvatarUrl(String url) {
        this.avatarUrl = url;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setSubtitle(String subtitle){

    }

    public void setStatus(String status){

    }

    public Drawable getIcon() {
        return icon;
    }

    public void setLastMessage(String message) {
        this.lastMessage = message;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getGroupName(){
        return groupName;
    }

    public void loadImage(String url){
        Bitmap bitmap;
        // The URL is stored before the download, so getImageUrl returns it even when fetching
        // fails.
        this.imageUrl = url;
        try {
            // Replaces the thread policy with one that permits everything, so StrictMode does not
            // stop the network read below on whichever thread calls this; the relaxed policy stays
            // on that thread after the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The caller blocks until the whole image has been read and decoded.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            // Resources.getSystem() supplies the display density used to size the drawable.
            image = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
            image.setDither(true);
            image.setAntiAlias(true);
            image.setFilterBitmap(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
