/*
 * Soundboard flavour of AudioService. Commands arrive as intents in onStartCommand and are routed
 * by action string to the base class's play, pause, skip, stop, rewind and URL methods. A receiver
 * registered in onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a
 * pause. Audio focus goes through audioFocusHelper, and the audioFocus field records whether focus
 * is held so that repeated calls do nothing.
 */
package com.mivorio.dev230101.app308461;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    final void play(Intent playIntent)
    {
        AudioService.State state = this.playbackState;
        // If a sound is already playing, it is rewound to zero before the base play runs, so
        // pressing it again restarts it instead of carrying on. The canPerform check skips the
        // seek when the player cannot seek in its current state.
        if (state == AudioService.State.Playing) // If already playing
        {
            if (this.mediaPlayer != null && this.mediaPlayer.canPerform(MediaPlayerController.Operation.SEEK_TO)) // Rewind to the start
                this.mediaPlayer.seekTo(0);
        }
        super.play(playIntent);
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // The system sends this broadcast when audio is about to move to the built-in speaker,
            // for example when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The pause intent is handed straight to onStartCommand in this process, not
                // through the system, and is routed there to pause(true).
                Intent pauseIntent = new Intent("com.mivorio.dev230101.app308461.soundboard.action.PAUSE", null,
                        context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev230101.app308461.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent i)
    {
        // Binding returns a LocalBinder built around this instance, so bound clients get this
        // service object.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registration uses the application context, and the unregister in onDestroy does the
        // same. Any exception is swallowed so that service creation goes on even if registration
        // fails.
        try
        {
            Context appContext = this.getApplicationContext();
            appContext.registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration failed in onCreate; the catch keeps onDestroy from failing in that case.
        try
        {
            Context appContext = this.getApplicationContext();
            appContext.unregisterReceiver(this.noisyReceiver);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Once the player is prepared, the state becomes Playing and the notification shows the
        // title followed by the playing string in parentheses. Only after that does playback
        // start.
        setState(AudioService.State.Playing);
        updateNotification(getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    final int getPlayerType()
    {
        return 1;
    }

    @Override
    final int getMode() { return MODE_SOUNDS; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no command, so it is ignored. START_NOT_STICKY tells the system
        // not to recreate the service after killing it unless new intents are pending.
        if (intent == null)
            return START_NOT_STICKY;

        // Interpret the different actions as commands for the service
        String action = intent.getAction();

        // An action that matches none of these strings falls through and only returns
        // START_NOT_STICKY.
        if ("com.mivorio.dev230101.app308461.soundboard.action.PLAY".equals(action))
        {
            this.play(intent);
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.PAUSE".equals(action))
        {
            this.pause(true);
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.SKIP".equals(action))
        {
            skip();
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.STOP".equals(action))
        {
            stop();
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.REWIND".equals(action))
        {
            rewind();
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.URL".equals(action))
        {
            playUrl(intent);
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.PAUSE_IF_PLAYING".equals(action))
        {
            pauseIfPlaying();
        }
        else if ("com.mivorio.dev230101.app308461.soundboard.action.PLAY_IF_PAUSED".equals(action))
        {
            this.playIfPaused(intent);
        }

        return START_NOT_STICKY;
    }

    /**
     * These action strings must stay equal to the ones matched in onStartCommand, or intents built
     * from them would be ignored.
     */
    @Override
    public final String getPlayAction() { return "com.mivorio.dev230101.app308461.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev230101.app308461.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev230101.app308461.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev230101.app308461.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev230101.app308461.soundboard.action.REWIND"; }

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final AudioFocusRequest getAudioFocusRequest()
    {
        // The request is built once and cached, because abandoning focus on API 26 and later must
        // pass the same AudioFocusRequest instance that was used to request it. It asks for full
        // gain, accepts a delayed grant, and pauses rather than ducks.
        if (this.audioFocusRequest == null)
        {
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.audioFocusHelper)
                    .build();
        }
        return this.audioFocusRequest;
    }

    @Override
    final void requestFocus()
    {
        // API 26 and later use the AudioFocusRequest form, older versions the stream-based form.
        // The state becomes FOCUSED only when the helper reports success, so a failed request can
        // be tried again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (this.audioFocus != AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(getAudioFocusRequest()))
                this.audioFocus = AudioFocus.FOCUSED;
        }
        else
        {
            if (this.audioFocus != AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))
                this.audioFocus = AudioFocus.FOCUSED;
        }
    }

    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Release happens only while FOCUSED, and the state drops to NO_FOCUS only when the
            // helper reports success. A failed release therefore leaves FOCUSED set, so the next
            // call tries again.
            if (this.audioFocus == AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus(this.getAudioFocusRequest()))
                this.audioFocus = AudioFocus.NO_FOCUS;
        }
        else
        {
            if (this.audioFocus == AudioFocus.FOCUSED && this.audioFocusHelper != null && this.audioFocusHelper.abandonFocus())
                this.audioFocus = AudioFocus.NO_FOCUS;
        }
    }

    /**
     * The base class's source, track, buffering, stop and error hooks are left empty here, so
     * these events cause no extra work in this service.
     */
    @Override
    protected final void onSourceChanged(String source) { }

    @Override
    protected final void onTrackChanged(String track, long trackLength) { }

    @Override
    protected final void onBufferingStart() {}

    @Override
    protected final void onBufferingEnd() {}

    @Override
    protected final void onPlaybackStop() {}

    @Override
    protected final void onPlaybackError() {}
}
