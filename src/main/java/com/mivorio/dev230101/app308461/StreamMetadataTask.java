/*
 * doInBackground takes the stream URL as its single parameter, calls readStatus, and reports to
 * the listener only when the task has not been cancelled. readStatus is static, so it can also be
 * called without a task. Every failure, whether a malformed URL, a reply other than 200 or an I/O
 * error, returns StreamMetadata.none(), and the connection is always disconnected in finally.
 */
package com.mivorio.dev230101.app308461;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host and
 * port, and hands it to a listener unless the task was cancelled first.
 */
class StreamMetadataTask extends MetadataTask<String> {
    /**
     * Used as both the connect timeout and the per-read timeout, so a silent server fails with an
     * IOException after about five seconds and yields none().
     */
    private static final int TIMEOUT_MS = 5000;
    // Shoutcast servers answer browsers with the status page and other clients with the stream.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    /**
     * Receives the stream's status on the task's worker thread; StreamMetadata.none() when the
     * status page could not be read.
     */
    interface Listener {
        void onMetadataRetrieved(StreamMetadata metadata);
    }

    private final Listener listener;

    StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // params[0] must be present, since only the first parameter is read.
        StreamMetadata metadata = readStatus(params[0]);
        // The cancellation check runs after the blocking read, so a task cancelled while fetching
        // drops its result.
        if (!isCancelled())
            listener.onMetadataRetrieved(metadata);
        return null;
    }

    /**
     * Fetches and parses the status page of the server of the stream URL, or gives
     * StreamMetadata.none() when it can't be read or parsed.
     */
    static StreamMetadata readStatus(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, and so also yields
            // none().
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return StreamMetadata.none();
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null)
                    body.append(line).append('\n');
            }
            return StreamMetadata.parse(body.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return StreamMetadata.none();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
