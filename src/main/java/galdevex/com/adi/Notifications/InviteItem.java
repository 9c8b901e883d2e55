/*
 * Holds one room invitation: room name, sender and optional password. Each field is null until its
 * setter is called, and with no equals override, list removal matches items by identity.
 */
package galdevex.com.adi.Notifications;

public class InviteItem {

    private String roomName = null;
    private String from = null;
    private String password = null;

    public void setRoomName(String name) {
        roomName = name;
    }

    public void setPassword(String pass) {
        password = pass;
    }

    public void setFrom(String who) {
        from = who;
    }

    public String getRoomName() {
        return roomName;
    }

    String getPassword() {
        return password;
    }

    public String getFrom() {
        return from;
    }
}
