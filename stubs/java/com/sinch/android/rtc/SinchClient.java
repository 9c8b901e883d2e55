// Stand-in for the Sinch SDK (com.sinch.android.rtc.SinchClient), a calling service that cannot be had
// here. Clients started in the same process find each other by user id through a static registry, so
// a call placed by one client reaches the CallClientListener of the client started under the callee's id.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;

import java.util.HashMap;
import java.util.Map;

public class SinchClient {
    private static final Map<String, SinchClient> STARTED = new HashMap<>();

    private final String userId;
    private final CallClient callClient;

    private boolean supportCalling;

    SinchClient(String userId) {
        this.userId = userId;
        this.callClient = new CallClient(this);
    }

    /** The started client registered under userId, or null. */
    public static SinchClient findStarted(String userId) {
        synchronized (STARTED) {
            return userId == null ? null : STARTED.get(userId);
        }
    }

    /** This stand-in carries calls only. */
    public void setSupportMessaging(boolean enabled) {
    }

    public void setSupportCalling(boolean enabled) {
        supportCalling = enabled;
    }

    public boolean isCallingSupported() {
        return supportCalling;
    }

    /** Clients of one process reach each other while started; there is no connection to keep. */
    public void setSupportActiveConnectionInBackground(boolean enabled) {
    }

    public void startListeningOnActiveConnection() {
    }

    public void start() {
        synchronized (STARTED) {
            STARTED.put(userId, this);
        }
    }

    /** Stops the client: ends its calls and removes it from the registry. */
    public void terminate() {
        synchronized (STARTED) {
            if (STARTED.get(userId) == this) {
                STARTED.remove(userId);
            }
        }
        callClient.hangupAll();
    }

    public CallClient getCallClient() {
        return callClient;
    }

    public String getLocalUserId() {
        return userId;
    }
}
