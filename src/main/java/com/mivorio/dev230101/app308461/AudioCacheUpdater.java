/*
 * A background service that records a finished download in a cache file's map and writes the whole
 * map back to that file, one start intent at a time on its worker thread. Like AudioCacheSaver, it
 * enters the foreground on each start. Like the other cache services, it reports the outcome by
 * local broadcast.
 */
package com.mivorio.dev230101.app308461;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache map of another cache file,
 * AUDIO_CACHE_FILENAME, and saves that map to its file. The map is the one registered with
 * AudioCacheService under that name, else the one read from the file, else a new one. It then
 * broadcasts SAVED, ERROR or CANCELLED with every extra of the start intent (KEY, PATH and those
 * of the original download, such as AUTOPLAY and AUTOPLAY_INTENT). It runs as a foreground
 * service, since it is started by startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.mivorio.dev230101.app308461.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev230101.app308461.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev230101.app308461.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev230101.app308461.extra.PATH";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app308461.AudioCacheUpdater.broadcast.CANCELLED";
    private static final int NOTIFICATION_ID = 3;

    /**
     * Set on the main thread by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // When no map is registered, the file is read. A missing file gives a fresh map. A
            // file that cannot be read, such as one of another version, ends in ERROR without
            // anything being written.
            if (map == null) {
                try (InputStream in = openFileInput(fileName)) {
                    map = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Checked before any change, so a destroyed service leaves both the map and the file
            // untouched.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                // The status is set last because setStatus is the only one of the three calls that
                // tells statusListener, which then sees the file name and the downloaded flag
                // already in place. When the map is the registered one, the change is also visible
                // in memory at once.
                map.setFileName(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // The whole map is rewritten, and try-with-resources closes the stream; a failed
                // write or close ends in ERROR.
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
