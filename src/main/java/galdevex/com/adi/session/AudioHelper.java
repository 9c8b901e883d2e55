/*
 * Static helpers for call audio: speakerphone and microphone toggles, the default ringtone, and a
 * looping progress tone read from a raw resource. setContext must run first, because every other
 * method reads the static context. Each query and toggle also switches the audio mode to in-call.
 * The ringtone and the progress tone live in static fields so the matching stop methods can end
 * them. playProgressTone always replaces any earlier tone, while playRingtone does nothing while a
 * ringtone is already held.
 */
package galdevex.com.adi.session;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

import galdevex.com.chat.R;

public class AudioHelper {
    final static String tag = "a";
    /**
     * Holds the application context, so no activity is kept alive by this static field.
     */
    private static Context context;
    private static Ringtone ringtone;
    private static AudioTrack progressTone;

    /**
     * Has a side effect: it sets in-call mode before reading. Any failure, such as a null context,
     * yields false.
     */
    public static boolean isSpeakerOn() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            return audioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setContext(Context context) {
        AudioHelper.context = context.getApplicationContext();
    }

    /**
     * Flips the speakerphone from its current state. Calling it twice returns the speakerphone to
     * where it started.
     */
    public static void toggleSpeakerphone() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void toggleMicrophoneMute() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            if (audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(false);
            } else {
                audioManager.setMicrophoneMute(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping first releases any earlier track. If creation then fails, progressTone stays null,
     * so a later stop does nothing.
     */
    public static void playProgressTone() {
        stopProgressTone();
        try {
            progressTone = createProgressTone(context);
            progressTone.play();
        } catch (Exception e) {
            Log.e(tag, "Could not play progress tone", e);
        }
    }

    /**
     * Plays only in normal ringer mode; silent or vibrate modes leave it quiet. While a ringtone
     * is held, repeated calls neither restart nor stack it.
     */
    public static void playRingtone() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            try {
                if (ringtone == null) {
                    Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(context, defaultRingtoneUri);
                    ringtone.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Releases the track's native resources and clears the field, so a second call has no effect.
     */
    public static void stopProgressTone() {
        if (progressTone != null) {
            progressTone.stop();
            progressTone.release();
            progressTone = null;
        }
    }

    public static void stopRingtone() {
        if (ringtone != null) {
            System.out.println("RINGTONE IS PLAYING: " + ringtone.isPlaying());
            // Only a ringtone that is still playing gets stopped. One that already finished is
            // cleared as well, so playRingtone starts a new one for the next call.
            if (ringtone.isPlaying()) {
                ringtone.stop();
            }
            ringtone = null;
        }
    }

    public static boolean isMicrophoneMuted() {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            return audioManager.isMicrophoneMute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a static-mode track whose buffer equals the resource length, at 16 kHz mono 16-bit. A
     * 32000-byte resource gives 16000 frames, so one pass lasts one second.
     */
    private static AudioTrack createProgressTone(Context ctx) throws IOException {
        AssetFileDescriptor fd = ctx.getResources().openRawResourceFd(R.raw.progress_tone);
        int length = (int) fd.getLength();
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, length, AudioTrack.MODE_STATIC);
        byte[] data = new byte[length];
        readFully(fd, data);
        track.write(data, 0, data.length);
        // Loop over the whole tone (16-bit frames) up to 30 times.
        track.setLoopPoints(0, data.length / 2, 30);
        return track;
    }

    /**
     * Loops because a single read may return fewer bytes than asked. At end of stream it returns
     * early, and any unread tail of dest stays zero.
     */
    private static void readFully(AssetFileDescriptor fd, byte[] dest) throws IOException {
        FileInputStream in = fd.createInputStream();
        int pos = 0;
        while (pos < dest.length) {
            int read = in.read(dest, pos, dest.length - pos);
            if (read < 0) {
                return;
            }
            pos += read;
        }
    }
}
