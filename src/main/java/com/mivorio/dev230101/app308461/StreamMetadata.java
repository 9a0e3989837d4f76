/*
 * Holds the seven values of one status line. parse returns the shared none() instance for every
 * failure, so callers test a result against it by identity.
 */
package com.mivorio.dev230101.app308461;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status as its server's status page gives it: the line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
class StreamMetadata {
    private static final StreamMetadata NONE = new StreamMetadata(0, 0, 0, 0, 0, 0, "");
    /**
     * The reluctant group with DOTALL lets the body span lines and stop at the first closing tag;
     * the $ alternative still yields text when the tag is never closed.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    /** 1 when the source is connected, 0 when the stream is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String currentSong;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String currentSong) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    /**
     * The one instance that stands for "no status known"; compare with ==.
     */
    static StreamMetadata none() {
        return NONE;
    }

    /**
     * The song now playing, empty when the server names none.
     */
    String getCurrentSong() {
        return currentSong;
    }

    /**
     * Parses a status page: its body (the text inside body tags when it has them) is the one
     * line of seven values; the song title, last, may hold commas. Gives none() when the page
     * doesn't fit.
     */
    static StreamMetadata parse(String page) {
        if (page == null)
            return NONE;
        Matcher matcher = BODY.matcher(page);
        String line = (matcher.find() ? matcher.group(1) : page).trim();
        // The limit of 7 leaves commas in the title, so "5,1,9,100,7,128,A, B" gives the title "A,
        // B".
        String[] parts = line.split(",", 7);
        // A line with fewer than seven fields, including an empty page, is treated as unknown.
        if (parts.length < 7)
            return NONE;
        try {
            return new StreamMetadata(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()), Integer.parseInt(parts[5].trim()), parts[6].trim());
        } catch (NumberFormatException e) {
            return NONE;
        }
    }
}
