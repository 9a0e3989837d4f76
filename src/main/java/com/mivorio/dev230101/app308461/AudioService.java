/*
 * Runs playback of playlist items as an Android service. Commands arrive as intents in
 * onStartCommand, or as direct calls from clients bound through LocalBinder. Each track goes
 * through playItem, which loads it and prepares it asynchronously, then through the player
 * listener's onPrepared, resume and startPlayback. State changes flow out through setState
 * broadcasts and the foreground notification. Audio focus is requested on start and given up on
 * pause, stop and failure. Playlists reach running services through offerPlaylist, and a pending
 * PLAY is kept until its list arrives.
 */
package com.mivorio.dev230101.app308461;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist through one MediaPlayer, as a started and bound service. It takes
 * its commands as intents with the audio.action.* names (subclasses answer to their own names),
 * keeps a foreground notification while playing, holds audio focus while it plays and reports its
 * state, track and errors as local broadcasts.
 */
public class AudioService extends Service
{
    /**
     * Preparing covers the time from playItem until the prepared track starts. Paused can also be
     * reached while preparing, and the prepared track then waits.
     */
    public enum State
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Kept in audioFocus, which is written both by this service and by AudioFocusHelper's focus
     * callbacks.
     */
    public enum AudioFocus
    {
        NO_FOCUS,
        FOCUSED
    }

    /** getMode() of a player of music and spoken audio. */
    static final int MODE_MUSIC = 1;
    /** getMode() of a player of short sounds, such as a soundboard. */
    static final int MODE_SOUNDS = 2;

    private static final String PKG = "com.mivorio.dev230101.app308461";
    private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    private static final String ACTION_SKIP = PKG + ".audio.action.SKIP";
    private static final String ACTION_STOP = PKG + ".audio.action.STOP";
    private static final String ACTION_REWIND = PKG + ".audio.action.REWIND";
    private static final String ACTION_URL = PKG + ".audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PKG + ".audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PKG + ".audio.action.PLAY_IF_PAUSED";

    private static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PKG + ".extra.TITLE";
    private static final String EXTRA_STATE = PKG + ".extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

    /** The shared download cache, whose copies of remote items are played instead of streaming. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The services alive now; read and written on the main thread only. */
    private static final List<AudioService> liveServices = new ArrayList<AudioService>();
    /** The last list handed over by the playlist manager, for a service started later. */
    private static volatile Playlist offeredPlaylist;

    /**
     * Assigned only in setState, so every change is broadcast.
     */
    State playbackState = State.Stopped;
    /**
     * Created in onCreate and released in onDestroy; playItem resets it before each new track.
     */
    MediaPlayerController mediaPlayer;
    /**
     * FOCUSED after a granted request or a reported gain. requestFocus skips asking while it is
     * FOCUSED, and abandonFocus acts only while it is FOCUSED.
     */
    AudioFocus audioFocus = AudioFocus.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /** The kind of client that handed the service its list (the soundboard screen sets 1). */
    int clientType;

