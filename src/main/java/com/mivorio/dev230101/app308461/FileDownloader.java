/*
 * Downloads files in a background IntentService, one queued intent at a time, and reports each
 * stage as a local broadcast that carries the request's own extras. Download intents are queued by
 * onStartCommand and run in onHandleIntent, which checks queued cancels, calls downloadFile, and
 * then sends a cancelled or downloaded broadcast. downloadFile holds a wifi lock and hands the
 * transfer to DownloadHelper with a DownloadProgress listener. Cancel intents are acted on at once
 * in onStartCommand on the main thread, which shares the current URI, timestamp and cancel flags
 * with the worker thread through volatile fields and a concurrent map.
 */
package com.mivorio.dev230101.app308461;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * URI and timestamp of the download now running, written by onHandleIntent on the worker
     * thread and read by onStartCommand on the main thread to match a cancel; volatile so those
     * reads see the latest write.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after downloadFile
     * returns.
     */
    private volatile boolean cancelled;
    /** Cancel timestamps of queued downloads, by URI, applied when their turn comes. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Listener of the current transfer; cancel paths set its own flag so that its next onProgress
     * call returns true.
     */
    DownloadProgress downloadTask;
    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so every broadcast
     * method can rely on it.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Returns the target file, or null when an argument is null or the transfer throws IOException
     * (after an ERROR broadcast). An existing file with overwrite false is returned as it is, with
     * no DOWNLOADING broadcast and no transfer. IllegalArgumentException escapes when no name can
     * be found for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent) {
        File tofile;

        if (fromUri == null || toPath == null)
            return null;

        tofile = new File(toPath);
        if (tofile.isDirectory()) {
            // A directory target gets a file name guessed from the URI alone, since no content
            // disposition or MIME type is passed.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            tofile = new File(tofile, filename);
        }

        // Check if the file exists already
        if (!overwrite && tofile.exists())
            return tofile;

        // Get wifi lock, if possible
        WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filepathTo = tofile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras go in first, so the FROM_URI and TO_PATH written after them
            // override same-named extras; TO_PATH becomes the resolved absolute path.
            if (originalIntent != null)
                broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev230101.app308461.extra.TO_PATH", filepathTo);
            broadcaster.sendBroadcast(broadcast);

            // A fresh listener per download, holding a copy of the request intent, replaces the
            // previous one, so cancel flags set on it reach only this transfer.
            downloadTask = new DownloadProgress(fromUri, new Intent(originalIntent));
            DownloadHelper.download(fromUri, tofile, acceptHeader, unacceptableContentTypes, downloadTask);
            return tofile;
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught; the caller still checks cancelled afterwards, so a
            // cancelled transfer that also threw sends both ERROR and CANCELLED.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success and failure alike; isHeld covers the case where acquire threw.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Sends CANCELLED with all extras of the given intent, then FROM_URI on top; from
     * onStartCommand that intent is the cancel request, from onHandleIntent it is the download
     * request.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", fromUri);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sends ERROR with the request's extras plus the URI and message; used for missing parameters
     * and for IOException from the transfer.
     */
    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcast.putExtras(originalIntent);
        broadcast.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev230101.app308461.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer before teardown so its next progress callback reports a
        // cancel, and onHandleIntent then sends CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (downloadTask != null)
            downloadTask.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; it is not a download.
        if ("com.mivorio.dev230101.app308461.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in fields rather than locals so onStartCommand can match a cancel against the
        // download now running.
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.FROM_URI");
        // A missing timestamp reads as 0, which cancelApplies treats as matching any cancel.
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app308461.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app308461.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app308461.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // The queued cancel is removed whether or not it applies, so it cannot touch a later
        // request for the same URI; a cancel stamped 900 against a download stamped 1000 is
        // dropped and the download runs.
        Long cancelTimestamp = queuedCancels.remove(fromUri);
        if (cancelTimestamp != null && cancelApplies(cancelTimestamp, timestamp)) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableContentTypes, overwrite, intent);
        // Checked after downloadFile returns, so a cancel that arrived during the transfer wins
        // over a returned file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Success!
        if (downloadedFile != null) {
            String filepathTo = downloadedFile.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                broadcast.putExtras(intent.getExtras());
            broadcast.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev230101.app308461.extra.TO_PATH", filepathTo);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // Runs on the main thread for every intent before IntentService queues it; only the CANCEL
        // action is acted on here.
        if (intent != null && (action = intent.getAction()) != null) {
            if (action.equals("com.mivorio.dev230101.app308461.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev230101.app308461.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev230101.app308461.extra.TIMESTAMP", 0);

                // A null URI cancels whatever is running; a non-empty URI cancels only when it
                // equals the current one and its timestamp applies. An empty URI, or a matching
                // URI whose cancel is older than the download, does nothing.
                boolean validTimestamp = cancelApplies(cancelTimestamp, timestamp);
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (downloadTask != null)
                        downloadTask.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stops the service regardless of other queued start requests, and onDestroy
                    // sets the same flags again.
                    stopSelf();
                } else if (cancelFromUri.length() > 0 && !cancelFromUri.equals(fromUri)) {
                    // Not running: the download is cancelled when its turn comes.
                    queuedCancels.put(cancelFromUri, cancelTimestamp);
                }
            }
        }

        // Always passed on, so cancel intents are queued too, and onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * True when either timestamp is missing (0) or the cancel is no older than the download: a
     * cancel at 1000 against a download at 1000 applies, while 900 against 1000 does not.
     */
    private static boolean cancelApplies(long cancelTimestamp, long downloadTimestamp) {
        return cancelTimestamp == 0 || downloadTimestamp == 0 || cancelTimestamp >= downloadTimestamp;
    }

    /**
     * Progress listener for one transfer; it broadcasts PROGRESS with the request's extras and
     * hands its cancel flag back to DownloadHelper.
     */
    final class DownloadProgress implements DownloadHelper.ProgressListener {
        DownloadProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Set from the main thread by cancel paths while the transfer reads it on the worker
         * thread.
         */
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total but at least 2 MiB: 100,000,000 bytes gives 5,000,000, while
            // 10,000,000 bytes or an unset total of 0 gives 2,097,152. The double-to-int cast
            // saturates at Integer.MAX_VALUE for very large totals.
            return Math.max((int)(totalBytes * .05), 1024 * 1024 * 2);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts go out and true is returned on every
            // call.
            if (!cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev230101.app308461.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    broadcast.putExtras(originalIntent.getExtras());
                broadcast.putExtra("com.mivorio.dev230101.app308461.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev230101.app308461.extra.PROGRESS_BYTES", progressBytes);
                broadcast.putExtra("com.mivorio.dev230101.app308461.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(broadcast);
            }
            return cancelled;
        }
    }
}
