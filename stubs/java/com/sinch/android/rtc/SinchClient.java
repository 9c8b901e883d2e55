// Stand-in for the Sinch SDK (com.sinch.android.rtc.SinchClient), a calling service that cannot be had
// here. Clients started in the same process find each other by user id through a static registry, so
// a call placed by one client reaches the CallClientListener of the client started under the callee's id.
package com.sinch.android.rtc;

import android.content.Context;

import com.sinch.android.rtc.calling.CallClient;

import java.util.HashMap;
import java.util.Map;

public class SinchClient {
    private static final Map<String, SinchClient> STARTED = new HashMap<>();

    private final Context context;
    private final String applicationKey;
    private final String applicationSecret;
    private final String environmentHost;
    private final String userId;
    private final CallClient callClient;

    private boolean supportMessaging;
    private boolean supportCalling;
    private boolean supportActiveConnectionInBackground;
    private boolean listeningOnActiveConnection;
    private boolean started;

    SinchClient(Context context, String applicationKey, String applicationSecret,
                String environmentHost, String userId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.applicationKey = applicationKey;
        this.applicationSecret = applicationSecret;
        this.environmentHost = environmentHost;
        this.userId = userId;
        this.callClient = new CallClient(this);
    }

    /** The started client registered under userId, or null. */
    public static SinchClient findStarted(String userId) {
        synchronized (STARTED) {
            return userId == null ? null : STARTED.get(userId);
        }
    }

    public void setSupportMessaging(boolean enabled) {
        supportMessaging = enabled;
    }

    public void setSupportCalling(boolean enabled) {
        supportCalling = enabled;
    }

    public boolean isCallingSupported() {
        return supportCalling;
    }

    public void setSupportActiveConnectionInBackground(boolean enabled) {
        supportActiveConnectionInBackground = enabled;
    }

    public void startListeningOnActiveConnection() {
        listeningOnActiveConnection = true;
    }

    public void start() {
        synchronized (STARTED) {
            started = true;
            STARTED.put(userId, this);
        }
    }

    /** Stops the client: ends its calls and removes it from the registry. */
    public void terminate() {
        synchronized (STARTED) {
            started = false;
            listeningOnActiveConnection = false;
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