    private Playlist playlist;
    /** The item in the player; it can be one that is not in the list (URL action). */
    private AudioItem currentItem;
    private String currentTitle = "";
    /**
     * Set by playItem for live streams and for remote items with no cached copy; it decides
     * whether the buffering hooks run at load and on prepare.
     */
    private boolean streaming;
    /**
     * True by default, so a finished track is followed by the next one unless this is turned off
     * and the list's repeat mode is not ALL_TRACKS.
     */
    private boolean continuousPlay = true;
    /** Position in milliseconds kept at the last pause or stop. */
    private int lastPosition;
    /** A PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlayIntent;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final MediaPlayerController.Listener playerListener = new MediaPlayerController.Listener()
    {
        @Override
        public void onPrepared(MediaPlayer player)
        {
            // A streamed track signals the end of buffering once prepared, since playItem
            // signalled its start before prepareAsync.
            if (streaming)
                onBufferingEnd();
            // The title and length are reported on every prepare, even when a pause made during
            // preparation keeps the track from starting.
            onTrackChanged(getCurrentTitle(), player.getDuration());
            // A pause while preparing leaves the prepared track unstarted until it is resumed.
            if (playbackState == State.Preparing)
                AudioService.this.onPrepared(player);
        }

        @Override
        public void onCompletion(MediaPlayer player)
        {
            trackEnded();
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra)
        {
            // Any player error ends in fail.
            fail();
            return true;
        }

        @Override
        public boolean onInfo(MediaPlayer player, int what, int extra)
        {
            // Buffering events reported by the player drive the same hooks as the start and end of
            // streaming.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                onBufferingStart();
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                onBufferingEnd();
            return false;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and this one must be there before any
        // notification uses NOTIFICATION_CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        audioFocusHelper = new AudioFocusHelper(this);
        mediaPlayer = new MediaPlayerController(this, playerListener);
        // Registered so offerPlaylist can reach this instance; it is removed first thing in
        // onDestroy.
        liveServices.add(this);
    }

    @Override
    public void onDestroy()
    {
        // Removed before the player is released, so a list offered during teardown is not given to
        // a service whose player is gone.
        liveServices.remove(this);
        mediaPlayer.release();
        abandonFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent carries no command and is ignored. Every path returns START_NOT_STICKY, so
        // a service killed by the system is not recreated until a new start intent arrives.
        if (intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();
        // Any other action is ignored.
        if (ACTION_PLAY.equals(action))
            play(intent);
        else if (ACTION_PAUSE.equals(action))
            pause(true);
        else if (ACTION_SKIP.equals(action))
            skip();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_REWIND.equals(action))
            rewind();
        else if (ACTION_URL.equals(action))
            playUrl(intent);
        else if (ACTION_PAUSE_IF_PLAYING.equals(action))
            pauseIfPlaying();
        else if (ACTION_PLAY_IF_PAUSED.equals(action))
            playIfPaused(intent);
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getSkipAction() { return ACTION_SKIP; }

    public String getRewindAction() { return ACTION_REWIND; }

    /** The next button skips to the next track. */
    public String getNextAction() { return getSkipAction(); }

    /** The previous button rewinds to the track before. */
    public String getPreviousAction() { return getRewindAction(); }

    /**
     * The kind of player, sent with every state broadcast: 0 for this general player; subclasses
     * name their own.
     */
    int getPlayerType()
    {
        return 0;
    }

    /**
     * MODE_MUSIC or MODE_SOUNDS; it chooses the content type of the audio attributes.
     */
    int getMode()
    {
        return MODE_MUSIC;
    }

    AudioAttributes getAudioAttributes()
    {
        // A getMode() of MODE_SOUNDS gives sonification content; any other value, including
        // MODE_MUSIC, gives music.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(getMode() == MODE_SOUNDS ? AudioAttributes.CONTENT_TYPE_SONIFICATION
                        : AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Android O and later: built once, so abandoning passes the request that was made.
     */
    AudioFocusRequest getAudioFocusRequest()
    {
        if (focusRequest == null)
        {
            // The request asks for lasting focus with the player's attributes and routes changes
            // to audioFocusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /**
     * Asks for audio focus unless it is held; audioFocus becomes FOCUSED when it is granted.
     */
    void requestFocus()
    {
        if (audioFocus == AudioFocus.FOCUSED)
            return;
        boolean granted;
        // From Android O on, focus is requested with an AudioFocusRequest; before that, it is
        // requested on the music stream with the helper as listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            granted = audioFocusHelper.requestFocus(getAudioFocusRequest());
        else
            granted = audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        // A refused request leaves audioFocus at NO_FOCUS, so the next call asks again.
        if (granted)
            audioFocus = AudioFocus.FOCUSED;
    }

    /**
     * Gives up audio focus when it is held.
     */
    void abandonFocus()
    {
        if (audioFocus != AudioFocus.FOCUSED)
            return;
        boolean abandoned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            abandoned = audioFocusHelper.abandonFocus(getAudioFocusRequest());
        else
            abandoned = audioFocusHelper.abandonFocus();
        // When abandoning is refused, audioFocus stays FOCUSED, so a later requestFocus does not
        // ask again.
        if (abandoned)
            audioFocus = AudioFocus.NO_FOCUS;
    }

    /**
     * Plays the item at extra.TRACK_INDEX of the playlist (the list's current item, or the first,
     * when the index is missing). The same item resumes when paused and keeps going when playing
     * or preparing. With extra.PLAYLIST_ID the list with that id is played; when it is not known
     * yet, extra.PLAYLIST_LOAD_INTENT is sent and the play waits for the list to be loaded.
     * extra.TITLE names the title.
     */
    void play(Intent intent)
    {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The list is looked up only when the id names a different list than the one held; a PLAY
        // with the held list's id, or with no id, uses the list that is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            Playlist known = findPlaylist(playlistId);
            if (known == null)
            {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent == null)
                {
                    broadcastError(getString(R.string.error_no_playlist));
                    return;
                }
                // Only one PLAY can wait, and a newer one replaces it. takePlaylist replays it
                // when a list with this id is offered.
                pendingPlayIntent = intent;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException ex)
                {
                    // The load intent could not be sent, so no list will arrive to replay the
                    // PLAY.
                    pendingPlayIntent = null;
                    broadcastError(getString(R.string.error_no_playlist));
                }
                return;
            }
            setPlaylist(known);
        }
        // Checked after the lookup, so an empty list, or none at all, ends in an ERROR broadcast.
        // Past this point, index 0 is always valid.
        if (playlist == null || playlist.size() == 0)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }

