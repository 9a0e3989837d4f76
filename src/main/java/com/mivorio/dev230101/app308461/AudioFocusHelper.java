/*
 * Bridges AudioManager focus calls and focus-change callbacks for one AudioService. The service
 * calls the request and abandon methods, picking the overload by Android version. This object is
 * registered as the change listener, and it writes the service's audioFocus field and calls the
 * service's pause and resume.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and pauses or resumes it as focus is lost
 * and gained.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioService service;
    private final AudioManager audioManager;

    /**
     * Set when a transient loss paused playback, so the gain that follows resumes it. A pause or
     * stop that gives up focus clears it.
     */
    boolean resumeOnGain;

    AudioFocusHelper(AudioService service)
    {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Android O and later: true when focus was granted at once.
     */
    boolean requestFocus(AudioFocusRequest request)
    {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before Android O: asks for lasting focus on the stream; true when granted.
     */
    @SuppressWarnings("deprecation")
    boolean requestFocus(int streamType)
    {
        // Passing this as the listener is what routes focus changes to onAudioFocusChange on older
        // versions.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request)
    {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus()
    {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // audioFocus is set before resuming, so the focus request made by resume sees
                // FOCUSED and does not ask again.
                service.audioFocus = AudioService.AudioFocus.FOCUSED;
                if (resumeOnGain && service.isPaused())
                    service.resume();
                resumeOnGain = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Another app has the output for a while: pause, keep the request, and resume on
                // the gain that follows.
                if (service.isPlaying())
                {
                    // Only a track that was playing is marked for resume, so one the user had
                    // already paused stays paused after the gain.
                    service.pause(false);
                    resumeOnGain = true;
                }
                service.audioFocus = AudioService.AudioFocus.NO_FOCUS;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost for good: pause and give up the request; only the user starts again.
                service.pause(true);
                // Set only after pause(true), because the service gives up its request only while
                // audioFocus is still FOCUSED; setting NO_FOCUS first would skip the abandon call.
                service.audioFocus = AudioService.AudioFocus.NO_FOCUS;
                break;
            default:
                break;
        }
    }
}
