// Stand-in for the Sinch SDK (com.sinch.android.rtc.calling.CallListener), a calling service that
// cannot be had here. Call progress events, delivered on the main looper.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface CallListener {
    void onCallProgressing(Call call);

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