        // Example: with 3 items, a TRACK_INDEX of 5, or a missing one read as -1, falls back to
        // the list's current index, say 1. If that is not valid either, 0 is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index))
            index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index))
            index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same sound, compared by normalized uri, is not restarted: a paused one resumes and a
        // playing or preparing one is left alone. When stopped, the item is always loaded anew.
        if (playbackState != State.Stopped && AudioItem.isSame(item, currentItem))
        {
            if (playbackState == State.Paused)
                resume();
            return;
        }
        playItem(item, intent.getStringExtra(EXTRA_TITLE));
    }

    /**
     * Plays the intent's data uri: a remote address (from the cache when a copy is there) or a
     * file. extra.TITLE names it.
     */
    void playUrl(Intent intent)
    {
        Uri data = intent.getData();
        if (data == null)
            return;
        String url = data.toString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title falls back to the url itself. Only http and https become REMOTE, and any other
        // uri is played as a FILE, so playItem never reads this item from the assets.
        AudioItem item = new AudioItem(title != null ? title : url, url, "",
                AudioItem.isRemoteUri(url) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE);
        playItem(item, null);
    }

    /**
     * Pauses playback, or a track still preparing, keeping the position. With abandonFocus the
     * audio focus is given up too (a pause by the user or for good); without it the focus request
     * stays, so a transient loss can be followed by the gain that resumes.
     */
    void pause(boolean abandonFocus)
    {
        // Pausing the player also needs the controller to allow PAUSE; otherwise a Playing state
        // is left as it is.
        if (playbackState == State.Playing && mediaPlayer.canPerform(MediaPlayerController.Operation.PAUSE))
        {
            mediaPlayer.pause();
            keepPosition(mediaPlayer.getCurrentPosition());
            setState(State.Paused);
            // The service leaves the foreground but keeps its notification. The notification is
            // then redrawn with the plain title, without the playing suffix that resume adds.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification(getCurrentTitle()));
        }
        else if (playbackState == State.Preparing)
        {
            // Nothing has started yet: the listener's onPrepared sees Paused and leaves the
            // prepared track waiting.
            setState(State.Paused);
        }
        if (abandonFocus)
        {
            // Cleared before abandoning, so a later focus gain does not undo a pause the user
            // asked for.
            audioFocusHelper.resumeOnGain = false;
            abandonFocus();
        }
    }

    void pauseIfPlaying()
    {
        if (isPlaying())
            pause(true);
    }

    /**
     * Resumes a paused track; the intent is the command that asked for it.
     */
    void playIfPaused(Intent intent)
    {
        // The intent is not read; only a paused service resumes.
        if (isPaused())
            resume();
    }

    /**
     * Stops playback and releases the track; the position reached is kept as the last position.
     */
    void stop()
    {
        // Read before reset, since after reset there is no track to ask. A result of -1 leaves the
        // last position as it was.
        int position = getCurrentPosition();
        if (position != -1)
            keepPosition(position);
        mediaPlayer.reset();
        audioFocusHelper.resumeOnGain = false;
        abandonFocus();
        stopForeground(true);
        // Stopped is broadcast before onPlaybackStop and stopSelf. stopSelf ends the service only
        // once no clients are still bound.
        setState(State.Stopped);
        onPlaybackStop();
        stopSelf();
    }

    /**
     * Stops and sets the last position back to the start.
     */
    void stopAndReset()
    {
        stop();
        // Runs after stop and overwrites the position that stop kept with 0, both in the service
        // and in the list.
        keepPosition(0);
    }

    /**
     * Plays the next track of the list; at the end of a list that does not repeat, the current
     * track goes on. When stopped, only the list's index moves and STATE_CHANGED is sent again.
     */
    void skip()
    {
        if (playlist == null)
            return;
        int index = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (isStopped())
            setState(State.Stopped);
        else if (index != -1)
            playItem(playlist.getItem(index), null);
    }

    /**
     * Plays the track before in the list (the first track again at the start). When stopped,
     * only the list's index moves and STATE_CHANGED is sent again.
     */
    void rewind()
    {
        if (playlist == null)
            return;
        int index = playlist.previous();
        if (isStopped())
            setState(State.Stopped);
        else if (index != -1)
            playItem(playlist.getItem(index), null);
    }

    /**
     * Called when the track is prepared: it starts playing.
     */
    public void onPrepared(MediaPlayer player)
    {
        // Public and overridable; the player listener calls it only while the state is still
        // Preparing.
        resume();
    }

    /**
     * Requests audio focus, starts the player and sets the state Playing.
     */
    void startPlayback()
    {
        // The player is started even when focus is refused; audioFocus then stays NO_FOCUS, and
        // the next start asks again.
        requestFocus();
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * Starts a paused or prepared track; one still preparing starts once it is prepared.
     */
    void resume()
    {
        // A track not yet prepared cannot start, so the state goes back to Preparing and the
        // listener's onPrepared starts it later. This also undoes a pause made while preparing.
        if (!mediaPlayer.canPerform(MediaPlayerController.Operation.START))
        {
            setState(State.Preparing);
            return;
        }
        // The service is put in the foreground before starting, with the title and the localized
        // playing text, such as "Song (playing)".
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Sets the state and broadcasts STATE_CHANGED with the state's name and the player type.
     */
    void setState(State state)
    {
        playbackState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels by name, such as "Playing", so receivers compare against the State
        // names.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the text in the service's foreground notification.
     */
    void updateNotification(String text)
    {
        // startForeground both posts the notification under NOTIFICATION_ID and puts the service
        // back in the foreground after a pause.
        startForeground(NOTIFICATION_ID, buildNotification(text));
    }

    boolean isPlaying()
    {
        return playbackState == State.Playing;
    }

    boolean isPaused()
    {
        return playbackState == State.Paused;
    }

    boolean isStopped()
    {
        return playbackState == State.Stopped;
    }

    /**
     * True when the current item plays from the network rather than from a file.
     */
    boolean isStreaming()
    {
        return streaming;
    }

    /**
     * Position in the current track in milliseconds, or -1 when no track is loaded.
     */
    int getCurrentPosition()
    {
        // The Stopped state is checked first, so a reset player is never asked for its position.
        if (playbackState == State.Stopped || !mediaPlayer.canPerform(MediaPlayerController.Operation.GET_POSITION))
            return -1;
        return mediaPlayer.getCurrentPosition();
    }

    int getLastPosition()
    {
        return lastPosition;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    boolean hasNowPlaying()
    {
        // currentItem stays set after a stop, so the state is checked too.
        return currentItem != null && playbackState != State.Stopped;
    }

    /**
     * The current title with the item's album and artist when known, such as "Song (Album,
     * Band)"; the no_track text when there is no item.
     */
    String getNowPlayingText()
    {
        if (currentItem == null)
            return getString(R.string.no_track);
        StringBuilder details = new StringBuilder();
        // Example: album "Live" and no artist give "Song (Live)"; neither gives just "Song".
        for (String part : new String[] { currentItem.album, currentItem.artist })
        {
            if (part != null && part.length() > 0)
                details.append(details.length() > 0 ? ", " : "").append(part);
        }
        return details.length() > 0 ? getCurrentTitle() + " (" + details + ")" : getCurrentTitle();
    }

    String getCurrentTitle()
    {
        return currentTitle;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        // Replaces the list without touching the player, so the current item may not be in the new
        // list.
        this.playlist = playlist;
    }

    /**
     * With continuous play on, the next track of the list follows the one that ended.
     */
    void setContinuousPlay(boolean continuousPlay)
    {
        this.continuousPlay = continuousPlay;
    }

    /**
     * Sets the repeat mode of the list the service holds.
     */
    void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Stored in the list, so a newer copy taken by takePlaylist brings its own repeat mode.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called when a playlist has been loaded: running services playing the same list take the
     * newer copy, and a PLAY waiting for the list is played.
     */
    static void onPlaylistLoaded(Playlist list)
    {
        offerPlaylist(list);
    }

    /**
     * Called when a playlist has been expanded, like onPlaylistLoaded.
     */
    static void onPlaylistExpanded(Playlist list)
    {
        offerPlaylist(list);
    }

    /**
     * The playlist manager calls from its worker thread; the services take the list on the main
     * thread.
     */
    private static void offerPlaylist(final Playlist list)
    {
        // Stored at once, so findPlaylist in a service started later, or before the posted
        // runnable runs, can still find it.
        offeredPlaylist = list;
        // Posted to the main looper because liveServices is only used on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                for (AudioService service : liveServices)
                    service.takePlaylist(list);
            }
        });
    }

    /**
     * The list with the id that the playlist manager holds or handed over last, or null.
     */
    private static Playlist findPlaylist(String id)
    {
        // The manager's loaded list is checked first, then the last offered one; ids must match
        // exactly.
        Playlist loaded = Audio34578_PlaylistManager.getLoadedPlaylist();
        if (loaded != null && id.equals(loaded.id))
            return loaded;
        Playlist offered = offeredPlaylist;
        if (offered != null && id.equals(offered.id))
            return offered;
        return null;
    }

    /**
     * Plays a PLAY that waited for this list, or replaces the list held by a newer copy of it,
     * keeping the current item (found in the new copy) and the last position.
     */
    private void takePlaylist(Playlist list)
    {
        // A waiting PLAY comes first: the list is taken and the PLAY replayed, and that PLAY now
        // finds its id equal to the held list's.
        if (pendingPlayIntent != null && list.id != null
                && list.id.equals(pendingPlayIntent.getStringExtra(EXTRA_PLAYLIST_ID)))
        {
            Intent intent = pendingPlayIntent;
            pendingPlayIntent = null;
            setPlaylist(list);
            play(intent);
            return;
        }
        // Otherwise, only a different object that playlist.matches accepts replaces the held list;
        // any other list is ignored.
        if (playlist == null || playlist == list || !playlist.matches(list))
            return;
        AudioItem current = currentItem != null ? currentItem : playlist.getCurrentItem();
        if (current != null)
        {
            int index = -1;
            // The first item of the new copy with the same normalized uri becomes the current one;
            // -1 is passed on when none matches.
            for (int i = 0; i < list.size() && index == -1; i++)
            {
                if (AudioItem.isSame(current, list.getItem(i)))
                    index = i;
            }
            list.setCurrentIndex(index);
            // The service's last position moves to the new copy, even when its item was not found.
            list.lastPosition = lastPosition;
        }
        playlist = list;
    }

    /**
     * Loads the item into the player and prepares it; onPrepared starts it. A packaged sound is
     * read from the assets under the list's audio folder, a remote item from its cached copy when
     * there is one, else streamed like a live stream.
     */
    private void playItem(AudioItem item, String title)
    {
        // The player is reset first, so any earlier track stops before the new source is set. The
        // fields are updated before loading, so after a failure currentItem still names the item
        // that failed.
        mediaPlayer.reset();
        currentItem = item;
        // A non-empty title given here, such as extra.TITLE of a PLAY intent, wins over the item's
        // own title.
        currentTitle = title != null && title.length() > 0 ? title : item.title;
        streaming = false;
        String source = item.uri;
        try
        {
            if (item.trackType == AudioItem.TrackType.ASSET)
            {
                // Reads playlist.audioFolder, so an asset item needs a list; playUrl never builds
                // ASSET items.
                source = item.getAssetPath(playlist.audioFolder);
                AssetFileDescriptor afd = getAssets().openFd(source);
                try
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // Closed in finally, whether or not setDataSource succeeded.
                    afd.close();
                }
            }
            else
            {
                if (item.trackType == AudioItem.TrackType.REMOTE)
                {
                    // A cached copy whose file still exists is played instead of the address;
                    // otherwise the remote item streams.
                    String cachedPath = getCachedPath(item.uri);
                    if (cachedPath != null)
                        source = cachedPath;
                    else
                        streaming = true;
                }
                else if (item.trackType == AudioItem.TrackType.LIVE_STREAM)
                {
                    streaming = true;
                }
                // FILE items and streams are set from their uri string; a remote item with a
                // cached copy uses the copy's path.
                mediaPlayer.setDataSource(source);
            }
        }
        catch (IOException ex)
        {
            fail();
            return;
        }
        // The attributes follow getMode, so a subclass's mode applies to the player too.
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        onSourceChanged(source);
        broadcastTrackChanged();
        // Preparing is set before prepareAsync, so the listener's onPrepared, which checks for it,
        // starts the track.
        setState(State.Preparing);
        if (streaming)
            onBufferingStart();
        mediaPlayer.prepareAsync();
    }

    /**
     * The path of the cached copy of a remote item when the shared cache has it and the file is
     * there, else null.
     */
    private static String getCachedPath(String uri)
    {
        // Only the map under the shared cache file name is used; when AudioCacheService returns
        // null, every remote item streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isCached(uri))
        {
            String path = cacheMap.getPath(uri);
            // Checked on disk, so a copy deleted outside the map falls back to streaming.
            if (path != null && new File(path).exists())
                return path;
        }
        return null;
    }

    /**
     * A track ended: it plays again with repeat ONE_TRACK; the next track follows with continuous
     * play or repeat ALL_TRACKS; otherwise, or past the end of the list, playback stops.
     */
    private void trackEnded()
    {
        Playlist.RepeatMode mode = getRepeatMode();
        // ONE_TRACK restarts the finished track in place, without reloading it or asking the list.
        if (mode == Playlist.RepeatMode.ONE_TRACK)
        {
            startPlayback();
            return;
        }
        if (playlist != null && (continuousPlay || mode == Playlist.RepeatMode.ALL_TRACKS))
        {
            // TRACK_ENDED is the reason given for an automatic advance, while skip passes MANUAL.
            int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            if (index != -1)
            {
                playItem(playlist.getItem(index), null);
                return;
            }
        }
        // Unlike a plain stop, this also sets the kept position back to 0.
        stopAndReset();
    }

    /**
     * The track could not be played: the player is reset, the service stops and says so in an
     * ERROR broadcast.
     */
    private void fail()
    {
        // Unlike stop, the position is not kept, and the error hook and the ERROR broadcast follow
        // the Stopped state.
        mediaPlayer.reset();
        audioFocusHelper.resumeOnGain = false;
        abandonFocus();
        stopForeground(true);
        setState(State.Stopped);
        onPlaybackError();
        broadcastError(getString(R.string.error_could_not_get_selected_item));
        stopSelf();
    }

    private void keepPosition(int position)
    {
        // Kept both in the service and, when there is one, in the list, so the list carries its
        // own position.
        lastPosition = position;
        if (playlist != null)
            playlist.lastPosition = position;
    }

    private Notification buildNotification(String text)
    {
        // setOnlyAlertOnce keeps repeated updates of the same notification from alerting again.
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .build();
    }

    private void broadcastTrackChanged()
    {
        // Sent as two broadcasts: first the plain title, then the full now-playing text with album
        // and artist.
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TITLE, getCurrentTitle());
        broadcastManager.sendBroadcast(intent);

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.addCategory(Intent.CATEGORY_DEFAULT);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called with the path or address a track is loaded from. */
    protected void onSourceChanged(String source)
    {
    }

    /** Called when a track is prepared, with its title and length in milliseconds. */
    protected void onTrackChanged(String track, long trackLength)
    {
    }

    /**
     * Called when a stream starts loading, and again whenever the player reports that buffering
     * has started.
     */
    protected void onBufferingStart()
    {
    }

    /**
     * Called when a prepared stream is ready, and again whenever the player reports that buffering
     * has ended.
     */
    protected void onBufferingEnd()
    {
    }

    /** Called when playback has stopped. */
    protected void onPlaybackStop()
    {
    }

    /** Called when a track could not be played. */
    protected void onPlaybackError()
    {
    }
}
