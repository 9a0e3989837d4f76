/*
 * Keeps the in-memory audio cache map for one named cache file and drives downloads, deletions,
 * saves and loads of that map by starting other services with intents. It then follows their
 * progress through local broadcasts, which four inner receivers turn into updates of the map, the
 * pending-download set and the active-download count. It re-announces each outcome as its own
 * AudioCache broadcast. A static registry shared by every instance maps cache file names to maps,
 * so a map can be handed to the saver or loader by name alone. Receivers are registered in
 * onCreate and removed in onDestroy, which then saves the map if it changed. The foreground
 * notification stays up while the active-download count is above zero.
 */
package com.mivorio.dev230101.app308461;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PendingTask so bound clients can call the download, delete and flag methods directly;
 * the same download and delete work is also reachable through onStartCommand actions.
 */
public class AudioCacheService extends Service implements PendingTask {

    /**
     * Registry of maps keyed by cache file name, shared by every instance through the static
     * helpers. It stays null until the first registerCacheMap call, so each reader checks for null
     * first. ConcurrentHashMap rejects null keys and values, which is why both helpers filter
     * those out before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * First constructor argument of every AudioCacheMap this service creates, in onCreate, in
     * switchToFile and in the field initializer.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance. Because onUnbind returns true,
        // later binds reach onRebind instead of onBind.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Handles results from AudioCacheSaver. Only results whose FILENAME extra equals
     * savingFileName are acted on, so a late result for an older save is ignored. Each of the
     * three outcomes clears savingFileName, which lets startSaving accept that name again. Each
     * outcome then starts any load that was put off in pendingLoadName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime moves only on a confirmed save, so after a cancel or an error
                    // hasChangesSinceSave stays true and the next saveIfChanged tries again. It
                    // moves to the time the save started, so a change made while it was writing
                    // still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Listeners hear about the save before savingFileName is cleared and any
                    // queued load starts.
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null &&
                            pendingLoadName.length() > 0) {
                        // loadCache clears pendingLoadName itself when it starts the load. The
                        // clear below also covers the case where loadCache returned early because
                        // that same file was already loading.
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone, so the changes still count as
                    // unsaved.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null &&
                            pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The error broadcast carries an empty EXTRA_FILE, so listeners cannot tell
                    // which file failed to save.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null &&
                            pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which finishes downloads that were handed off
     * because they belonged to a cache file other than the current one. Keys are item keys, not
     * file names. A SAVED result is broadcast as downloaded whether or not the key is pending. The
     * active count only moves for keys in the pending set, because only those were counted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.PATH");
                    // The autoplay intent fires before any bookkeeping. A CanceledException is
                    // swallowed so a dead PendingIntent cannot stop the downloaded broadcast.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key that is not pending still gets the downloaded broadcast below, but it
                    // leaves the count and the notification alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set goes back to null. addPendingDownload builds a new
                                // one on demand, and isPending treats null as empty.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        // The count goes up once for every download() call that gets past the
                        // pending check, and down once for every pending item that finishes and
                        // for every such call that returns without starting a download.
                        // Clamping at zero keeps extra finish events from driving it negative. At
                        // zero the cache is saved if it changed and the notification is taken
                        // down.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast of its own; it only releases the pending
                // entry and the count.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as a cancel, and no error broadcast goes out for an update
                // failure.
                String key = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader in two modes. In merge-and-delete mode another file's
     * map is folded into the current one and that file is removed. In the normal mode a finished
     * load of the current file becomes the live map. CANCELLED and ERROR results only matter for
     * the name held in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // Example: current file "b", loaded file "a". The map registered as "a"
                    // absorbs the entries of the live map, becomes the live map, is registered as
                    // "b", file "a" is deleted and flagged not-found, and "a" leaves the registry.
                    if (intent.getBooleanExtra(
                            "com.mivorio.dev230101.app308461.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheMap oldMap = null;
                        // Loading the current file in this mode is a no-op. oldMap stays null, so
                        // nothing is broadcast and the method returns.
                        if (!fileName.equals(currentFileName)) {
                            oldMap = AudioCacheService.getCacheMap(fileName);
                            // The loaded map is found only through the registry. If nothing is
                            // registered under that name, nothing changes and nothing is
                            // announced.
                            if (oldMap != null) {
                                // The adopted map takes this service's listeners, so its status
                                // changes and delete results reach the broadcasts.
                                oldMap.deleteListener = deleteListener;
                                oldMap.statusListener = statusListener;
                                if (oldMap != cacheMap && cacheMap != null) {
                                    oldMap.mergeFrom(cacheMap);
                                }
                                cacheMap = oldMap;
                                // The adopted map replaces the live one under currentFileName, so
                                // later saves of the current file write the merged entries.
                                registerCacheMap(currentFileName, cacheMap);
                                // delete the old file
                                File file = getFileStreamPath(fileName);
                                // The path is taken now because the deletion runs asynchronously
                                // through FileDeleter.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                            // the result of this deletion is not reported
                                        }
                                    }).execute(path);
                                }
                                // The flag lives in shared preferences, so wasNotFound reports
                                // this name as missing from then on.
                                AudioCacheService.markNotFound(
                                        AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    // Dropping the old name means getCacheMap for it returns null
                                    // and the merged map stays reachable only under the current
                                    // name.
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }

                        // Bumping lastChangeTime makes hasChangesSinceSave true, so the next
                        // saveIfChanged writes the merged map.
                        if (oldMap != null) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A normal load is applied only when it is for the file currently in use; a
                    // result for any other name is not acted on here.
                    if (fileName.equals(currentFileName)) {
                        // switchToFile finds the map the loader registered under this name and
                        // merges the previous live entries into it. This keeps items that changed
                        // while the load was running.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // The merge counts as a change, so the combined map is saved on the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, after the broadcast, so a new load of this name is
                        // accepted only once this one is fully handled.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                // Only the load in flight can be cancelled; results for other names are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                // A missing file in merge-and-delete mode is only recorded through markNotFound,
                // which ignores a null or empty name. The caller gets no error broadcast.
                if (intent.getBooleanExtra(
                        "com.mivorio.dev230101.app308461.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev230101.app308461.extra.FILENAME");
                // Merge-and-delete errors are dropped without any broadcast or state change.
                if (intent.getBooleanExtra(
                        "com.mivorio.dev230101.app308461.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. matched is true when the AUDIO_CACHE_FILENAME extra, which
     * download() stamps with currentFileName, still names the file in use. An unmatched event is
     * still applied to the live map when the map already holds that URI. Finish events release the
     * pending entry and the active count only for matched or pending URIs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(
                    "com.mivorio.dev230101.app308461.extra.AUDIO_CACHE_FILENAME");
            // A null extra makes matched false rather than failing.
            boolean matched = (fileName != null && fileName.equals(currentFileName));
            if ("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                // The live map is read without a null check here; cacheMap is non-null only while
                // the service is alive, and the receiver is unregistered in onDestroy before the
                // field is cleared.
                if (fromUri != null && fromUri.length() > 0 && (matched ||
                        cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The set ignores duplicates, so a URI that download() already added is
                    // counted once. The active count is not raised here.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This starts a new if-chain rather than continuing the one above. An intent has one
            // action, so at most one branch of the two chains runs.
            if ("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matched || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // The item is flagged cached before its status changes. The status
                        // listener then stamps lastChangeTime, so the next saveIfChanged persists
                        // both.
                        cacheMap.setCached(fromUri, true /* is cached */);
                        cacheMap.setStatus(fromUri,
                                CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Taken before the pending entry is removed, since isPending would be
                        // false afterwards and the count would never come down.
                        boolean wasPending = matched || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Unmatched, non-pending completions were never counted, so they leave the
                        // count and the notification alone.
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A finished download stamped for a different cache file is handed to
                    // AudioCacheUpdater so it can be recorded against that file. If the live map
                    // also holds the URI, both the local update above and this handoff happen.
                    if (!matched) {
                        String toPath = intent.getStringExtra(
                                EXTRA_TO_PATH);
                        // All three strings must be non-empty, because the updater is addressed by
                        // file name, key and path.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent audioCacheUpdaterIntent = new Intent("com.mivorio.dev230101.app308461.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras are copied first, and the three puts below
                                // overwrite any same-named values. Autoplay flags and intents
                                // therefore travel with the handoff.
                                audioCacheUpdaterIntent.putExtras(intent.getExtras());
                            }
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev230101.app308461.extra.AUDIO_CACHE_FILENAME", fileName);
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev230101.app308461.extra.KEY", fromUri);
                            audioCacheUpdaterIntent.putExtra("com.mivorio.dev230101.app308461.extra.PATH", toPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // Android O and later and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, audioCacheUpdaterIntent);

                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matched || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev230101.app308461.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.mivorio.dev230101.app308461.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Example: "/data/x/cache/a.mp3" gives "a.mp3". With no '/' the last '\\' is
                    // tried. With neither, the whole path is used. A null path leaves the text
                    // empty.
                    String toFileName = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            toFileName = toPath.substring(slash + 1);
                        } else {
                            toFileName = toPath;
                        }
                    }

                    // The shared builder keeps the text and progress it is given here until they
                    // are set again. Both byte counts default to 0 when their extras are absent.
                    Notification notification = getNotificationBuilder().setContentText(toFileName).setProgress((int) length, (int) progress, false).build();
                    // The same id as the startForeground call, so this update replaces the
                    // foreground notification's content.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev230101.app308461.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matched || cacheMap.contains(fromUri))) {
                    // The CANCELLED status goes to the map even for unmatched, non-pending URIs,
                    // but only pending or matched ones release the count.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (matched || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app308461.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (matched || cacheMap.contains(fromUri))) {
                    // A non-empty message travels in the EXTRA_FILE slot of the error broadcast.
                    // broadcastErrorMessage instead uses ERROR_MESSAGE for the text and EXTRA_FILE
                    // for the key.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, errorMessage);
                        localBroadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (matched || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The cache file whose map is live in cacheMap. It starts empty and is set by switchToFile,
     * and it is the default for save and load commands. download() stamps it on each download
     * intent.
     */
    String currentFileName = "";
    /**
     * A load to run once the current save reports back. Each receiver that consumes it resets it
     * to empty.
     */
    private String pendingLoadName = "";
    /**
     * The name of the load in flight, used by loadCache to refuse a duplicate start and by the
     * loader receiver to match results. It is null until onCreate sets it to empty.
     */
    private String loadingFileName;
    /**
     * The name of the save in flight, used by startSaving to refuse a duplicate start and by the
     * saver receiver to match results. It is null until onCreate sets it to empty.
     */
    private String savingFileName;
    /**
     * When set, it gets each status change after the local broadcast has gone out.
     */
    private StatusListener externalListener;
    LocalBroadcastManager localBroadcaster;
    /**
     * Wall-clock milliseconds. lastChangeTime is stamped by status changes and loads,
     * saveStartTime when a save starts, and lastSaveTime is copied from saveStartTime on a
     * confirmed save.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was started or reported as downloading and has not finished. It is null
     * whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * The number of download() calls, past the pending check, that still hold the foreground
     * notification. It is clamped at zero, and reaching zero triggers a conditional save and
     * stopForeground(true).
     */
    private int activeDownloadCount;

    /**
     * Each call must be balanced by exactly one decrement on a finish event or an early-return
     * path. Otherwise the notification either stays up or is dropped while work is still running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the live map under currentFileName only when something changed. startSaving returns
     * without doing anything for an empty name or while that file is already saving.
     */
    private void saveIfChanged() {
        if (hasChangesSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasChangesSinceSave() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 give true. A save started at 6000 and
        // confirmed sets lastSaveTime to 6000, which makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so setters called on it later carry over into the next build.
     * download() resets the content text to "" for that reason. The channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and dropped to null when emptied elsewhere, so every reader goes
     * through isPending or a null check.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Makes the map registered for fileName the live map. If none is registered, an empty map is
     * created, registered and filled by a background load; its LOADED result comes back through
     * the loader receiver. With merge set, the previous live map's entries are merged into the
     * registered map before it takes over.
     */
    final void switchToFile(String fileName, boolean merge) {
        AudioCacheMap registeredMap = AudioCacheService.getCacheMap(fileName);
        // The map left behind stays in the registry, so it stops calling back into this service.
        if (cacheMap != null && cacheMap != registeredMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            // The load reports back asynchronously, after currentFileName below has been set, so
            // the loader receiver sees the name as current.
            loadCache(fileName);
        } else {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusListener;
            if (merge) {
                // Merging a map into itself is skipped, which covers the case where the live map
                // is already the registered one.
                if (cacheMap != null && registeredMap != cacheMap) {
                    registeredMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = registeredMap;
        }
        // Set last, after the live map is in place, so nothing sees the new name paired with the
        // old map.
        currentFileName = fileName;
    }

    /**
     * Writes true under key "notfound_" plus the name in the "AudioCacheService" preferences.
     * Example: "a" becomes "notfound_a". apply() writes to disk asynchronously, and a null or
     * empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName,
                            true).apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false when it is absent. The name must be
     * non-null, because length() is called on it, and an empty name always gives false.
     */
    static boolean wasNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" +
                        fileName, false);
            }
        }
        return notFound;
    }

    /**
     * Passed to each AudioCacheMap this service creates and moved onto any map it adopts, so
     * delete results from the map become DELETED or error broadcasts.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public void onDeleteResult(String key, String path,
                                           boolean deleted) {
                    if (deleted) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * Java runs field initializers in textual order, so deleteListener above must already be
     * assigned when this map is built. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(
            getDefaultCacheSize(),
            deleteListener);
    /**
     * Each status change stamps lastChangeTime, which makes hasChangesSinceSave true. It then
     * broadcasts the change and forwards it to externalListener.
     */
    private StatusListener statusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String key,
                                            CacheItem.CacheItemStatus status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChange(key, status);
                    if (externalListener != null) {
                        externalListener.onStatusChanged(key, status);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();

        // One LocalBroadcastManager is used both to receive the helper services' results and to
        // send this service's own broadcasts, all within this process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is low-importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or EMPTY map is replaced with a fresh one, so the receivers and PendingTask
        // methods have a map to write into from the start.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(
                    getDefaultCacheSize(),
                    deleteListener);
        }
        // Attached here rather than in the field initializer, so status changes broadcast only
        // after localBroadcaster exists.
        cacheMap.statusListener = statusListener;

        // The null checks keep each receiver from being registered twice on one instance.
        // onDestroy nulls the fields again after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver,
                    filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver,
                    filter);
            // Empty rather than null from here on, so the saver receiver's equals check has a
            // value to compare with.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver,
                    filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver,
                    filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the map is being detached below.
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must come before cacheMap is cleared, because startSaving ignores a null map and
        // the unsaved changes would be lost.
        saveIfChanged();

        if (cacheMap != null) {
            // The map can stay in the static registry after the service dies, so its listeners are
            // cut to stop callbacks into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, for later binds.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Every path returns START_NOT_STICKY, so the
        // system does not restart the service for these commands after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(
                    "com.mivorio.dev230101.app308461.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. If that is empty too,
            // saveCache reaches startSaving, which does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null &&
                        currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    EXTRA_ONLY_IF_CHANGED, false);
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // when hasChangesSinceSave is true.
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(fileName);
            }
            return Service.START_NOT_STICKY;
        }
        if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(
                    "com.mivorio.dev230101.app308461.extra.FILENAME");
            // Same fallback as for saves; loadCache ignores an empty result.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null &&
                        currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
            return Service.START_NOT_STICKY;
        }
        // SET_ITEM and START only bring the service up; neither changes any state here.
        if (action.equals(ACTION_SET_ITEM)) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals(ACTION_DOWNLOAD)) {
            // OVERWRITE defaults to false, and the autoplay intent is forwarded as a PendingIntent
            // parcelable.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.mivorio.dev230101.app308461.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            return Service.START_NOT_STICKY;
        }
        if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(
                    EXTRA_FROM_URI));
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Returns without starting anything for an empty name, a null map, or a name that is already
     * saving. Only the name goes into the intent, so the map is first registered under that name
     * in the static registry.
     */
    private void startSaving(String fileName,
                             AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0 ||
                cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, cacheMap);
        intent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", fileName);
        // Marking the name before the service starts means a second request for it is refused
        // until the saver reports back.
        savingFileName = fileName;
        // Recorded before the saver starts. A confirmed save copies this into lastSaveTime, so
        // changes made during the write stay newer and still count.
        saveStartTime = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * A null map removes the entry, and an empty or null name is ignored. The registry is created
     * on first use.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                cacheMaps.put(fileName, cacheMap);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    @Override
    public final void updateProgressStatus(String key, int progress,
                                            CacheItem.CacheItemStatus status) {
        // PendingTask updates are dropped once onDestroy has cleared the map.
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void updateStatus(String key, CacheItem.CacheItemStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean isCached) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(key, isCached);
        }
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A queued download never overwrites, never autoplays and carries no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A duplicate request returns before the notification and the count are touched, so the
        // URI stays counted once.
        if (isPending(fromUri)) {
            return true;
        }

        // The notification is shown and the active count raised before any check. Calls that then
        // return early because the item is already cached, there is no network, or the URI is
        // empty lower it again.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Unless overwrite is set, a cached item whose file still exists is served from the
            // cache. If the file is gone, the code falls through to a fresh download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                    // The already-cached path gives back the count it took above, and reaching
                    // zero takes the notification down.
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // The download is started only when NetworkChecker reports a connection; otherwise
            // control drops to the decrement below and the call returns false.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                File dir
                        = new File(cacheMap.getDirectory());
                // The directory is created before the file name is assigned, so the downloader has
                // a folder to write into. The result of mkdirs is not checked.
                dir.mkdirs();
                String path = cacheMap.createFileName(fromUri);
                // The item's file name is stored first, so the TO_PATH read back from getPath
                // below is the new location.
                cacheMap.setFileName(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH,
                        cacheMap.getPath(fromUri));
                intent.putExtra("com.mivorio.dev230101.app308461.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamping the current file name lets the downloader receiver decide later whether
                // the result belongs to the live map or must go to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev230101.app308461.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev230101.app308461.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                            autoplayIntent);
                }
                // The overwrite argument only decides whether the cached shortcut above is
                // skipped; the downloader always receives false.
                intent.putExtra("com.mivorio.dev230101.app308461.extra.OVERWRITE",
                        false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev230101.app308461.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Marked pending only after the downloader is started. The raised count stays up
                // until a DOWNLOADED, CANCELLED or ERROR event for this URI brings it down.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached for a null map, an empty URI or no network: the count taken above is returned
        // and false is reported.
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean deleteCachedFile(final String fileName) {
        // The callback keeps the map it was started for, as onDestroy clears the field.
        final AudioCacheMap cacheMap = this.cacheMap;
        // Deletion needs a live map, a non-empty key, an available network and a cached item. It
        // returns true for any cached item, even one with no path, and false otherwise.
        if (cacheMap != null &&
                fileName != null &&
                fileName.length() > 0 &&
                NetworkChecker.isAvailable() &&
                cacheMap.isCached(fileName)) {
            final String path = cacheMap.getPath(fileName);
            if (path != null && path.length() > 0) {
                // An existing file is deleted asynchronously and reported through broadcasts. A
                // file that is already gone is only unflagged, with no DELETED broadcast.
                if (new File(path).exists()) {
                    new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onFileDeleted(boolean deleted) {
                            if (deleted) {
                                // On success the item stays in the map, marked not cached and
                                // READY, so it can be downloaded again.
                                cacheMap.setCached(fileName, false);
                                cacheMap.setStatus(fileName,
                                        CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fileName, path);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cacheMap.setCached(fileName, false);
                    cacheMap.setStatus(fileName,
                            CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // Empty string once onDestroy has cleared the map.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getCachedPath(String itemId) {
        return cacheMap != null ?
                cacheMap.getPath(itemId) : "";
    }

    public final String getCachedName(String itemId) {
        return cacheMap != null ?
                cacheMap.getName(itemId) : "";
    }

    @Override
    public final boolean isCached(String itemId) {
        return cacheMap != null ?
                cacheMap.isCached(itemId) : false;
    }

    @Override
    public final boolean hasItem(String itemId) {
        return cacheMap != null ?
                cacheMap.contains(itemId) : false;
    }

    public final CacheItem getCacheItem(String itemId) {
        // Falls back to CacheItem.empty() rather than null once the map is gone.
        return cacheMap != null ?
                cacheMap.getItem(itemId) :
                CacheItem.empty();
    }


    /**
     * Refuses an empty name or a name that is already loading. loadingFileName is set before the
     * start so a repeat call made meanwhile is refused; the loader receiver clears it when the
     * result for that name arrives.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0 ||
                fileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load that matches the deferred name consumes it, so the saver receiver does not start
        // it a second time.
        if (fileName.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * The status travels as the enum constant's name() string and the item key as EXTRA_FILE.
     */
    private void broadcastStatusChange(String key,
                                       CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                EXTRA_STATUS, status.name());
        intent.putExtra(
                EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error not tied to a particular item.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the FileDownloader error path, the text goes in ERROR_MESSAGE and the key in
        // EXTRA_FILE.
        intent.putExtra("com.mivorio.dev230101.app308461.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app308461.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final boolean isPending(String key) {
        // False for a null key or while the set is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    //region Broadcast strings
    public static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app308461.AudioCache.broadcast.CANCELLED";
    //endregion

    private static final String EXTRA_STATUS =
            "com.mivorio.dev230101.app308461.extra.STATUS";
    /**
     * FROM_URI and TO_PATH are read from incoming FileDownloader events and written into both the
     * download request and this service's own broadcasts.
     */
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev230101.app308461.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
            "com.mivorio.dev230101.app308461.extra.TO_PATH";
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.mivorio.dev230101.app308461.extra.ONLY_IF_CHANGED";
    static final String EXTRA_FILE =
            "com.mivorio.dev230101.app308461.extra.FILE";

    /**
     * The actions that onStartCommand compares against; any other action is accepted and ignored.
     */
    private static final String ACTION_START =
            "com.mivorio.dev230101.app308461.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD =
            "com.mivorio.dev230101.app308461.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.mivorio.dev230101.app308461.AudioCache.action.DELETE";
    private static final String ACTION_SET_ITEM =
            "com.mivorio.dev230101.app308461.AudioCache.action.SET_ITEM";
    private static final String ACTION_SAVE_CACHE =
            "com.mivorio.dev230101.app308461.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE =
            "com.mivorio.dev230101.app308461.AudioCache.action.LOAD_CACHE";

    /**
     * The autoplay extras are read from start commands and downloader results, and they travel
     * with the download request and any handoff to AudioCacheUpdater.
     */
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev230101.app308461.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev230101.app308461.extra.AUTOPLAY_INTENT";
}
