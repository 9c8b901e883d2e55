/*
 * Shows the receiving side of a voice call whose state lives in the shared CallState fields. With
 * no saved callInfo it rings, binds CallState.call to the call named by CallState.incomingCallId
 * and offers accept and reject; with callInfo set it reopens a call that is already connected and
 * shows only the end button. One CallListener, stored in CallState, drives the screen: once the
 * call is established it saves name, status and image into callInfo and starts the timer, and when
 * the call ends it clears callInfo and callIntent and closes the activity. Answering needs
 * RECORD_AUDIO, which is requested with code 1 and retried from the result callback, while a
 * background thread copies CallState.callStatus into the status text.
 */
package galdevex.com.adi.Private;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;

import galdevex.com.chat.ObjData;
import galdevex.com.adi.Private.models.StatusInfo;
import galdevex.com.chat.R;
import galdevex.com.adi.session.AudioHelper;
import galdevex.com.adi.session.CallState;
import galdevex.com.adi.session.ListItem;

public class CallReceiveActivity extends AppCompatActivity implements View.OnClickListener {
    String remoteUser;
    TextView callerNameView;
    ObjData app;
    TextView statusView;
    ImageView micButton;
    ImageView speakerButton;
    ImageView rejectButton;
    ImageView acceptButton;
    ImageView endButton;
    ImageView callerImage;
    ImageView backButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * status thread update views there.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_receive);
        // AudioHelper is used through static calls, so it is pointed at this activity before any
        // toggle, ringtone or state query below.
        AudioHelper.setContext(this);
        backButton = findViewById(R.id.back_btn);
        callerNameView = findViewById(R.id.tv_caller);
        statusView = findViewById(R.id.tv_call_status);
        callerImage = findViewById(R.id.caller_img);

        speakerButton = findViewById(R.id.iv_speaker);

        acceptButton = findViewById(R.id.iv_accept_call);
        rejectButton = findViewById(R.id.iv_reject_call);
        endButton = findViewById(R.id.iv_end_call);
        micButton = findViewById(R.id.iv_mic);

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image is picked from the state after toggling, using the same mapping as the
                // initial setup below, so the icon and the audio state stay in step.
                AudioHelper.toggleSpeakerphone();
                if (AudioHelper.isSpeakerOn())
                    speakerButton.setImageResource(R.drawable.ic_load_speaker_off);
                else
                    speakerButton.setImageResource(R.drawable.ic_load_speaker_on);
            }
        });

        // Shows the current speaker state, which may carry over from an earlier call screen.
        if(AudioHelper.isSpeakerOn())
            speakerButton.setImageResource(R.drawable.ic_load_speaker_off);
        else
            speakerButton.setImageResource(R.drawable.ic_load_speaker_on);

        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioHelper.toggleMicrophoneMute();
                if (AudioHelper.isMicrophoneMuted()) {
                    micButton.setImageResource(R.drawable.ic_mic_on);
                } else {
                    micButton.setImageResource(R.drawable.ic_mic_off);
                }
            }
        });

        // Same idea for the microphone: the image reflects the mute state already in AudioHelper.
        if (AudioHelper.isMicrophoneMuted()) {
            micButton.setImageResource(R.drawable.ic_mic_on);
        } else {
            micButton.setImageResource(R.drawable.ic_mic_off);
        }

        // callPartner must contain '@': otherwise indexOf gives -1 and substring(0, -1) throws.
        // For example, "user1@host" displays "user1".
        remoteUser = CallState.callPartner.substring(0, CallState.callPartner.indexOf("@"));
        callerNameView.setText(remoteUser);

        app = (ObjData) getApplicationContext();

        // callInfo is filled only by onCallEstablished, so null here means the call has not
        // connected yet and must still ring and offer accept and reject.
        if (CallState.callInfo == null) {
            AudioHelper.playRingtone();
            attachCallListener();
            acceptButton.setVisibility(View.VISIBLE);
            endButton.setVisibility(View.INVISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            callerNameView.setText(remoteUser);
            statusView.setText("INCOMING CALL");
            System.out.println("CALLER: " + remoteUser);
        } else {
            acceptButton.setVisibility(View.INVISIBLE);
            endButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.INVISIBLE);
            ListItem item = CallState.callInfo;
            // For a reopened call, the saved name replaces the one parsed from callPartner.
            remoteUser = item.getName();
            callerNameView.setText(remoteUser);
            callerImage.setImageDrawable(item.getIcon());
            // The returning screen takes over the running call's listener, so it closes when the call ends.
            listenToCall();
        }

        startStatusUpdates();

        backButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("Clicked");
                AudioHelper.stopRingtone();
                Toast.makeText(CallReceiveActivity.this, "Call End", Toast.LENGTH_SHORT).show();
                // finish() runs at once; if onCallEnded fires afterwards it still stops the timer
                // and clears the saved call state.
                CallState.call.hangup();
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only back, accept and reject reach here; the end button has its own listener set in
        // onCreate.
        switch (v.getId()) {
            case R.id.iv_reject_call:
                try {
                    // Hang-up errors are swallowed so that rejecting always closes the screen.
                    CallState.call.hangup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;
            case R.id.iv_accept_call:
                acceptCall();
                break;
            case R.id.back_btn:
                onBackPressed();
                break;
        }
    }

    /**
     * Used only for a call that has not been answered yet: it loads the caller image, then binds
     * CallState.call to the incoming call and listens to it. Any exception is printed, which
     * leaves the screen without a call listener.
     */
    private void attachCallListener() {
        try {
            System.out.println("=====================INCOMING");
            loadCallerImage();

            // CallState.incomingCallId must already identify the incoming call when this screen opens.
            CallState.call = CallState.sinchClient.getCallClient().getCall(CallState.incomingCallId);
            listenToCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void listenToCall() {
        try {
            // Removing the listener stored by any earlier screen first leaves only this screen's
            // listener on the call. The new listener is stored back in CallState so that the next
            // screen can remove it in turn.
            CallState.call.removeCallListener(CallState.callListener);
            CallState.call.addCallListener(CallState.callListener = new CallListener() {
                @Override
                public void onCallProgressing(Call call) {
                }

                @Override
                public void onCallEstablished(Call call) {
                    // This snapshot is taken before the text changes, so the saved status is the
                    // previous text, such as "INCOMING CALL". Once it is set, onCreate takes the
                    // ongoing-call branch when the screen is reopened.
                    CallState.callInfo = new ListItem(remoteUser, statusView.getText().toString(),
                            callerImage.getDrawable());

                    statusView.setText("CONNECTED");
                    AudioHelper.stopRingtone();

                    // A fresh status loop is started because the one from onCreate stops as soon
                    // as it sees callStatus null.
                    showOngoingControls();
                    CallState.startTimer();
                    startStatusUpdates();
                }

                @Override
                public void onCallEnded(Call call) {
                    System.out.println("Clicked");
                    AudioHelper.stopRingtone();
                    // Clearing callInfo makes the next opening of either call screen treat the
                    // call as new.
                    CallState.callIntent = null;
                    CallState.callInfo = null;
                    CallState.stopTimer();
                    statusView.setText("Call End");
                    Toast.makeText(CallReceiveActivity.this, "Call End", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showOngoingControls() {
        acceptButton.setVisibility(View.INVISIBLE);
        endButton.setVisibility(View.VISIBLE);
        rejectButton.setVisibility(View.INVISIBLE);
        AudioHelper.stopRingtone();
    }

    private void loadCallerImage() {
        try {
            // Uses the icon of the first matching chat room
            for (StatusInfo si : app.getBuddies()) {
                // The lower-cased buddy name must equal remoteUser exactly, so a remoteUser with
                // upper-case letters never matches; buddies without an icon are skipped.
                if (si.getName().toLowerCase().equals(remoteUser) && si.getIcon() != null) {
                    callerImage.setImageDrawable(si.getIcon());
                    break;
                }
            }
        } catch (Exception ex) {
            // Any error leaves the current image in place and is only printed to stderr.
            System.err.println(PrivateChatActivity.class.getName() + "@" + new Throwable().
                    getStackTrace()[0].getLineNumber()
                    + "#Ex: " + ex);
        }
    }

    private void startStatusUpdates() {
        // Refreshes the status text every 500 ms while a call status is set and the screen lives
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                // The condition is tested before each sleep, so the thread ends on the first pass
                // after callStatus becomes null or the activity is destroyed. Each call to this
                // method starts another thread, so after the call connects two loops may post the
                // same text.
                while (CallState.callStatus != null && !isDestroyed()) {
                    try {
                        Thread.sleep(500);
                        handler.post(new Runnable() {
                            public void run() {
                                // The field is read again on the main thread because it can
                                // change, or become null, between the post and its execution.
                                String status = CallState.callStatus;
                                if (status != null) {
                                    statusView.setText(status);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    private void acceptCall() {
        // Below API 23 permissions are granted at install time, so the check is skipped. Only
        // RECORD_AUDIO is checked, although four permissions are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE},
                    1);
            // Answering resumes from onRequestPermissionsResult under request code 1.
            return;
        }
        // The controls switch as soon as answer() is called, before onCallEstablished confirms the
        // connection.
        CallState.call.answer();
        showOngoingControls();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result, RECORD_AUDIO, decides; a cancelled request has none.
                // acceptCall repeats the permission check before answering.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    acceptCall();
                } else
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
        }
    }

}
