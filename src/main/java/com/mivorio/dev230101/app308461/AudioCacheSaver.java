/*
 * A background service that saves one registered cache map to private storage per start intent and
 * reports the outcome by local broadcast. Each start first puts the service in the foreground with
 * a notification. The shared startForeground helper is also used by AudioCacheUpdater, with its
 * own notification id.
 */
package com.mivorio.dev230101.app308461;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of that name and broadcasts SAVED, ERROR (no such map, or the write failed) or CANCELLED, each
 * with FILENAME. It runs as a foreground service, since it is started by startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev230101.app308461.extra.FILENAME";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev230101.app308461.AudioCacheSaver.broadcast.CANCELLED";
    /**
     * Differs from AudioCacheUpdater's 3 and AudioService's 1, so the notifications of services
     * running together do not replace each other.
     */
    private static final int NOTIFICATION_ID = 2;

    /**
     * Set on the main thread by onDestroy, read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Makes service a foreground service with a small notification on the "audio_cache" channel
     * that AudioCacheService creates.
     */
    static void startForeground(Service service, int notificationId) {
        // setShowWhen(false) hides the timestamp, and CATEGORY_SERVICE marks the notification as a
        // running background task.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent for
        // onHandleIntent. The foreground notification is therefore in place while each save is
        // still waiting its turn.
        startForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        // Nothing is registered under this name, so there is nothing to write; this is reported as
        // ERROR, like a failed write.
        if (map == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            // MODE_PRIVATE replaces any earlier contents of the file. Try-with-resources closes
            // the stream after writeTo has flushed it.
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on here, unlike AudioCacheLoader and AudioCacheUpdater, which
        // copy every extra of the start intent.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
