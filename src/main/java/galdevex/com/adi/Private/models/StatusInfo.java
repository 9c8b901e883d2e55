/*
 * Holds a roster entry's name, status message, icon, presence status string and group, and maps
 * the status string to a numeric code. setStatus must be called with a non-null value before
 * getStatusCode, which lower-cases the string and would otherwise throw.
 */
package galdevex.com.adi.Private.models;

import android.graphics.drawable.Drawable;

public class StatusInfo {

	private String name = null;
	private String message = null;
	private Drawable icon = null;
	private String status = null;
	private String group = null;
    private int statusCode = 0;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
	public String getGroup(){
		return group;
	}
	
	public int getStatusCode(){

        // Matching ignores case, so "Away" gives 1; a string outside the seven names leaves
        // statusCode at its last value, which is 0 on a new object, the same code as online.
        switch (status.toLowerCase()) {
            case "online":
                statusCode = 0;
                break;
            case "away":
                statusCode = 1;
                break;
            case "chat":
                statusCode = 2;
                break;
            case "dnd":
                statusCode = 3;
                break;
            case "xa":
                statusCode = 4;
                break;
            case "pending":
                statusCode = 5;
                break;
            case "offline":
                statusCode = 6;
                break;
        }

		return statusCode;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setStatus(String status){
		this.status = status;
	}

	public String getStatus(){
		return status;
	}
	
	public void setGroup(String group){
		this.group = group;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

}
