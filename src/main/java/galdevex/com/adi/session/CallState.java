/*
 * Static call state shared across screens: the client, the active call, its intent, partner and
 * info, and a status string. startTimer sets the status to "CONNECTED" and starts a thread that
 * rewrites it every 500 ms with the call's formatted duration. stopTimer ends that loop by setting
 * the status to null.
 */
package galdevex.com.adi.session;

import android.content.Intent;

import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.Locale;

public class CallState {
    public static SinchClient sinchClient;
    public static String incomingCallId = "CALL_ID";
    public static Call call;
    public static Intent callIntent;
    public static String sinchUserId = "";
    public static String callPartner = "";
    /**
     * Serves as both the displayed status and the timer's run flag: null ends the update loop.
     */
    public static String callStatus;
    public static ListItem callInfo;
    // The listener of the newest call screen; a screen that reopens the call takes its place.
    public static CallListener callListener;

    public static void startTimer() {
        callStatus = "CONNECTED";
        System.out.println("Timer clicked");
        new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("Updating..");

                // The loop runs until it sees callStatus as null. Each pass needs call to be set,
                // since updateDuration reads its details.
                while (callStatus != null) {
                    try {
                        updateDuration();
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callStatus = null;
            }
        }).start();
    }

    public static void stopTimer() {
        callStatus = null;
    }

    private static void updateDuration() {
        callStatus = formatDuration(call.getDetails().getDuration());
    }

    /**
     * Minutes are not wrapped into hours: 125 s gives "02:05" and 3725 s gives "62:05".
     */
    private static String formatDuration(int durationSeconds) {
        long minutes = durationSeconds / 60L;
        long seconds = durationSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
