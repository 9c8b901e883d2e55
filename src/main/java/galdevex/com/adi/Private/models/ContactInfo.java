/*
 * Holds a contact's details for display: name, title, subtitle, phone, email, visibility and
 * unread flags, and a rounded picture. Setters store values as given without checks. loadImage
 * fills the picture by downloading it on the calling thread, and getImage returns it, or null
 * until a download succeeds.
 */
package galdevex.com.adi.Private.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ContactInfo {

	private String name = null;
	private String title = null;
	private String subtitle = null;
	private String phone = null;
	private String email = null;
	/**
	 * Public, so it can be set directly as well as through setVisible.
	 */
	public boolean visible = false;
	private String imageUrl = null;
	private boolean unread = false;
	private RoundedBitmapDrawable image = null;


	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public RoundedBitmapDrawable getImage() {
		return image;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void loadImage(String url){
		Bitmap bitmap;
		// Stored before the download, so getImageUrl reports the last requested URL even when
		// fetching fails.
		this.imageUrl = url;
		try {
			// Lets network access run on the calling thread under StrictMode; the relaxed policy
			// stays on that thread afterwards.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			// Rounds the decoded bitmap using system resources; dithering, anti-aliasing and
			// bitmap filtering smooth it when it is scaled.
			image = RoundedBitmapDrawableFactory.create(Resources.getSystem(), bitmap);
			image.setDither(true);
			image.setAntiAlias(true);
			image.setFilterBitmap(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title){
		this.title = title;
	}

	public void setAvatarName(String avatarName){

	}

	public String getName() {
		return name;
	}

	public String getTitle(){
		return title;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setSubtitle(String subtitle){
		this.subtitle = subtitle;
	}

	public void setEmail(String email){this.email = email;}

	public String getPhone() {
		return phone;
	}

	public String getSubtitle(){
		return subtitle;
	}

	public String getEmail(){return email;}

}
