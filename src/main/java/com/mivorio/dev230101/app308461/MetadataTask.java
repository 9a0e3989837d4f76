/*
 * Shared last step of the metadata tasks. A subclass's doInBackground sets up a
 * MediaMetadataRetriever and calls handTrackInfo. It pulls four tags, frees the retriever and
 * calls the listener on the worker thread, unless cancel was requested.
 */
package com.mivorio.dev230101.app308461;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's details in the background and hands them to a listener, unless the task
 * was cancelled first. The params type says what the track is given as.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Receives a track's details on the task's worker thread; a value is null when the track
     * has none or could not be read.
     */
    interface TrackInfoListener {
        void onTrackInfoRetrieved(String title, String album, String artist, String year);
    }

    /**
     * Hands the retriever's title, album, artist and year to the listener (all null when its
     * data source could not be set, readable false) unless this task was cancelled, then
     * releases the retriever.
     */
    void handTrackInfo(MediaMetadataRetriever retriever, boolean readable, TrackInfoListener listener) {
        String title = null;
        String album = null;
        String artist = null;
        String year = null;
        // Tags are only read from a retriever whose data source was set; extractMetadata gives
        // null for a tag the track lacks.
        if (readable) {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        try {
            // The retriever is released before the cancellation check, so it is freed whether or
            // not the listener runs.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!isCancelled())
            listener.onTrackInfoRetrieved(title, album, artist, year);
    }
}
