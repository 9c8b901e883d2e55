/*
 * Runs the calling side of a voice call whose state lives in the shared CallState fields. With no
 * saved callInfo it shows "CONNECTING", makes sure RECORD_AUDIO is held (request code 1) and then
 * places a Sinch call to CallState.callPartner; with callInfo set it reopens the running call and
 * takes over its listener. The listener, stored in CallState, plays the progress tone and saves
 * name, status and image into callInfo while ringing, starts the timer once connected, and on end
 * clears callInfo and callIntent and closes the screen. A background thread copies
 * CallState.callStatus into the status text every 500 ms.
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

public class CallingActivity extends AppCompatActivity implements View.OnClickListener {
    String remoteUser;
    TextView callerNameView;
    TextView statusView;
    ImageView micButton;
    ImageView speakerButton;
    ImageView endButton;
    ImageView callerImage;
    ImageView backButton;
    ObjData app;
    /**
     * Created during construction on the main thread, so runnables posted by the status thread
     * update views there.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        // AudioHelper is used through static calls and must have this context before any tone or
        // toggle below.
        AudioHelper.setContext(this);
        backButton = findViewById(R.id.back_btn);
        callerNameView = findViewById(R.id.tv_caller);
        statusView = findViewById(R.id.tv_call_status);
        callerImage = findViewById(R.id.caller_img);

        speakerButton = findViewById(R.id.iv_speaker);
        endButton = findViewById(R.id.iv_end_call);
        micButton = findViewById(R.id.iv_mic);


        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.toggleSpeakerphone();
                if (AudioHelper.isSpeakerOn()) {
                    speakerButton.setImageResource(R.drawable.ic_load_speaker_off);
                } else {
                    speakerButton.setImageResource(R.drawable.ic_load_speaker_on);
                }

            }
        });

        if (AudioHelper.isSpeakerOn()) {
            speakerButton.setImageResource(R.drawable.ic_load_speaker_off);
        } else {
            speakerButton.setImageResource(R.drawable.ic_load_speaker_on);
        }
        micButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioHelper.toggleMicrophoneMute();
                if (AudioHelper.isMicrophoneMuted()) {
                    micButton.setImageResource(R.drawable.ic_mic_on);
                } else {
                    micButton.setImageResource(R.drawable.ic_mic_off);
                }
            }
        });

        if (AudioHelper.isMicrophoneMuted()) {
            micButton.setImageResource(R.drawable.ic_mic_on);
        } else {
            micButton.setImageResource(R.drawable.ic_mic_off);
        }

        backButton.setOnClickListener(this);
        endButton.setOnClickListener(this);

        app = (ObjData) getApplicationContext();

        // This loop starts before any call exists and runs only while a status is already set;
        // onCallEstablished starts another one.
        startStatusUpdates();

        if (CallState.callInfo == null) {
            // callPartner must contain '@', or substring(0, -1) throws; "user1@host" displays
            // "user1".
            remoteUser = CallState.callPartner.substring(0, CallState.callPartner.indexOf("@"));
            statusView.setText("CONNECTING");
            callerNameView.setText(remoteUser);
            System.out.println("CALLER: " + remoteUser);
            // The call is placed now if the permission is held, or later from
            // onRequestPermissionsResult.
            checkPermissionAndCall();
        } else {
            ListItem item = CallState.callInfo;
            remoteUser = item.getName();
            callerNameView.setText(remoteUser);
            callerImage.setImageDrawable(item.getIcon());
            // The returning screen takes over the running call's listener, so it closes when the call ends.
            attachCallListener();
        }
        // This runs in both branches, so a matching buddy icon replaces the image restored from
        // callInfo.
        loadCallerImage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hang-up errors are swallowed so the button always closes the screen; if onCallEnded
            // fires afterwards, it clears the saved call state.
            case R.id.iv_end_call:
                try {
                    CallState.call.hangup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
                break;
            case R.id.back_btn:
                onBackPressed();
                break;
        }
    }


    private void checkPermissionAndCall() {
        // Below API 23 the check is skipped. Only RECORD_AUDIO decides whether to ask, and a grant
        // re-enters this method, so the permission is checked again before the call is placed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE},
                    1);
            return;
        }
        placeCall();
    }

    private void placeCall() {
        try {
            // The full callPartner id, including the part after '@', is dialled, while the screen
            // shows only the part before it.
            CallState.call = CallState.sinchClient.getCallClient().callUser(CallState.callPartner);
            attachCallListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void attachCallListener() {
        try {
            // Removing the stored listener first leaves only this screen's listener on the call;
            // the new one is saved for the next screen to remove.
            CallState.call.removeCallListener(CallState.callListener);
            CallState.call.addCallListener(CallState.callListener = new CallListener() {
                @Override
                public void onCallProgressing(Call call) {
                    statusView.setText("RINGING");
                    AudioHelper.playProgressTone();
                    // This is saved on every progress event, with status "RINGING" because the
                    // text was just set. A non-null callInfo makes a reopened screen skip
                    // dialling.
                    CallState.callInfo = new ListItem(remoteUser, statusView.getText().toString(),
                            callerImage.getDrawable());
                }

                @Override
                public void onCallEstablished(Call call) {
                    statusView.setText("CONNECTED");
                    AudioHelper.stopProgressTone();
                    CallState.startTimer();
                    // A new status loop is needed because the one from onCreate ends while
                    // callStatus is null.
                    startStatusUpdates();
                }

                @Override
                public void onCallEnded(Call call) {

                    AudioHelper.stopProgressTone();

                    // Clearing callInfo makes the next screen opening start a fresh call.
                    CallState.callIntent = null;
                    CallState.callInfo = null;

                    CallState.stopTimer();
                    statusView.setText("Call End");
                    Toast.makeText(CallingActivity.this, "Call End", Toast.LENGTH_SHORT).show();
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

    private void startStatusUpdates() {
        // Refreshes the status text every 500 ms while a call status is set and the screen lives
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                while (CallState.callStatus != null && !isDestroyed()) {
                    try {
                        Thread.sleep(500);
                        handler.post(new Runnable() {
                            public void run() {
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

    private void loadCallerImage() {
        try {
            for (StatusInfo si : app.getBuddies()) {
                // The lower-cased buddy name must equal remoteUser exactly. The loop does not stop
                // at a match, so the last matching buddy with an icon wins.
                if (si.getName().toLowerCase().equals(remoteUser) && si.getIcon() != null) {
                    callerImage.setImageDrawable(si.getIcon());
                }
            }
        } catch (Exception ex) {
            // Any error keeps the current image and is only printed to stderr.
            System.err.println(PrivateChatActivity.class.getName() + "@" +
                    new Throwable().getStackTrace()[0].getLineNumber()
                    + "#Ex: " + ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Only the first result, RECORD_AUDIO, decides; a cancelled request gives an empty
                // array and shows "Permission Denied". On a grant, checkPermissionAndCall checks
                // again and then places the call.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkPermissionAndCall();
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
