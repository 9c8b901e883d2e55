// Stand-in for the Sinch SDK (com.sinch.android.rtc.Sinch), a calling service that cannot be had here.
// Entry point that hands out client builders.
package com.sinch.android.rtc;

public class Sinch {
    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder();
    }
}
