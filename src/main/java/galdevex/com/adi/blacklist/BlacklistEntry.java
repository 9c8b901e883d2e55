/*
 * Holds one blocked user id, without the domain suffix, for a blacklist row.
 */
package galdevex.com.adi.blacklist;

class BlacklistEntry {

    private String userId = null;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
