// Stand-in for the Sinch SDK (com.sinch.android.rtc.SinchClientBuilder), a calling service that cannot
// be had here. Collects the client settings and builds a SinchClient.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {
    private Context context;
    private String applicationKey;
    private String applicationSecret;
    private String environmentHost;
    private String userId;

    public SinchClientBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        this.applicationSecret = applicationSecret;
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        this.environmentHost = environmentHost;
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
        return new SinchClient(context, applicationKey, applicationSecret, environmentHost, userId);
    }
}
