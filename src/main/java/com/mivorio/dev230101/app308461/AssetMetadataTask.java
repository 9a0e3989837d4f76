/*
 * In doInBackground it loads a packaged sound into a MediaMetadataRetriever from an asset file
 * descriptor. It then hands the retriever, and whether loading worked, to handTrackInfo with the
 * stored listener.
 */
package com.mivorio.dev230101.app308461;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the details of a packaged sound from its asset descriptor, which it closes.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays false when setDataSource throws, so handTrackInfo then gets a retriever that has
        // no source.
        boolean readable = false;
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            readable = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The retriever keeps its own copy of the descriptor, so it can be closed now.
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        handTrackInfo(retriever, readable, listener);
        return null;
    }
}
