/*
 * Robolectric tests that run the screen, its cache service and the downloader against a local HTTP
 * server, then check item statuses, files on disk, the saved cache maps read straight from the
 * files directory, and the request count. startServer starts a fresh server for each test and
 * stopServer stops it. The latches and the counter are instance fields, so the new instance JUnit
 * makes for each test resets them. Most tests start with openWithRemoteList, act through menu(),
 * command() or direct intents, and let the queued work finish before asserting.
 */
package com.mivorio.dev230101.app308461;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mivorio.dev230101.app308461.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefix for the intent actions and extras that the tests build by name.
     */
    private static final String PKG = "com.mivorio.dev230101.app308461.";
    /**
     * Cache map file names: the tests expect the screen to use SHARED and to merge OLD into it
     * once, deleting OLD afterwards.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String OLD = "Audio34578_cache.dat";
    /**
     * The only body the server ever sends, whatever the path; downloaded files are compared with
     * it byte for byte.
     */
    private static final byte[] BODY = "OggS sound".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down when slow.ogg is requested, so a test knows that download is under way before
     * it acts.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow.ogg handler until counted down; the handler gives up after 10 seconds, so a
     * failing test cannot block the server forever.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts the requests the server receives, so a test can prove that a cached, cancelled or
     * offline item was never fetched.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private ActivityController<Audio34578> controller;
    private Audio34578 screen;
    private AudioCacheService cache;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex ->
        {
            String path = ex.getRequestURI().getPath();
            hits.incrementAndGet();
            // page.ogg is labelled text/html and every other path audio/ogg; the tests expect the
            // HTML answer to end in ERROR.
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.ogg") ? "text/html; charset=utf-8" : "audio/ogg");
            // Only missing.ogg gets 404. A length of 0 tells HttpServer the body size is unknown,
            // so the body is sent chunked.
            ex.sendResponseHeaders(path.equals("/missing.ogg") ? 404 : 200, 0);
            // The wait comes after sendResponseHeaders, so only slow.ogg's body is held back.
            if (path.equals("/slow.ogg"))
            {
                requested.countDown();
                try
                {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException ignored)
                {
                }
            }
            ex.getResponseBody().write(BODY);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        // Releasing first lets a handler still waiting on slow.ogg finish; stop(0) then closes the
        // server with no grace delay.
        release.countDown();
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void open()
    {
        // Keeps the controller for lifecycle steps, plus the screen and the cache service that the
        // assertions read.
        controller = Host.openScreen();
        screen = controller.get();
        cache = Host.service(AudioCacheService.class);
    }

    /** Opens the screen and lets the playlist manager hand it a list of the server's sounds. */
    private void openWithRemoteList() throws IOException
    {
        open();
        // Rows 0 to 3 are a, missing, page and slow, in that order; the row arguments given to
        // menu() follow this order, as the checks show.
        String[] uris = { url("a.ogg"), url("missing.ogg"), url("page.ogg"), url("slow.ogg") };
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio34578/playlist_0", "Audio34578");
        // The one URL array fills all three string arrays, and every track is typed remote.
        builder.addTracks(uris, uris, uris, new String[] { "remote", "remote", "remote", "remote" });
        new Playlist.PlaylistLoader(builder.build()).save(screen, "Audio34578_playlist.json");
        Intent load = new Intent(PKG + "Audio34578.PlaylistManager.action.LOAD", null, screen, Audio34578_PlaylistManager.class);
        load.putExtra(PKG + "PlaylistManager.extra.FILENAME", "Audio34578_playlist.json");
        load.putExtra(PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        screen.startService(load);
        Host.pump();
    }

    private void menu(int group, int row)
    {
        // The menu item's id is the row and its group id is the one given.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // onContextItemSelected must return true, so a choice the screen does not handle fails the
        // test at once.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void command(String action, String extra, String value)
    {
        // Both the action and the extra key are built from PKG, so command("DOWNLOAD", "FROM_URI",
        // u) sends AudioCache.action.DOWNLOAD with extra.FROM_URI set to u.
        screen.startService(new Intent(PKG + "AudioCache.action." + action, null, screen, AudioCacheService.class)
                .putExtra(PKG + "extra." + extra, value));
        Host.pump();
    }

    private void writeMap(String fileName, String key, boolean downloaded) throws IOException
    {
        // The same 10 is passed to readFrom when maps are read back.
        AudioCacheMap map = new AudioCacheMap(10, null);
        // gone.ogg is never created, so a true cached flag points at a file that is absent from
        // disk.
        map.setFileName(key, "gone.ogg");
        map.setCached(key, downloaded);
        Files.write(app.getFileStreamPath(fileName).toPath(), bytes(map));
    }

    private AudioCacheMap readMap(String fileName) throws IOException
    {
        // Reads the bytes on disk, not the service's in-memory map, so a check here proves a save
        // took place.
        return AudioCacheMap.readFrom(new ByteArrayInputStream(Files.readAllBytes(app.getFileStreamPath(fileName).toPath())), 10);
    }

    private static byte[] bytes(AudioCacheMap map) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void downloadEndsWithTheFileDownloadedAndCachedAndIsNotFetchedAgain() throws IOException
    {
        openWithRemoteList();
        String uri = url("a.ogg");
        // Row 0 is a.ogg; pumping lets the download and the save of the map finish before the
        // checks run.
        menu(12, 0);
        Host.pump();
        assertEquals(CacheItemStatus.DOWNLOADED, cache.cacheMap.getStatus(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getCachedPath(uri)).toPath()));
        assertTrue(readMap(SHARED).isCached(uri));

        // Choosing the same row again must not fetch again: hits stays at 1 and the status moves
        // from DOWNLOADED to READY.
        menu(12, 0);
        Host.pump();
        assertEquals(1, hits.get());
        assertEquals(CacheItemStatus.READY, cache.cacheMap.getStatus(uri));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInError() throws IOException
    {
        openWithRemoteList();
        // Rows 1 and 2 are the 404 and the HTML answer; both must end in ERROR and leave no
        // partial file at the cache path.
        menu(12, 1);
        menu(12, 2);
        Host.pump();
        for (String uri : new String[] { url("missing.ogg"), url("page.ogg") })
        {
            assertEquals(CacheItemStatus.ERROR, cache.cacheMap.getStatus(uri));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        // Both cancel tests share cancelRunningDownload: this one cancels through the menu on row
        // 3 (slow.ogg), the other sends a CANCEL intent with no extras to the downloader.
        cancelRunningDownload(() -> menu(13, 3));
    }

    @Test
    public void cancelWithNoExtrasStopsWhateverIsRunning() throws Exception
    {
        cancelRunningDownload(() -> screen.startService(new Intent(PKG + "FileDownloader.action.CANCEL", null, screen, FileDownloader.class)));
    }

    private void cancelRunningDownload(Runnable cancel) throws Exception
    {
        openWithRemoteList();
        String uri = url("slow.ogg");
        menu(12, 3);
        Host.deliver();
        // Waiting on requested makes sure the download is blocked on the server's held body before
        // the cancel is sent.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // IntentService keeps its worker looper in the private mServiceLooper field; joining that
        // thread later means the download has really ended when the checks run.
        Thread worker = ((Looper) ReflectionHelpers.getField(Host.service(FileDownloader.class), "mServiceLooper")).getThread();
        cancel.run();
        Host.deliver();
        // The body is released only after the cancel is delivered, so the downloader meets the
        // cancel mid-transfer; it must then end CANCELLED, uncached and with no file.
        release.countDown();
        worker.join(10000);
        Host.pump();
        assertEquals(CacheItemStatus.CANCELLED, cache.cacheMap.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadCancelsItWhenItsTurnComes() throws Exception
    {
        openWithRemoteList();
        menu(12, 3);
        Host.deliver();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // a.ogg is queued behind the blocked slow.ogg and cancelled before its turn; releasing
        // slow.ogg then lets the queue go on.
        menu(12, 0);
        Host.deliver();
        menu(13, 0);
        Host.deliver();
        release.countDown();
        Host.pump();
        assertEquals(CacheItemStatus.CANCELLED, cache.cacheMap.getStatus(url("a.ogg")));
        assertFalse(new File(cache.getCachedPath(url("a.ogg"))).exists());
        assertEquals(CacheItemStatus.DOWNLOADED, cache.cacheMap.getStatus(url("slow.ogg")));
        // One hit means only slow.ogg was requested, so the cancelled a.ogg was skipped without a
        // fetch.
        assertEquals(1, hits.get());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyWhenTheDownloadEnds() throws IOException
    {
        openWithRemoteList();
        // This choice on row 0 must leave AudioService playing a.ogg from the cached copy rather
        // than streaming it.
        menu(11, 0);
        Host.pump();
        AudioService audio = Host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(url("a.ogg"), audio.getCurrentItem().uri);
    }

    @Test
    public void downloadAndPlayOfACachedSoundPlaysItWithoutFetchingAgain() throws IOException
    {
        openWithRemoteList();
        menu(12, 0);
        Host.pump();
        // The same choice on a row that is already cached must make no request, record READY in
        // the saved map, and take the cache service out of the foreground.
        menu(11, 0);
        Host.pump();
        AudioService audio = Host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(1, hits.get());
        assertEquals(CacheItemStatus.READY, readMap(SHARED).getStatus(url("a.ogg")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWhileOfflineFetchesNothingAndTakesItsNotificationDown() throws IOException
    {
        openWithRemoteList();
        // Clearing the active network makes the device look offline; the download must then make
        // no request and still drop the foreground notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(12, 0);
        Host.pump();
        assertEquals(0, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheCacheIsBeingSavedIsSavedNextTime() throws Exception
    {
        open();
        // Starts a save of the shared map, which the saver service runs on its own worker.
        cache.saveCache(SHARED);
        Host.deliver();
        // Waits for the saver to write the file, leaving its SAVED result on the main looper.
        Looper saver = (Looper) ReflectionHelpers.getField(Host.service(AudioCacheSaver.class), "mServiceLooper");
        while (!shadowOf(saver).isIdle())
            Thread.sleep(1);
        Thread.sleep(5);
        // This change comes after the file was written, so the first read-back must not find
        // late.ogg.
        cache.updateStatus("late.ogg", CacheItemStatus.READY);
        Host.pump();
        assertFalse(readMap(SHARED).contains("late.ogg"));
        // late.ogg appearing after a save limited by ONLY_IF_CHANGED shows that the late update
        // was still counted as a change.
        screen.startService(new Intent(PKG + "AudioCache.action.SAVE_CACHE", null, screen, AudioCacheService.class)
                .putExtra(PKG + "extra.ONLY_IF_CHANGED", true));
        Host.pump();
        assertTrue(readMap(SHARED).contains("late.ogg"));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedStillClearsTheFlag() throws IOException
    {
        openWithRemoteList();
        String uri = url("a.ogg");
        menu(12, 0);
        Host.pump();
        File file = new File(cache.getCachedPath(uri));
        // The delete is requested and the cache service destroyed before pump lets the delete run,
        // so its result must reach the map that getCacheMap returns even with no live service.
        menu(19, 0);
        cache.onDestroy();
        Host.pump();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCacheMap(SHARED).isCached(uri));
    }

    @Test
    public void resetProgressStopsThePlayingRowAndDeleteRemovesTheFileAndTheFlag() throws IOException
    {
        openWithRemoteList();
        String uri = url("a.ogg");
        menu(12, 0);
        Host.pump();
        // Progress 60 gives the reset below something to clear back to 0.
        cache.updateProgress(uri, 60);
        // Clicking row 0 starts the soundboard player, which the reset must then stop.
        Host.row(screen, 0).performClick();
        Host.pump();
        SoundboardService player = Host.service(SoundboardService.class);
        assertTrue(player.isPlaying());

        menu(18, 0);
        Host.pump();
        assertTrue(player.isStopped());
        assertEquals(0, cache.getCacheItem(uri).progress);

        File file = new File(cache.getCachedPath(uri));
        // Deleting removes the file and the cached flag but keeps the item, now READY.
        menu(19, 0);
        Host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItemStatus.READY, cache.cacheMap.getStatus(uri));
    }

    @Test
    public void cacheCommandsDownloadSaveAndLoadTheMapBackEqual() throws IOException
    {
        open();
        // command pumps after sending, so the download has finished before isCached is checked.
        command("DOWNLOAD", "FROM_URI", url("a.ogg"));
        assertTrue(cache.isCached(url("a.ogg")));
        command("SAVE_CACHE", "FILENAME", "copy.dat");
        command("LOAD_CACHE", "FILENAME", "copy.dat");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("copy.dat");
        // The loaded map is a different object that serialises to the same bytes, so the save and
        // load together lose nothing.
        assertNotSame(cache.cacheMap, loaded);
        assertArrayEquals(bytes(cache.cacheMap), bytes(loaded));
    }

    @Test
    public void screenSwitchesToTheSharedCacheAndMergesItsOldFileOnce() throws IOException
    {
        // SHARED holds one uncached item from another host and OLD one cached server item; opening
        // the screen must merge OLD into SHARED and delete OLD.
        writeMap(SHARED, "http://x/shared.ogg", false);
        writeMap(OLD, url("a.ogg"), true);

        openWithRemoteList();
        assertEquals(SHARED, cache.currentFileName);
        // The service's map and the static getCacheMap lookup for SHARED must be the same object.
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap(SHARED));
        assertTrue(cache.hasItem("http://x/shared.ogg"));
        assertTrue(cache.hasItem(url("a.ogg")));
        assertFalse(app.getFileStreamPath(OLD).exists());

        // An OLD file written after the first merge is left alone through a restart: b.ogg is not
        // added and the file stays.
        writeMap(OLD, url("b.ogg"), false);
        controller.pause().stop().restart().resume();
        Host.pump();
        assertFalse(cache.hasItem(url("b.ogg")));
        assertTrue(app.getFileStreamPath(OLD).exists());
    }

    @Test
    public void openingSyncsTheSavedCacheStatesOfTheShippedAndTheLoadedList() throws IOException
    {
        // A saved map with stale states: cached flags pointing at the missing gone.ogg, two
        // PLAYING items and one QUEUED item.
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : new String[] { "beep.ogg", url("page.ogg") })
        {
            map.setFileName(key, "gone.ogg");
            map.setCached(key, true);
        }
        map.setStatus("chirp.ogg", CacheItemStatus.PLAYING);
        map.setStatus(url("missing.ogg"), CacheItemStatus.PLAYING);
        map.setStatus(url("a.ogg"), CacheItemStatus.QUEUED);
        Files.write(app.getFileStreamPath(SHARED).toPath(), bytes(map));

        openWithRemoteList();
        // Opening must clear cached flags whose file is absent, turn PLAYING into STOPPED and
        // leave the QUEUED a.ogg DOWNLOADED, for both bare names and server URLs.
        assertFalse(cache.isCached("beep.ogg"));
        assertFalse(cache.isCached(url("page.ogg")));
        assertEquals(CacheItemStatus.STOPPED, cache.cacheMap.getStatus("chirp.ogg"));
        assertEquals(CacheItemStatus.STOPPED, cache.cacheMap.getStatus(url("missing.ogg")));
        assertEquals(CacheItemStatus.DOWNLOADED, cache.cacheMap.getStatus(url("a.ogg")));
    }

    @Test
    public void downloadForAnotherCacheFileKeepsAnExistingFileAndUpdatesThatFilesMap() throws IOException
    {
        open();
        writeMap("other.dat", url("b.ogg"), false);
        File kept = new File(app.getFilesDir(), "kept.ogg");
        // An existing target file, which the first download must keep.
        Files.write(kept.toPath(), "kept".getBytes());

        Intent download = new Intent(screen, FileDownloader.class);
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, url("a.ogg"));
        download.putExtra(AudioCacheService.EXTRA_TO_PATH, kept.getAbsolutePath());
        // With OVERWRITE false and the target present, no request is made and the file keeps its
        // bytes. other.dat still marks a.ogg cached and DOWNLOADED under the name kept.ogg and
        // keeps its b.ogg entry, while the screen's own cache gains nothing.
        download.putExtra(PKG + "extra.OVERWRITE", false);
        download.putExtra(PKG + "extra.AUDIO_CACHE_FILENAME", "other.dat");
        screen.startService(download);
        Host.pump();
        assertEquals(0, hits.get());
        assertArrayEquals("kept".getBytes(), Files.readAllBytes(kept.toPath()));
        AudioCacheMap other = readMap("other.dat");
        assertTrue(other.isCached(url("a.ogg")));
        assertEquals(CacheItemStatus.DOWNLOADED, other.getStatus(url("a.ogg")));
        assertEquals("kept.ogg", other.getName(url("a.ogg")));
        assertTrue(other.contains(url("b.ogg")));
        assertFalse(cache.hasItem(url("a.ogg")));

        // The same intent with OVERWRITE true replaces the file with the server's body.
        download.putExtra(PKG + "extra.OVERWRITE", true);
        screen.startService(download);
        Host.pump();
        assertArrayEquals(BODY, Files.readAllBytes(kept.toPath()));

        // When the target is a directory, the file is written inside it under the URL's last
        // segment, a.ogg.
        download.putExtra(AudioCacheService.EXTRA_TO_PATH, app.getFilesDir().getAbsolutePath());
        screen.startService(download);
        Host.pump();
        assertArrayEquals(BODY, Files.readAllBytes(new File(app.getFilesDir(), "a.ogg").toPath()));
    }
}
