// Stand-in for the Sinch SDK (com.sinch.android.rtc.PushPair), a calling service that cannot be had
// here. Only named as a type (CallListener.onShouldSendPushNotification); this stand-in sends no pushes.
package com.sinch.android.rtc;

public interface PushPair {
}
