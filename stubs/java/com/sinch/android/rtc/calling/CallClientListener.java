// Stand-in for the Sinch SDK (com.sinch.android.rtc.calling.CallClientListener), a calling service that
// cannot be had here. Told of calls placed to this client's user id (on the main looper).
package com.sinch.android.rtc.calling;

public interface CallClientListener {
    void onIncomingCall(CallClient callClient, Call call);
}
