/*
 * Immutable pair of a string key and a boxed Integer value, both fixed at construction; the value
 * may be null.
 */
package galdevex.com.adi.Private.models;

public class KeyValuePair {

    private String key;
    private Integer value;

    public KeyValuePair(String key, Integer value) {
        this.key = key;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
