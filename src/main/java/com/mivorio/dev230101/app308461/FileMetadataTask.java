/*
 * Runs on AsyncTask's worker thread: opens the first param as a retriever data source, remote or
 * local, then passes the retriever to handTrackInfo, which reads the tags, releases it and tells
 * the listener.
 */
package com.mivorio.dev230101.app308461;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the details of a sound given by a file path or an http(s) URL.
 */
class FileMetadataTask extends MetadataTask<String> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean readable = false;
        try {
            // A URL is only accepted by the variant that takes request headers.
            if (AudioItem.isRemoteUri(source))
                retriever.setDataSource(source, new HashMap<String, String>());
            else
                retriever.setDataSource(source);
            readable = true;
        } catch (RuntimeException e) {
            // A source that cannot be opened leaves readable false, so the listener still gets a
            // call, with all four values null.
            e.printStackTrace();
        }
        handTrackInfo(retriever, readable, listener);
        return null;
    }
}
