/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Results go out as local broadcasts, and a status is saved in SharedPreferences so the static
 * helpers can query it without a service instance. Loading reads a file through a PlaylistLoader,
 * checks its age and keeps the result in the static loadedPlaylist. Expanding rebuilds that
 * playlist with tracks from four string-array resources and can save it afterwards; saving writes
 * loadedPlaylist to a file. A cancel intent is caught in onStartCommand on the main thread, which
 * sets flags that onHandleIntent checks after each step.
 */
package com.mivorio.dev230101.app308461;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each start intent and hands them one by one to a single worker thread, so
 * only one action runs at a time while main-thread callbacks can still touch the fields below.
 */
public class Audio34578_PlaylistManager extends IntentService
{
    /**
     * These action strings pick the branch in onHandleIntent, except CANCEL, which onStartCommand
     * acts on before the intent is queued.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.SAVE";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_TRACK_AGE_MILLISECS =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.FILENAME";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int; it applies only to a
     * LOAD intent that carries no max-age extra.
     */
    private static final long DEFAULT_MAX_TRACK_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String PKG = "com.mivorio.dev230101.app308461";
    private static final String THIS_CLASS_NAME = "Audio34578.PlaylistManager";
    /**
     * SharedPreferences file shared by saveStatus and the static readStatus, so both must build
     * the same name.
     */
    private static final String PREFS_GROUP = PKG + "." + THIS_CLASS_NAME;
    private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND set it, and EXPAND and SAVE read
	 * it, so those two depend on an earlier load or on setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

    /**
     * The four resource id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.STATUS";
    private static final String ACTION_CANCEL = "com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev230101.app308461.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            PKG + "." + THIS_CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PKG + "." + THIS_CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PKG + "." + THIS_CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PKG + "." +  THIS_CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PKG + "." +  THIS_CLASS_NAME + ".broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast method relies on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * setStatus mirrors this field into preferences; broadcastError and the NOT_LOADED broadcast
     * read it, so callers set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while the
     * worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this instance
     * and any later LOAD or EXPAND it handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Puts a max age of 0, which turns off the staleness check, so the file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio34578_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_TRACK_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when it ends FRESH; otherwise returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING, or with the status left unchanged when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxTrackAgeMillisecs)
    {
        Playlist ret = null;
        // Kept in the field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        try
        {
            // Read before the load, so the age is measured from when the request started rather
            // than when reading ended.
            long nowMillisecs = System.currentTimeMillis();

            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
            {
                long ageMillisecs = nowMillisecs - loader.timestampMillis;
                // With the default max of 86,400,000 and a timestamp 90,000,000 ms old, the age
                // exceeds the max and the status becomes STALE; a timestamp later than now gives a
                // negative age and is also stale.
                if (maxTrackAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxTrackAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                    ret = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before the caller sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(ret);
                }
            }
            else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED)
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Returns UNKNOWN when no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    public static String getPrefix()
    {
        return PREFS_GROUP + ".";
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE will use.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty name, skips straight to ERROR_SAVING with an error
     * broadcast; an IOException from the save takes the same path.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        boolean okToSave = playlist != null && fileName != null && !"".equals(fileName);
        if (okToSave)
        {
            // SAVING is set before the loader field is replaced, so onDestroy leaves this loader
            // alone.
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist to be written, replacing any loader left
            // from a load.
            loader = new Playlist.PlaylistLoader(playlist);

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                okToSave = false;
            }
        }

        if (!okToSave)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field first, then saves the status so the static queries see it.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String playlistFileName)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes at once and returns only after the value is stored, so static readers see the
     * new status right after setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_GROUP, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so each caller sets the failure or cancel status before
     * calling this.
     */
    private void broadcastError(String playlistFileName, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null)
            localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expand isExpanding, isLoading and
     * isSaving all return true.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio34578_PlaylistManager()
    {
        super("Audio34578_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader field holds the save loader, so it is not cancelled; otherwise
        // only a PENDING or RUNNING loader is marked cancelled and finished states are kept.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                        || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status, but only while it is pending or running.
        if (builder != null)
        {
            if (builder.state == Playlist.PlaylistBuilder.BuildState.PENDING
                    || builder.state == Playlist.PlaylistBuilder.BuildState.RUNNING)
            {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Saved before any work, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; createLoadIntent always supplies 0.
                final long maxTrackAgeMillisecs = intent.getLongExtra(EXTRA_MAX_TRACK_AGE_MILLISECS, DEFAULT_MAX_TRACK_AGE_MILLISECS);
                boolean ok = fileName != null && !"".equals(fileName);
                if (ok)
                {
                    Playlist playlist = loadPlaylist(fileName, maxTrackAgeMillisecs);
                    // Checks the cancel flag, the loader and the builder field, which may still
                    // hold a builder from an earlier EXPAND in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (builder == null || !builder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        else
                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING
                            // from loadPlaylist.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
                else
                {
                    // A missing or empty file name ends the load here without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist taken at the start of the expand.
                final Playlist rawPlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (rawPlaylist != null)
                {
                    playlistId = rawPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check, so if the save flag is set,
                    // savePlaylist gets a null name and reports ERROR_SAVING.
                    boolean saveWhenFinishedExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rawPlaylist.id);
                    }
                    else
                    {
                        Resources rsrc = getResources();
                        if (rsrc != null)
                        {
                            // Stored in the field so a cancel can reach it; metadata is copied
                            // from the loaded playlist and the tracks come from the four resource
                            // arrays.
                            builder = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);
                            final String[] files = rsrc.getStringArray(filesResId);
                            final String[] titles = rsrc.getStringArray(titlesResId);
                            final String[] descriptions = rsrc.getStringArray(descriptionsResId);
                            final String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                            builder.title = rawPlaylist.title;
                            builder.description = rawPlaylist.description;
                            builder.category = rawPlaylist.category;
                            builder.imagePath = rawPlaylist.imagePath;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A builder cancelled during the build turns the result into
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so receivers and a later SAVE see it.
                            loadedPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);

                            // Runs after the expanded broadcast, so receivers hear of the
                            // expansion before the saved or error broadcast.
                            if (saveWhenFinishedExpanding)
                                savePlaylist(playlist, fileName);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set here so onDestroy skips the loader even before savePlaylist runs.
                setStatus(PlaylistStatus.SAVING);
                final Playlist rawPlaylist = loadedPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(rawPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as the intent arrives, so the cancel reaches a loader or builder
        // the worker is busy with. stopSelf then stops the service, and super still queues the
        // cancel intent, which onHandleIntent ignores.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (builder != null)
                builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
