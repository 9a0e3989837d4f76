/*
 * Opens one HTTP connection per call and checks the status and content type before it creates the
 * file. It then streams the body through an 8 KB buffer, while a ProgressListener sets how often
 * progress is reported and can stop the download. The listener is asked for its chunk size once,
 * right after it is given the total. Nested finally blocks close the streams, delete any partial
 * file and disconnect.
 */
package com.mivorio.dev230101.app308461;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL over HTTP or HTTPS into a file, reporting its progress.
 */
public class DownloadHelper {

    /**
     * Told the total size, then the bytes received so far after every chunk and at the end; the
     * download stops when onProgress returns true.
     */
    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches fromUri into toFile, sending acceptHeader as the Accept header when given. An error
     * status (400 or above) or a Content-Type whose media type is in unacceptableContentTypes is
     * an IOException. When the listener stops the download, or it fails while reading, the
     * partial file is deleted; a stop returns normally.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableContentTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage()
                        + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableContentTypes != null) {
                // Parameters after the first semicolon are dropped, so "text/html; charset=utf-8"
                // is compared as "text/html".
                String mediaType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableContentTypes) {
                    if (unacceptable.equalsIgnoreCase(mediaType)) {
                        throw new IOException("Unacceptable content type " + mediaType + ": "
                                + fromUri);
                    }
                }
            }
            // -1, an unknown length, is given as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int chunkSize = listener.getChunkSize();
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long received = 0;
                // Reports are paced by bytes received, not by reads. With a chunk size of 100000
                // and full 8192-byte reads, the first report comes after 13 reads at 106496, and
                // the next once the total reaches 206496.
                long nextReport = chunkSize;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    received += count;
                    if (received >= nextReport) {
                        if (listener.onProgress(received)) {
                            // complete is still false here, so the finally block deletes the
                            // partial file.
                            return;
                        }
                        nextReport = received + chunkSize;
                    }
                }
                // A final report is always made, even right after a chunk report, and the listener
                // can still reject the finished file, which is then deleted.
                complete = !listener.onProgress(received);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
