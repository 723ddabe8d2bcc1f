/*
 * Wraps the system AudioManager in a lazily created singleton. The first getInstance call fetches
 * the audio service from its context and sets the audio mode to MODE_IN_COMMUNICATION, and later
 * calls return it unchanged.
 */
package com.tellelin.android.player.managers;

import android.content.Context;
import android.media.AudioManager;

public class VPAudioManager {
    private static VPAudioManager instance;

    private AudioManager audioManager;

    public static VPAudioManager getInstance(Context context) {
        if (VPAudioManager.instance == null) {
            VPAudioManager.instance = new VPAudioManager();
            instance.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            instance.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        return instance;
    }

    /**
     * A mute request (true) is skipped when the music stream volume is already 0, while an unmute
     * request (false) always reaches setStreamMute.
     */
    public void toggleMutePlayer(boolean muted) {
        if (!(muted && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
        }
    }

    private VPAudioManager() {
    }
}
