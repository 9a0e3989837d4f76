/*
 * Keeps a copy of a MediaPlayer's state. Every call that changes the player's state sets state
 * right after the call returns. The prepared, completion and error callbacks set it before passing
 * the event on to the listener. canPerform checks an Operation's legal states against that copy,
 * so a caller can ask first: canPerform(START) is false while PREPARING and true once onPrepared
 * has run. Info events go straight to the listener and leave the state alone.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.EnumSet;

/**
 * Wraps one MediaPlayer and follows its state machine, so callers can ask whether an operation is
 * legal in the player's current state before making it.
 */
class MediaPlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /**
     * The states of MediaPlayer's state machine.
     */
    enum PlayerState
    {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        COMPLETED,
        ERROR,
        END
    }

    /**
     * Operations on the player, each with the states it is legal in.
     */
    enum Operation
    {
        START(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED),
        PAUSE(PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED),
        SEEK_TO(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED, PlayerState.COMPLETED),
        GET_POSITION(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.COMPLETED);

        private final EnumSet<PlayerState> legalStates;

        Operation(PlayerState first, PlayerState... rest)
        {
            // EnumSet.of(first, rest) gives every operation at least one legal state; ERROR and
            // END are in none, so after an error every check is false until reset sets IDLE.
            legalStates = EnumSet.of(first, rest);
        }
    }

    /**
     * Receives the player's events once the controller has followed them in its state.
     */
    interface Listener extends MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener
    {
    }

    private final MediaPlayer player = new MediaPlayer();
    private final Listener listener;
    private PlayerState state = PlayerState.IDLE;

    /**
     * The player keeps the CPU awake while it plays, so playback goes on with the screen off.
     */
    MediaPlayerController(Context context, Listener listener)
    {
        this.listener = listener;
        player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Info events are wired straight to the listener, so they never change state.
        player.setOnInfoListener(listener);
    }

    /**
     * Whether the operation is legal in the player's current state.
     */
    boolean canPerform(Operation operation)
    {
        return operation.legalStates.contains(state);
    }

    void setDataSource(String path) throws IOException
    {
        // If the player throws, the exception leaves before state is set, so the copy stays as it
        // was.
        player.setDataSource(path);
        state = PlayerState.INITIALIZED;
    }

    void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
    {
        player.setDataSource(fd, offset, length);
        state = PlayerState.INITIALIZED;
    }

    void setAudioAttributes(AudioAttributes attributes)
    {
        player.setAudioAttributes(attributes);
    }

    void prepareAsync()
    {
        player.prepareAsync();
        // State stays PREPARING until the onPrepared callback; an error during preparation arrives
        // through onError instead.
        state = PlayerState.PREPARING;
    }

    void start()
    {
        player.start();
        state = PlayerState.STARTED;
    }

    void pause()
    {
        player.pause();
        state = PlayerState.PAUSED;
    }

    void seekTo(int msec)
    {
        // Seeking does not move the state machine, so state is left alone.
        player.seekTo(msec);
    }

    int getCurrentPosition()
    {
        return player.getCurrentPosition();
    }

    /**
     * Back to idle from any state but the end; a preparation under way is dropped.
     */
    void reset()
    {
        player.reset();
        state = PlayerState.IDLE;
    }

    void release()
    {
        player.release();
        // No Operation lists END, so canPerform answers false once the player is released.
        state = PlayerState.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // State is set before the listener runs, so a listener that calls canPerform(START) inside
        // onPrepared gets true.
        state = PlayerState.PREPARED;
        listener.onPrepared(mp);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        state = PlayerState.COMPLETED;
        listener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // If the listener returns false, MediaPlayer goes on to call onCompletion, which
        // overwrites ERROR with COMPLETED.
        state = PlayerState.ERROR;
        return listener.onError(mp, what, extra);
    }
}
