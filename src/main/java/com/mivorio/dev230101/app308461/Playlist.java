/*
 * Holds an ordered list of AudioItems with a current index, where -1 means no track is current. It
 * also keeps repeat, shuffle and sort settings and the position in the current track. next and
 * previous move the index according to the repeat mode. PlaylistLoader writes a list as a JSON
 * file in the app's private files and reads it back, and a Playlist is then made from the loader.
 * PlaylistBuilder assembles a list from parallel arrays; both helpers keep a volatile state that
 * another thread can set to CANCELLED to stop them between steps.
 */
package com.mivorio.dev230101.app308461;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of sounds with its current index and its repeat, shuffle and sort settings.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum SortOrder
    {
        MANUAL
    }

    /**
     * Why the list moves on: the user asked for it, or the track before ended.
     */
    public enum AdvanceReason
    {
        MANUAL,
        TRACK_ENDED
    }

    /** The assets folder that packaged sounds are read from. */
    static final String DEFAULT_AUDIO_FOLDER = "audio";

    String id;
    String name;
    String title;
    String description;
    String category;
    String imagePath;
    /**
     * Folder for packaged sounds; a builder-made list keeps this default, while a loaded list
     * takes the file's value, or null if the file has none.
     */
    String audioFolder = DEFAULT_AUDIO_FOLDER;
    String activityClassName;
    String sourceFile;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    SortOrder sortOrder = SortOrder.MANUAL;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /** Playback position in the current track, in milliseconds. */
    int lastPosition;
    /**
     * -1 means no current track; isCurrentIndex never treats -1 as current.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /**
     * Takes the list that the loader read; the source file is the loaded file in the app's files.
     */
    Playlist(PlaylistLoader loader, Context ctx)
    {
        // copyFrom puts the items into a new ArrayList, so adding or removing items here leaves
        // the loader's list alone, though the AudioItem objects are shared.
        copyFrom(loader.playlist);
        // With a file name, sourceFile becomes that file's absolute path in the app's files,
        // replacing whatever the file stored.
        if (loader.fileName != null)
            sourceFile = ctx.getFileStreamPath(loader.fileName).getAbsolutePath();
    }

    private void copyFrom(Playlist other)
    {
        id = other.id;
        name = other.name;
        title = other.title;
        description = other.description;
        category = other.category;
        imagePath = other.imagePath;
        audioFolder = other.audioFolder;
        activityClassName = other.activityClassName;
        sourceFile = other.sourceFile;
        repeatMode = other.repeatMode;
        shuffleMode = other.shuffleMode;
        sortOrder = other.sortOrder;
        items = new ArrayList<AudioItem>(other.items);
        lastPosition = other.lastPosition;
        currentIndex = other.currentIndex;
    }

    /**
     * Called before lists are compared, so the class and its enums are initialized first.
     */
    static void ensureLoaded()
    {
    }

    /**
     * A list is expandable when the app's track arrays name a remote or live-stream entry; a list
     * of packaged sounds only is built at once from the arrays.
     */
    static boolean isExpandable(Context context)
    {
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio34578_track_files);
        String[] types = res.getStringArray(R.array.Audio34578_track_types);
        for (int i = 0; i < files.length; i++)
        {
            // A missing type entry passes null together with the file name to parse: with three
            // files and two types, the third track gets null.
            AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null, files[i]);
            // The first live-stream or remote entry answers true; an empty files array answers
            // false.
            if (type.isLiveStream() || AudioItem.isRemoteUri(files[i]))
                return true;
        }
        return false;
    }

    /**
     * The same list, maybe in another copy: lists are told apart by id.
     */
    boolean matches(Playlist other)
    {
        // A null id on this list never matches, even against itself.
        return other != null && id != null && id.equals(other.id);
    }

    int size()
    {
        // A null items list counts as empty, so the index checks below return false rather than
        // throwing.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    void setCurrentIndex(int index)
    {
        // Example: with three items, 3 or -2 become -1 and 2 stays 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the track that follows and returns its index, or -1 when none follows. A track
     * that ended repeats itself in ONE_TRACK; past the last track the list starts again unless
     * repeat is OFF, where the index stays.
     */
    int next(AdvanceReason reason)
    {
        if (size() == 0)
            return -1;
        // Only an end-of-track advance repeats in ONE_TRACK; a manual next moves on, wrapping to 0
        // at the end because ONE_TRACK is not OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // Traced with three tracks: index 1 goes to 2; index 2 goes to 0 unless repeat is OFF,
        // where -1 is returned and the index stays 2; index -1 goes to 0.
        if (currentIndex + 1 < size())
            currentIndex++;
        else if (repeatMode != RepeatMode.OFF)
            currentIndex = 0;
        else
            return -1;
        return currentIndex;
    }

    /**
     * Moves back one track; before the first the list goes to the last with ALL_TRACKS and stays
     * on the first otherwise.
     */
    int previous()
    {
        if (size() == 0)
            return -1;
        // With three tracks: index 2 goes to 1; index 0 goes to 2 under ALL_TRACKS and stays 0
        // otherwise; index -1 ends on 2 under ALL_TRACKS and on 0 otherwise.
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = size() - 1;
        else
            currentIndex = 0;
        return currentIndex;
    }

    /**
     * Reads and writes a list as JSON in the app's files, with the time it was saved.
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a CANCELLED state written on another thread is seen by the checks inside
         * load.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved. */
        long timestampMillis;
        String fileName;
        Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when no list was saved under the name.
         */
        void load(Context ctx, String name) throws IOException
        {
            // A loader cancelled before load starts returns at once, keeping its old fileName and
            // playlist.
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            fileName = name;
            try
            {
                InputStream in = new FileInputStream(ctx.getFileStreamPath(name));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    // The whole file is copied into memory in 8 KB chunks; read returns -1 at the
                    // end, which ends the loop.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0)
                        bytes.write(buffer, 0, count);
                }
                finally
                {
                    // The finally closes the file even when a read throws.
                    in.close();
                }
                // Decoded as UTF-8, the charset that save writes with.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist list = new Playlist();
                // optString with a null fallback gives null for a key the file lacks; save's put
                // drops keys whose value is null, so nulls come back as nulls.
                list.id = json.optString("id", null);
                list.name = json.optString("name", null);
                list.title = json.optString("title", null);
                list.description = json.optString("description", null);
                list.category = json.optString("category", null);
                list.imagePath = json.optString("imagePath", null);
                // Unlike a new Playlist, a file without audioFolder gives null here, not
                // DEFAULT_AUDIO_FOLDER.
                list.audioFolder = json.optString("audioFolder", null);
                list.activityClassName = json.optString("activityClassName", null);
                list.sourceFile = json.optString("sourceFile", null);
                // These three keys are required: getString throws JSONException when one is
                // missing and valueOf throws IllegalArgumentException for an unknown name; both
                // end in the catch below.
                list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                list.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
                // The stored index is taken as it is, with no check against the item count.
                list.currentIndex = json.optInt("currentIndex", -1);
                list.lastPosition = json.optInt("lastPosition", 0);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    // Cancelled mid-way, load returns without touching playlist or
                    // timestampMillis, and state stays CANCELLED.
                    if (isCancelled())
                        return;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("uri", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    list.items.add(item);
                }
                // savedMillis is required; a file without it fails as unreadable.
                timestampMillis = json.getLong("savedMillis");
                // A cancel arriving after the loop still lets playlist be set, but state then
                // stays CANCELLED rather than FINISHED.
                playlist = list;
                if (!isCancelled())
                    state = LoadState.FINISHED;
            }
            catch (JSONException | IllegalArgumentException ex)
            {
                // Malformed JSON, missing required keys and unknown enum names are all rethrown as
                // IOException with the cause kept; a FileNotFoundException goes through the next
                // branch unchanged.
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + name, ex);
            }
            catch (IOException ex)
            {
                state = LoadState.FAILED;
                throw ex;
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        void save(Context ctx, String name) throws IOException
        {
            // Saving ignores cancellation and overwrites any CANCELLED state with RUNNING.
            state = LoadState.RUNNING;
            fileName = name;
            try
            {
                JSONObject json = new JSONObject();
                // The save time is written first; load reads it back into timestampMillis.
                json.put("savedMillis", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("imagePath", playlist.imagePath);
                json.put("audioFolder", playlist.audioFolder);
                json.put("activityClassName", playlist.activityClassName);
                json.put("sourceFile", playlist.sourceFile);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("sortOrder", playlist.sortOrder.name());
                // The current index and position go into the file, so load restores them as they
                // were.
                json.put("currentIndex", playlist.currentIndex);
                json.put("lastPosition", playlist.lastPosition);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("uri", item.uri);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("trackType", item.trackType.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE creates the file, or replaces an existing one of that name in the
                // app's files.
                FileOutputStream out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    // On a write failure the file is still closed, and the IOException reaches the
                    // catch below, which sets FAILED.
                    out.close();
                }
                state = LoadState.FINISHED;
            }
            catch (JSONException ex)
            {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + name, ex);
            }
            catch (IOException ex)
            {
                state = LoadState.FAILED;
                throw ex;
            }
        }
    }

    /**
     * Builds a list from the track arrays (files, titles, descriptions, track types); it can be
     * cancelled from another thread while it runs.
     */
    static class PlaylistBuilder
    {
        enum BuildState
        {
            PENDING,
            RUNNING,
            /** The tracks come from the app's resource arrays. */
            RESOURCES,
            FINISHED,
            CANCELLED
        }

        /**
         * volatile so a cancel from another thread is seen by the loop in addTracks and by build.
         */
        volatile BuildState state = BuildState.PENDING;
        /** Where the tracks come from. */
        BuildState buildState;
        String id;
        String name;
        String title;
        String description;
        String category;
        String imagePath;
        String activityClassName;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        SortOrder sortOrder = SortOrder.MANUAL;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * The list is named after the screen that builds it.
         */
        PlaylistBuilder(Context context)
        {
            // With no id, a list built this way never matches another list, since matches needs a
            // non-null id.
            this(null, context.getClass().getSimpleName());
        }

        PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        void cancel()
        {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Clears first, so setTracks replaces the tracks instead of adding to them.
            items.clear();
            addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * One item per file; a missing title, description or type is left empty or guessed.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isCancelled())
                return this;
            state = BuildState.RUNNING;
            // The cancel check runs before every track, so a cancel mid-way stops the loop and
            // keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                String type = trackTypes != null && i < trackTypes.length ? trackTypes[i] : null;
                // Shorter or null title and description arrays give "": with three files and two
                // titles, the third item's title is ""; a missing type passes null to parse with
                // the file.
                items.add(new AudioItem(titles != null && i < titles.length ? titles[i] : "", files[i],
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(type, files[i])));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build()
        {
            if (isCancelled())
                return null;
            Playlist list = new Playlist();
            list.id = id;
            list.name = name;
            list.title = title;
            list.description = description;
            list.category = category;
            list.imagePath = imagePath;
            list.activityClassName = activityClassName;
            list.repeatMode = repeatMode;
            list.shuffleMode = shuffleMode;
            list.sortOrder = sortOrder;
            // Items are copied into the list's own ArrayList, so the builder can go on changing
            // its tracks; audioFolder, currentIndex and lastPosition keep Playlist's defaults.
            list.items.addAll(items);
            state = BuildState.FINISHED;
            return list;
        }
    }
}
