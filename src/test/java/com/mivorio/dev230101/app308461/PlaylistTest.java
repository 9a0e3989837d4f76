/*
 * Exercises Audio34578_PlaylistManager's load, expand, save and cancel actions through the local
 * broadcasts it sends and the status it stores in shared preferences, along with Playlist's
 * advance rules and its save and load round trip. @Before records every manager broadcast in heard
 * as its short name plus an optional status; assertHeard compares that record and then clears it.
 * openMidLoad rebuilds the screen as if a load were in progress, so tests can check what the
 * finished load shows and how later restarts reload or expand again.
 */
package com.mivorio.dev230101.app308461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Name of a file in the app's files directory, resolved with getFileStreamPath.
     */
    private static final String FILE = "Audio34578_playlist.json";
    private static final String ID = "Audio34578/playlist_0";
    private static final String MANAGER = "com.mivorio.dev230101.app308461.Audio34578.PlaylistManager";
    private static final String EXTRA = "com.mivorio.dev230101.app308461.PlaylistManager.extra.";
    /**
     * One day in milliseconds, the maximum age passed with LOAD; a file the test has just saved is
     * fresh by this limit.
     */
    private static final long DAY = 86400000L;
    /**
     * Titles that expansion produces from the resource arrays, as the asserts expect.
     */
    private static final List<String> ARRAYS = Arrays.asList("Beep", "Chirp", "Buzz");

    private final List<String> heard = new ArrayList<>();
    private Application app;

    @Before
    public void listen()
    {
        app = RuntimeEnvironment.getApplication();
        // Installed before registering, because a new process clears LocalBroadcastManager's
        // instance; the receiver must go into the fresh instance.
        Host.install();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(MANAGER + ".broadcast." + name);
        // An intent filter only matches when the filter holds every category the intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT still arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // ".broadcast." is 11 characters, so the part after it is kept; the ERROR
                // broadcast with status ERROR_SAVING is recorded as "ERROR:ERROR_SAVING".
                heard.add(intent.getAction().substring(MANAGER.length() + 11) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    private Intent manager(String action)
    {
        return new Intent(MANAGER + ".action." + action, null, app, Audio34578_PlaylistManager.class);
    }

    private Intent load(long maxAgeMillis)
    {
        return manager("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private static Playlist list(String... titles)
    {
        String[] files = new String[titles.length];
        // Every track points to beep.ogg; only the titles differ.
        Arrays.fill(files, "beep.ogg");
        return new Playlist.PlaylistBuilder(ID, "Audio34578").addTracks(files, titles, null, null).build();
    }

    private void save(String... titles) throws IOException
    {
        new Playlist.PlaylistLoader(list(titles)).save(app, FILE);
    }

    private Playlist saved() throws IOException
    {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        return new Playlist(loader, app);
    }

    private static List<String> shown(Audio34578 screen)
    {
        List<String> titles = new ArrayList<>();
        RecyclerView view = screen.findViewById(R.id.recycler);
        for (int i = 0; i < view.getAdapter().getItemCount(); i++)
            titles.add(((TextView) Host.row(screen, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private PlaylistStatus status()
    {
        return Audio34578_PlaylistManager.readStatus(app);
    }

    private void setStatus(String status)
    {
        // commit writes synchronously, so the status is stored before the screen or the manager
        // reads it.
        app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status).commit();
    }

    private void assertHeard(String... broadcasts)
    {
        assertEquals(Arrays.asList(broadcasts), heard);
        // Cleared so the next assertHeard sees only the broadcasts sent after this one.
        heard.clear();
    }

    /** A screen recreated while its load runs, as the manager's stored LOADING says; the load then brings "One", "Two". */
    private ActivityController<Audio34578> openMidLoad() throws IOException
    {
        Host.install();
        // Stored before the screen is built, so the screen created from the saved-state bundle
        // finds LOADING; the file and the LOAD start come after.
        setStatus("LOADING");
        Bundle state = new Bundle();
        state.putBoolean("PlaylistIsExpandable", true);
        state.putBoolean("NeedRefreshAction", true);
        ActivityController<Audio34578> controller = Robolectric.buildActivity(Audio34578.class).setup(state);
        save("One", "Two");
        app.startService(load(DAY));
        Host.pump();
        return controller;
    }

    @Test
    public void freshFileIsLoadedShownAndSavedBack() throws IOException
    {
        Audio34578 screen = openMidLoad().get();
        assertHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("One", "Two"), shown(screen));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void staleMissingOrUnreadableFileIsExpandedFromTheArraysAndSaved() throws IOException
    {
        Audio34578 screen = Host.openScreen().get();
        File file = app.getFileStreamPath(FILE);
        save("Old");
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // savedMillis is rewritten to 1000, far older than DAY, so the load reports the file as
        // STALE.
        Files.write(file.toPath(), json.replaceFirst("\"savedMillis\":\\d+", "\"savedMillis\":1000").getBytes(StandardCharsets.UTF_8));
        expectExpansion(screen, "STALE");

        assertTrue(file.delete());
        expectExpansion(screen, "NOT_FOUND");

        // Truncated JSON that cannot be parsed yields ERROR_LOADING.
        Files.write(file.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
        expectExpansion(screen, "ERROR_LOADING");
    }

    private void expectExpansion(Audio34578 screen, String why) throws IOException
    {
        screen.startService(load(DAY));
        Host.pump();
        // Each failed load is followed by an expansion from the arrays and a save, so the file is
        // valid again for the next case.
        assertHeard("PLAYLIST_NOT_LOADED:" + why, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = saved();
        assertEquals(ID, saved.id);
        assertEquals(ARRAYS.size(), saved.size());
        assertEquals("Buzz", saved.getItem(2).title);
    }

    @Test
    public void saveWithoutFileNameAndCancelDuringLoadEndInTheirErrors() throws IOException
    {
        Host.install();
        // A playlist is loaded, but SAVE is sent with no FILENAME extra, which ends in
        // ERROR_SAVING.
        Audio34578_PlaylistManager.setLoadedPlaylist(list("Unsaved"));
        app.startService(manager("SAVE"));
        Host.pump();
        assertHeard("ERROR:ERROR_SAVING");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        save("Fresh");
        Audio34578_PlaylistManager service = Host.service(Audio34578_PlaylistManager.class);
        // The paused worker holds LOAD back until CANCEL has run on the main thread, as when a cancel lands mid-load.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
        worker.pause();
        // Called directly, outside Host.deliver, so Host's start-id record is left alone; ids 1
        // and 2 are given here.
        service.onStartCommand(load(DAY), 0, 1);
        service.onStartCommand(manager("CANCEL"), 0, 2);
        worker.unPause();
        Host.pump();
        assertHeard("ERROR:CANCELLED_LOADING");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode()
    {
        Playlist list = list("A", "B", "C");
        list.setCurrentIndex(2);
        // At the last index with no repeat, a track end returns -1 and leaves the index at 2.
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 when the track ends, but a manual advance wraps to 0.
        assertEquals(2, list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index 2 to 0 when the track ends.
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void loadedListEqualsTheSavedOne() throws IOException
    {
        // The four arrays are read in parallel: files, titles, descriptions and track types;
        // Remote has no type.
        Playlist list = new Playlist.PlaylistBuilder(ID, "Audio34578").addTracks(new String[] {"beep.ogg", "https://h/a.mp3", "https://h/live"},
                new String[] {"Beep", "Remote", "Live"}, new String[] {"High", "", "On air"}, new String[] {"asset", null, "live_stream"}).build();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.activityClassName = Audio34578.class.getName();
        list.audioFolder = "sounds";
        list.setCurrentIndex(1);
        list.items.get(1).artist = "Someone";
        new Playlist.PlaylistLoader(list).save(app, FILE);

        Playlist loaded = saved();
        // Compared as text built from the fields, since the check needs field values rather than
        // object identity.
        assertEquals(describe(list), describe(loaded));
        // The loaded list records the absolute path it was read from.
        assertEquals(app.getFileStreamPath(FILE).getAbsolutePath(), loaded.sourceFile);
    }

    private static String describe(Playlist list)
    {
        String text = Arrays.asList(list.id, list.name, list.repeatMode, list.shuffleMode, list.sortOrder, list.audioFolder,
                list.activityClassName, list.getCurrentIndex()).toString();
        for (AudioItem item : list.items)
            text += Arrays.asList(item.title, item.uri, item.description, item.trackType, item.artist);
        return text;
    }

    @Test
    public void refreshMenuReExpandsWithAProgressActionView() throws IOException
    {
        Audio34578 screen = openMidLoad().get();
        // Drops the broadcasts from openMidLoad so only the refresh's broadcasts are checked.
        heard.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        // Pumping runs the expansion, after which the progress action view collapses.
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertHeard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(ARRAYS, shown(screen));
    }

    @Test
    public void expandHandsTheExpandedListToTheServiceHoldingThatList()
    {
        SoundboardService service = Host.service(SoundboardService.class);
        // The service holds a list with the same ID as the loaded one, so expansion replaces its
        // one-item list with the three expanded items.
        service.setPlaylist(list("Old"));
        Audio34578_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(ID, "Audio34578").build());
        app.startService(manager("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio34578_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio34578_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio34578_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio34578_track_types));
        Host.pump();
        assertHeard("PLAYLIST_EXPANDED");
        assertEquals(ARRAYS.size(), service.getPlaylist().size());
    }

    @Test
    public void onRestartReloadsOrReExpandsByTheStoredStatus() throws IOException
    {
        ActivityController<Audio34578> controller = openMidLoad();
        heard.clear();
        // Stopping the screen makes the manager save the list.
        controller.pause().stop();
        Host.pump();
        assertHeard("PLAYLIST_SAVED");
        // The file is changed while the screen is stopped; with SAVED stored, restarting loads
        // "Changed" from the file.
        save("Changed");
        controller.restart().resume();
        Host.pump();
        assertHeard("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(Arrays.asList("Changed"), shown(controller.get()));

        controller.pause().stop();
        Host.pump();
        // With EXPANDED stored, restarting expands from the arrays again instead of loading the
        // file.
        setStatus("EXPANDED");
        heard.clear();
        controller.restart().resume();
        Host.pump();
        assertHeard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(ARRAYS, shown(controller.get()));
    }
}
