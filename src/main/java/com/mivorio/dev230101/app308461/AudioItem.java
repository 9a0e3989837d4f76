/*
 * Describes one playable sound and how to reach it, and can be passed between components as a
 * Parcelable. TrackType.parse reads the type from playlist data and guesses it from the uri when
 * it is missing. isSame compares items by normalized uri, which is looser than equals.
 */
package com.mivorio.dev230101.app308461;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: where it is (uri), how it is reached (trackType) and what it is.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        /** A sound packaged in the app's assets, under the playlist's audio folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote file that can be streamed or downloaded. */
        REMOTE,
        /** A live stream, which can be played but not downloaded or copied. */
        LIVE_STREAM;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a track type string of the track arrays ("asset", "file", "remote",
         * "live_stream"); an unknown or missing type is guessed from the uri.
         */
        static TrackType parse(String type, String uri)
        {
            if (type != null)
            {
                for (TrackType value : values())
                {
                    if (value.name().equalsIgnoreCase(type.trim()))
                        return value;
                }
            }
            if (isRemoteUri(uri))
                return REMOTE;
            return uri != null && uri.startsWith("/") ? FILE : ASSET;
        }
    }

    String title;
    String uri;
    String description;
    String album;
    String artist;
    String year;
    TrackType trackType = TrackType.ASSET;

    AudioItem(String title, String uri, String description, TrackType trackType)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        // A null type is guessed from the uri alone, as parse does with no type string.
        this.trackType = trackType != null ? trackType : TrackType.parse(null, uri);
    }

    static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    static boolean isRemoteUri(String uri)
    {
        if (uri == null)
            return false;
        String lower = uri.trim().toLowerCase();
        // Only http and https count as remote, in any case and after trimming; other schemes such
        // as rtsp do not.
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isRemote()
    {
        // Needs both a type other than asset or file and an http(s) uri. So a LIVE_STREAM with an
        // http address counts as remote, while a REMOTE item with another kind of uri does not.
        return trackType != TrackType.ASSET && trackType != TrackType.FILE && isRemoteUri(uri);
    }

    boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * Where a packaged sound lies in the assets: under the playlist's audio folder, or at its uri
     * alone when the list has no folder.
     */
    String getAssetPath(String folder)
    {
        // For example, folder "audio" and uri "bell.ogg" give "audio/bell.ogg".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * A remote item has a link that can be shared along with its title.
     */
    boolean hasLink()
    {
        return isRemote();
    }

    /**
     * Lower-cases the scheme and drops surrounding blanks, so the same address written two ways
     * compares equal.
     */
    static String normalizeUri(String uri)
    {
        if (uri == null)
            return "";
        return Uri.parse(uri.trim()).normalizeScheme().toString();
    }

    /**
     * Two items are the same sound when their uris match after normalizing; two nulls are the
     * same too.
     */
    static boolean isSame(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
            return a == b;
        // Case is ignored for the whole uri, not just for the scheme.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode()
    {
        // Only uri is hashed, while equals compares every field.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Fields are read in the order writeToParcel writes them. The constructor guesses a
            // type from the uri, and the parceled type name then replaces it; valueOf throws
            // IllegalArgumentException for a name that is not a TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
