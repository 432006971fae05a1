/*
 * Requests and releases Android audio focus through one AudioManager held in a static field that
 * every caller shares. Constructing an instance fills that field. An instance must therefore be
 * created before requestFocus is called, because requestFocus uses the field without a null check,
 * while abandonFocus skips its call while the field is still null.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.konylabs.android.KonyApplication;

public final class AudioFocusHelper {
    private static AudioManager audioManager = null;

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean requestFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint, AudioAttributes audioAttributes){
        int result;
        // From API 26, focus is requested through an AudioFocusRequest that carries the given
        // attributes and listener, while older releases use the stream-based overload with the
        // music stream; both branches ask for AUDIOFOCUS_GAIN.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setOnAudioFocusChangeListener(l).build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        }
        else {
            result = audioManager.requestAudioFocus(l, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            KonyApplication.getKonyLoggerInstance().log(0, "AudioFocus", "AudioFocus Audio focus received");
            return true;
        } else {
            KonyApplication.getKonyLoggerInstance().log(0, "AudioFocus", "AudioFocus Audio focus not received");
            return false;
        }
    }
    
    public static void abandonFocus(AudioManager.OnAudioFocusChangeListener l) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(l);
        }
    }
}
