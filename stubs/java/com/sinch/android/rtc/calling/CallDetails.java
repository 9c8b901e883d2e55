// Stand-in for the Sinch SDK (com.sinch.android.rtc.calling.CallDetails), a calling service that cannot
// be had here. Timing of one call.
package com.sinch.android.rtc.calling;

public class CallDetails {
    private final Call call;

    CallDetails(Call call) {
        this.call = call;
    }

    /**
     * Seconds from establishment to the end of the call (to now while it is still going on); 0 if the
     * call was never established.
     */
    public int getDuration() {
        return call.durationSeconds();
    }
}
