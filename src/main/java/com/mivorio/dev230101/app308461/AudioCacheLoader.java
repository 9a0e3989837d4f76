/*
 * A background service that loads one saved cache map per start intent, on the IntentService
 * worker thread, and announces the outcome through LocalBroadcastManager. The map is read with the
 * default cache size as its capacity. Unless the service was destroyed meanwhile, it is handed to
 * AudioCacheService, so other code can fetch it by file name.
 */
package com.mivorio.dev230101.app308461;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved cache map from the app's private file named by FILENAME, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
 * each with the start intent's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app308461.extra.FILENAME";
    private static final String BROADCAST_LOADED =
            "com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app308461.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * Set on the main thread by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Try-with-resources closes the stream on every path. FileNotFoundException must be caught
        // before IOException because it is a subclass, so a missing file gets its own broadcast
        // rather than ERROR.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap map = AudioCacheMap.readFrom(in, AudioCacheService.getDefaultCacheSize());
            // Checked after the read, so a map read while the service was being destroyed is
            // dropped rather than registered.
            if (cancelled) {
                result = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                result = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so receivers can tell which file and which
        // request the result belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
