/*
 * Intents run one at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and type extras, calls setAsDefault, and sends exactly one local broadcast that carries
 * the item's URI and the type. setAsDefault takes the directory and flag column from the type,
 * opens the source through openSound, and passes the stream to storeAsFile or storeInMediaStore
 * depending on the API level. Both store methods register the row through insert and write the
 * bytes through copy. The returned row URI becomes the system default only when every earlier step
 * has succeeded.
 */
package com.mivorio.dev230101.app308461;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a sound to the public ringtones, notifications or alarms directory, registers it in
 * the MediaStore and makes it the default sound of that type, then broadcasts RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The item, folder and type are request extras; the URI and type keys are reused in the reply
     * broadcast.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev230101.app308461.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev230101.app308461.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev230101.app308461.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_AUDIO_URI = "com.mivorio.dev230101.app308461.SetRingtoneService.AUDIO_URI";
    /**
     * Receivers tell success from failure by the broadcast's action alone.
     */
    static final String ACTION_RINGTONE_SET = "com.mivorio.dev230101.app308461.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.mivorio.dev230101.app308461.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // Names the IntentService worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to -1 when the extra is absent; -1 matches no RingtoneManager type, so
        // setAsDefault throws IllegalArgumentException and ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The URI and type are set before the attempt, so the success broadcast and the error
        // broadcast both carry them.
        broadcast.putExtra(EXTRA_AUDIO_URI, item.uri);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            setAsDefault(item, folder, type);
            broadcast.setAction(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcast.setAction(ACTION_ERROR);
        }
        // Only receivers registered with LocalBroadcastManager in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Stores a copy of the item as a sound of the type, registered in the MediaStore in place of
     * any older row for the same file, and makes it the type's default.
     */
    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        String directoryName;
        String flagColumn;
        // One type picks both the public directory and the MediaStore flag column, for example
        // TYPE_ALARM gives DIRECTORY_ALARMS and IS_ALARM.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            directoryName = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            directoryName = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            break;
        case RingtoneManager.TYPE_ALARM:
            directoryName = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        String fileName = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        // Setting the flag marks the row as a sound of this type in the MediaStore.
        values.put(flagColumn, true);
        Uri row;
        // The try closes the source stream whether storing succeeds or throws.
        try (InputStream sound = openSound(item, folder)) {
            row = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeInMediaStore(sound, directoryName, fileName, values)
                    : storeAsFile(sound, directoryName, fileName, values);
        }
        // This is reached only after the store returned a row, because any exception above skips
        // it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
    }

    /**
     * Before Android 10: copies the sound into the public directory and registers the file by
     * its path.
     */
    private Uri storeAsFile(InputStream sound, String directoryName, String fileName, ContentValues values)
            throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(directoryName);
        // mkdirs is called only when the directory is missing, and its false result becomes an
        // IOException.
        if (!directory.isDirectory() && !directory.mkdirs())
            throw new IOException("Could not create " + directory);
        File file = new File(directory, fileName);
        // A file with the same name is overwritten, and copy closes the FileOutputStream.
        copy(sound, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        // Chooses the internal or external audio table from the path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Clears any earlier row with this path, so the insert leaves a single row for the file.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // values is the caller's object, so the path is added to the title, mime type and flag
        // already set in it.
        values.put(MediaStore.MediaColumns.DATA, path);
        return insert(resolver, contentUri, values);
    }

    /**
     * From Android 10: the MediaStore owns the public directories and allocates the file, so the
     * row is made first, in the directory's relative path, and the sound written through it.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri storeInMediaStore(InputStream sound, String directoryName, String fileName, ContentValues values)
            throws IOException {
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The MediaStore stores relative paths with a trailing slash, for example "Ringtones/", so
        // the query must match that form.
        String relativePath = directoryName + "/";
        ContentResolver resolver = getContentResolver();
        try (Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, fileName}, null)) {
            // The query can return null; each matching row is deleted by its _ID.
            while (cursor != null && cursor.moveToNext())
                resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        Uri row = insert(resolver, contentUri, values);
        // The new row's URI is the only way to write the file, because the provider allocated it.
        OutputStream out = resolver.openOutputStream(row);
        if (out == null)
            throw new IOException("Could not write " + row);
        copy(sound, out);
        return row;
    }

    /**
     * A null result from insert becomes an IOException, so the caller reports ERROR.
     */
    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) throws IOException {
        Uri row = resolver.insert(contentUri, values);
        if (row == null)
            throw new IOException("Could not register " + values);
        return row;
    }

    /**
     * Opens a packaged sound under the playlist's folder, a file by its path, or a remote item
     * from its address (this runs on the worker thread); a live stream can't be copied.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        // The asset check comes first, so a packaged item is read from assets whatever its track
        // type.
        if (item.isAsset())
            return getAssets().open(item.getAssetPath(folder));
        if (item.trackType == AudioItem.TrackType.FILE)
            return new FileInputStream(item.uri);
        if (item.trackType == AudioItem.TrackType.REMOTE)
            return new URL(item.uri).openStream();
        // Any other track type, a live stream among them, ends here and leads to the ERROR
        // broadcast.
        throw new IOException("Cannot copy " + item.uri);
    }

    /**
     * Writes the sound to the target, which it closes.
     */
    private static void copy(InputStream sound, OutputStream target) throws IOException {
        // Only the target is closed here; the source belongs to setAsDefault's try block.
        try (OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, and count can be smaller than the buffer,
            // so only count bytes are written.
            while ((count = sound.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }

    /**
     * The mime type of the file name's extension, audio/* when it is unknown.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
