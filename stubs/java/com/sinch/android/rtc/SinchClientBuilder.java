// Stand-in for the Sinch SDK (com.sinch.android.rtc.SinchClientBuilder), a calling service that cannot
// be had here. Builds a SinchClient for a user id; the service's key, secret and host are not used.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    private Context context;
    private String userId;

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClient build() {
        if (context == null || userId == null) {
            throw new IllegalStateException("context and userId must be set");
        }
        return new SinchClient(userId);
    }
}
