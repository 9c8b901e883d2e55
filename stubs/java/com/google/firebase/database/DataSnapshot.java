// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not
// obtainable here): an immutable copy of the data at one location of the tree.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The snapshot at a relative path ("a" or "a/b"); a location without data gives a snapshot
     * whose value is null, as in Firebase.
     */
    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            node = (node instanceof Map) ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(node);
    }

    /**
     * The data as Firebase hands it out: String, Long, Double, Boolean, Map&lt;String, Object&gt;,
     * List&lt;Object&gt;, or null when there is no data here.
     */
    public Object getValue() {
        return value;
    }
}
