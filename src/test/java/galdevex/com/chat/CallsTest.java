/*
 * Exercises the app's voice-call screens under Robolectric, with this app's user signed in through
 * the login screen and a second user's Sinch client running in the same process as the other end
 * of each call. Tests place or receive calls, then check screen text, status, icons, the progress
 * tone, the ringtone, toasts and what the peer recorded. The peer's listeners fill incoming and
 * peerEvents, and the shadow listeners from setUp fill tones and players. Waiting is done by
 * running the main looper through LocalServer.waitFor, and tearDown clears the static CallState so
 * each test starts from nothing.
 */
package galdevex.com.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import galdevex.com.adi.Private.CallReceiveActivity;
import galdevex.com.adi.Private.CallingActivity;
import galdevex.com.adi.Private.PrivateChatActivity;
import galdevex.com.adi.session.CallState;

/** Calls between two signed-in users in one process: this app's user and a peer whose Sinch client runs beside it. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Serves as context for the peer client, intents, audio settings and permissions, and is cast
     * to ObjData in tearDown.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Calls the peer receives, in arrival order; its size counts how many calls from this app
     * reached the peer.
     */
    private final List<Call> incoming = new ArrayList<>();
    /**
     * Filled only by peerSide, so tests can check order by position: established, then ended, for
     * each connected call.
     */
    private final List<String> peerEvents = new ArrayList<>();
    private final List<AudioTrack> tones = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * A shadow-wide static listener, so it is added in setUp and removed in tearDown to keep it
     * from outliving the test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener toneWritten = (track, data, format) -> tones.add(track);
    /**
     * Stays null until startPeer runs, which is why tearDown checks it before terminating.
     */
    private SinchClient peer;
    /**
     * Set by signIn and dialled by callFromPeer, so signIn must run before any call from the peer.
     */
    private String ownJid;

    /** What the peer's side of a call hears: established and ended. */
    private final CallListener peerSide = new CallListener() {
        // Left empty so that progress never appears in peerEvents, keeping its size checks to
        // established and ended.
        public void onCallProgressing(Call call) {
        }

        public void onCallEstablished(Call call) {
            peerEvents.add("established");
        }

        public void onCallEnded(Call call) {
            peerEvents.add("ended");
        }

        // Left empty because both clients run in this process and need no push to reach each
        // other.
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }
    };

    @Before
    public void setUp() {
        // Installed before any call starts so that the progress tone's track is captured.
        ShadowAudioTrack.addAudioDataListener(toneWritten);
        // a device with its ringer volume up and a default ringtone that plays
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every media source reports 60000 ms, so the ringtone stops by itself after 60 seconds;
        // the incoming-call test idles 61 seconds to reach that point.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // ringing() checks only the newest player, so each ringtone created must be recorded here.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(toneWritten);
        // Stops the call timer before the state it reads is cleared.
        CallState.stopTimer();
        if (peer != null) {
            peer.terminate();
        }
        // Terminates the client that the app's sign-in started, separately from the peer's.
        if (CallState.sinchClient != null) {
            CallState.sinchClient.terminate();
        }
        // Puts each static CallState field back to the value a fresh test expects, since statics
        // persist across tests in one JVM.
        CallState.sinchClient = null;
        CallState.call = null;
        CallState.callIntent = null;
        CallState.callInfo = null;
        CallState.callListener = null;
        CallState.callPartner = "";
        CallState.sinchUserId = "";
        CallState.incomingCallId = "CALL_ID";
        // Closes the XMPP connection the login left open; the cast depends on the test application
        // being an ObjData.
        ObjData appData = (ObjData) app;
        if (appData.getXmppConnection() != null) {
            appData.getXmppConnection().disconnect();
        }
    }

    /** Signs this app's user in through the login screen (TabActivity starts its Sinch client). */
    private void signIn(String prefix) throws Exception {
        String user = LocalServer.newUser(prefix);
        LocalServer.register(user, "secret1");
        Screens.loginToTabs(user, "secret1");
        // Builds the same user@DOMAIN form the peer uses as its Sinch user ID, so the peer can
        // dial it.
        ownJid = user + "@" + LocalServer.DOMAIN;
    }

    /** A second signed-in user whose Sinch client is started as TabActivity.initSinch does; returns its name. */
    private String startPeer(String prefix) throws Exception {
        String user = LocalServer.newUser(prefix);
        LocalServer.register(user, "secret1");
        // The full JID is used as the user ID so that ownJid and getRemoteUserId compare as plain
        // strings.
        peer = Sinch.getSinchClientBuilder().context(app).applicationKey("YOUR_SINCH_APP_KEY")
                .applicationSecret("YOUR_SINCH_APP_SECRET").environmentHost("clientapi.sinch.com")
                .userId(user + "@" + LocalServer.DOMAIN).build();
        // Calling support is switched on before start.
        peer.setSupportCalling(true);
        peer.start();
        // Each incoming call is recorded and gets peerSide, so its established and ended events
        // land in peerEvents.
        peer.getCallClient().addCallClientListener((client, call) -> {
            incoming.add(call);
            call.addCallListener(peerSide);
        });
        return user;
    }

    private PrivateChatActivity chatWith(String user) {
        return Screens.start(PrivateChatActivity.class, new Intent(app, PrivateChatActivity.class)
                .putExtra("userID", user).putExtra("userStatus", "online"));
    }

    /** Taps the chat's call button and opens the screen it starts. */
    private ActivityController<CallingActivity> call(PrivateChatActivity chat) throws Exception {
        // Clears queued intents so the one read next comes from this tap and not from an earlier
        // screen.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(chat).clickMenuItem(R.id.action_call);
        Intent next = Screens.nextStarted("call screen", 5000);
        assertEquals(CallingActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities by itself, so the screen is built from
        // the captured intent and run through setup.
        return Robolectric.buildActivity(CallingActivity.class, next).setup();
    }

    /** The screen TabActivity opens when the peer calls. */
    private ActivityController<CallReceiveActivity> callFromPeer() throws Exception {
        shadowOf(app).clearNextStartedActivities();
        // peerSide is attached to outgoing calls too, so the peer's own calls also report
        // established and ended.
        peer.getCallClient().callUser(ownJid).addCallListener(peerSide);
        Intent next = Screens.nextStarted("incoming call screen", 5000);
        assertEquals(CallReceiveActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CallReceiveActivity.class, next).setup();
    }

    private void grantAudio() {
        // Granting ahead of time lets a screen that asks find the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void waitStatus(Activity screen, String status) throws Exception {
        // Runs the looper and rechecks the status text for up to 10 seconds.
        LocalServer.waitFor(status, 10000, () -> status.equals(text(screen, R.id.tv_call_status)));
    }

    private static int icon(Activity screen, int id) {
        // Compares icons by the drawable resource they were created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean tonePlaying() {
        // Reads only the newest track; with no track yet it answers false.
        return !tones.isEmpty() && tones.get(tones.size() - 1).getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private boolean ringing() {
        // Like tonePlaying, this looks only at the most recent player and is false before any was
        // created.
        return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
    }

    /** The user leaves the call screen with its back button. */
    private static void leave(ActivityController<? extends Activity> screen) {
        // The back button must finish the screen; the controller then pauses, stops and destroys
        // it as the system would, without ending the call.
        screen.get().findViewById(R.id.back_btn).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void placeCallRingsConnectsCountsAndEndsOnEitherSide() throws Exception {
        signIn("caller");
        String callee = startPeer("callee");
        PrivateChatActivity chat = chatWith(callee);

        CallingActivity calling = call(chat).get();
        assertEquals(callee, text(calling, R.id.tv_caller));
        assertEquals("CONNECTING", text(calling, R.id.tv_call_status));
        // The calling screen asks for microphone access as soon as it opens.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(calling).getLastRequestedPermission().requestedPermissions[0]);
        // a cancelled request answers with no results
        calling.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
        grantAudio();
        // Once the grant arrives the call goes out and reaches RINGING.
        calling.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitStatus(calling, "RINGING");
        assertEquals(ownJid, incoming.get(0).getRemoteUserId());
        assertTrue("progress tone", tonePlaying());

        // The peer answers; the status then turns into an elapsed-time clock.
        incoming.get(0).answer();
        waitStatus(calling, "CONNECTED");
        assertFalse(tonePlaying());
        waitStatus(calling, "00:00");
        // Idling 65 seconds moves the clock to one minute and five seconds, shown as 01:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        waitStatus(calling, "01:05");

        // A hangup from the far side must close the screen and toast.
        incoming.get(0).hangup();
        LocalServer.waitFor("screen closed", 5000, calling::isFinishing);
        assertEquals("Call End", ShadowToast.getTextOfLatestToast());

        // A second call ended while still ringing; peerEvents then holds established, ended,
        // ended, so its third entry must be ended.
        CallingActivity again = call(chat).get();
        waitStatus(again, "RINGING");
        again.findViewById(R.id.iv_end_call).performClick();
        assertTrue(again.isFinishing());
        LocalServer.waitFor("callee told", 5000, () -> peerEvents.size() == 3 && "ended".equals(peerEvents.get(2)));
        assertEquals(2, incoming.size());
    }

    @Test
    public void incomingCallRingsAcceptConnectsRejectEndsBothSides() throws Exception {
        signIn("callee");
        String caller = startPeer("caller");
        // Granted up front so that accepting does not stop on a permission request.
        grantAudio();

        CallReceiveActivity screen = callFromPeer().get();
        assertEquals(caller, text(screen, R.id.tv_caller));
        assertEquals("INCOMING CALL", text(screen, R.id.tv_call_status));
        assertTrue("ringtone", ringing());
        // Before answering only Accept shows; End takes its place once connected.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_accept_call).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_end_call).getVisibility());
        screen.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.iv_accept_call).performClick();
        waitStatus(screen, "CONNECTED");
        // The peer's own call must also reach established, not only this screen.
        LocalServer.waitFor("caller connected", 5000, () -> peerEvents.contains("established"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_end_call).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_accept_call).getVisibility());
        assertFalse(ringing());
        waitStatus(screen, "00:00");
        screen.findViewById(R.id.iv_end_call).performClick();
        assertTrue(screen.isFinishing());
        LocalServer.waitFor("caller told", 5000, () -> peerEvents.contains("ended"));

        CallReceiveActivity again = callFromPeer().get();
        assertTrue(ringing());
        // this ringtone ends on its own before the call does; the next call rings all the same
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(ringing());
        again.findViewById(R.id.iv_reject_call).performClick();
        assertTrue(again.isFinishing());
        // After the first call's established and ended, the rejected call adds a third entry,
        // ended.
        LocalServer.waitFor("caller told of the rejection", 5000, () -> peerEvents.size() == 3 && "ended".equals(peerEvents.get(2)));
        assertFalse(ringing());
        // A new call must ring again even though the last ringtone stopped by itself.
        CallReceiveActivity third = callFromPeer().get();
        assertTrue(ringing());
        third.findViewById(R.id.iv_reject_call).performClick();
    }

    @Test
    public void speakerAndMicTogglesSwitchAndShowTheirState() throws Exception {
        signIn("caller");
        String callee = startPeer("callee");
        grantAudio();
        CallingActivity calling = call(chatWith(callee)).get();
        waitStatus(calling, "RINGING");
        AudioManager audio = app.getSystemService(AudioManager.class);
        // At the start the speaker is off and the mic is live, shown by the speaker-on and mic-off
        // icons.
        assertEquals(R.drawable.ic_load_speaker_on, icon(calling, R.id.iv_speaker));
        assertEquals(R.drawable.ic_mic_off, icon(calling, R.id.iv_mic));

        // Each tap flips the AudioManager setting and swaps the icon, so a second tap restores
        // both.
        calling.findViewById(R.id.iv_speaker).performClick();
        calling.findViewById(R.id.iv_mic).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_load_speaker_off, icon(calling, R.id.iv_speaker));
        assertEquals(R.drawable.ic_mic_on, icon(calling, R.id.iv_mic));

        calling.findViewById(R.id.iv_speaker).performClick();
        calling.findViewById(R.id.iv_mic).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.ic_load_speaker_on, icon(calling, R.id.iv_speaker));
        assertEquals(R.drawable.ic_mic_off, icon(calling, R.id.iv_mic));
    }

    @Test
    public void returningToARunningCallReopensItsScreenWhichClosesOnceWhenItEnds() throws Exception {
        signIn("caller");
        String callee = startPeer("callee");
        grantAudio();
        PrivateChatActivity chat = chatWith(callee);
        // the caller leaves a running call and comes back through the chat's call button
        ActivityController<CallingActivity> first = call(chat);
        waitStatus(first.get(), "RINGING");
        incoming.get(0).answer();
        waitStatus(first.get(), "00:00");
        leave(first);
        // The timer runs on while no call screen is open: 125 seconds is two minutes and five
        // seconds, 02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));

        CallingActivity back = call(chat).get();
        assertEquals(callee, text(back, R.id.tv_caller));
        waitStatus(back, "02:05");
        // Reopening shows the running call instead of placing a new one, so the peer still has
        // only one call.
        assertEquals(1, incoming.size());
        int toasts = ShadowToast.shownToastCount();
        incoming.get(0).hangup();
        LocalServer.waitFor("reopened screen closed", 5000, back::isFinishing);
        assertEquals("Call End", ShadowToast.getTextOfLatestToast());
        // Exactly one more toast shows the call ended was reported once.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // the callee leaves an answered call and comes back the same way; End there ends it for both
        ActivityController<CallReceiveActivity> answered = callFromPeer();
        answered.get().findViewById(R.id.iv_accept_call).performClick();
        waitStatus(answered.get(), "00:00");
        leave(answered);
        // The chat's call button also reopens a call the peer placed and this user answered.
        CallingActivity again = call(chat).get();
        assertEquals(callee, text(again, R.id.tv_caller));
        waitStatus(again, "00:00");
        toasts = ShadowToast.shownToastCount();
        int events = peerEvents.size();
        again.findViewById(R.id.iv_end_call).performClick();
        LocalServer.waitFor("caller told", 5000, () -> peerEvents.size() == events + 1 && "ended".equals(peerEvents.get(events)));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The peer placed this call itself, so it never enters incoming; the count stays at the
        // earlier one.
        assertEquals(1, incoming.size());
    }
}
