/*
 * Drives the sound list's long-press and track-info actions on a Robolectric activity and checks
 * how setting a sound as ringtone, notification or alarm sound proceeds under each condition. Each
 * test starts from a fresh screen with storage granted and write-settings allowed, then withdraws
 * one of these or replaces the list with a one-track list served by a local HTTP server. Actions
 * are reached in two ways: by building the row's real context menu and matching entry titles, or
 * by a fake item whose group and id choose the action and the row. Outcomes are read from local
 * broadcasts, started services and activities, toasts and the latest dialog.
 */
package com.mivorio.dev230101.app308461;

import static com.google.common.io.ByteStreams.toByteArray;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Must match the context-menu entry title exactly, because menu() keys entries by title and a
     * mismatch hands null to onContextItemSelected.
     */
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Audio34578 screen;
    private Application app;
    private HttpServer server;
    /**
     * Counts requests that reach the served path, so a test can prove the status page was fetched
     * only once.
     */
    private final AtomicInteger statusHits = new AtomicInteger();

    @Before
    public void open()
    {
        screen = Host.openScreen().get();
        app = screen.getApplication();
        // With storage granted, the permission request path is skipped unless a test denies it
        // again.
        shadowOf(app).grantPermissions(STORAGE);
        // Allowed by default so only the write-settings test meets the system-screen dialog.
        allowWriteSettings(true);
    }

    @After
    public void stopServer()
    {
        // Only loadList creates a server, so tests without one skip this; a delay of 0 stops it at
        // once.
        if (server != null)
            server.stop(0);
    }

    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED is what this helper uses for a refusal; the mode is set for this app's uid
        // and package only.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The row's context menu entries, built as a long press builds them. */
    private Map<String, MenuItem> menu(int row)
    {
        // Running the row's own createContextMenu gives the entries a long press would show under
        // the current state, e.g. without "Set as ringtone" when there is no phone.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Host.row(screen, row).createContextMenu(menu);
        Map<String, MenuItem> entries = new HashMap<>();
        // Entries are keyed by title, so two entries with the same title would leave only the
        // later one.
        for (int i = 0; i < menu.size(); i++)
            entries.put(menu.getItem(i).getTitle().toString(), menu.getItem(i));
        return entries;
    }

    private void longPress(int row, String entry)
    {
        // An entry that is not in the menu gives null here, which is passed on unchanged.
        screen.onContextItemSelected(menu(row).get(entry));
    }

    private void select(int group, int row)
    {
        // The item id is read as the row and the group as the action: the tests use group 6 for
        // track info and group 1 for the ringtone.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void click(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs whatever the button posts, so its effects are visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the alarm sound's permission request as the system's permission screen does. */
    private void answerPermission(int result)
    {
        // Taking the next started activity consumes it, so a second press's request is the one
        // found next time.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // Checking the code first makes a request from some other path fail here instead of being
        // answered.
        assertEquals(3, request.requestCode);
        // Names and results are parallel arrays with one result per requested permission, under
        // the extra keys the platform uses for a permission answer.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, answer);
    }

    private TextView trackInfo(int id)
    {
        // Pumps before each lookup so any asynchronous loading behind the dialog has finished;
        // every call therefore reads the latest dialog afresh.
        Host.pump();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Shows a one-item list of the type (its sound at /sound.ogg) whose server answers the path
     * with the code and body.
     */
    private void loadList(String type, String path, int code, String body) throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            statusHits.incrementAndGet();
            // The length is counted in chars while UTF-8 bytes are written; the two agree only for
            // ASCII bodies such as the ones these tests pass.
            exchange.sendResponseHeaders(code, body.length());
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body.getBytes("UTF-8"));
            }
        });
        server.start();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio34578/playlist_0", "Audio34578");
        // Four parallel arrays with one element per track (URL, title, description, type), so
        // their indices must line up.
        builder.addTracks(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/sound.ogg"},
                new String[]{"Radio"}, new String[]{"Live radio"}, new String[]{type});
        // Saved under the same file name that the LOAD intent below names.
        new Playlist.PlaylistLoader(builder.build()).save(screen, "Audio34578_playlist.json");
        String manager = "com.mivorio.dev230101.app308461.PlaylistManager.extra.";
        screen.startService(new Intent("com.mivorio.dev230101.app308461.Audio34578.PlaylistManager.action.LOAD", null,
                screen, Audio34578_PlaylistManager.class).putExtra(manager + "FILENAME", "Audio34578_playlist.json")
                .putExtra(manager + "MAX_AGE_MILLISECS", 86400000L));
        // Lets the playlist service finish loading so the screen lists the remote track before the
        // test goes on.
        Host.pump();
    }

    @Test
    public void packagedAndRemoteNotificationSoundsAreCopiedAndMadeTheDefault() throws Exception
    {
        // Collects both actions in arrival order, so index 0 is the packaged sound's outcome and
        // index 1 the remote one's.
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter with the default category still matches broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);

        longPress(0, NOTIFICATION);
        Host.pump();

        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
        // Equal bytes between the packaged asset and the file behind the new default notification
        // URI show that the sound was copied and made the default.
        assertArrayEquals(toByteArray(app.getAssets().open("audio/beep.ogg")), toByteArray(app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));

        // After this the list's only row is the remote track, whose bytes the server returns at
        // /sound.ogg.
        loadList("remote", "/sound.ogg", 200, "OggS remote sound");
        longPress(0, NOTIFICATION);
        Host.pump();
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(1).getAction());
        assertArrayEquals("OggS remote sound".getBytes(), toByteArray(app.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    @Test
    public void writeSettingsIsAskedForThroughTheSystemScreen()
    {
        allowWriteSettings(false);
        ShadowActivity activity = shadowOf(screen);

        longPress(1, NOTIFICATION);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.write_settings_permission_request), message.getText().toString());
        // Declining the explanation dialog must open no settings screen.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.getNextStartedActivityForResult());

        longPress(1, NOTIFICATION);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = activity.getNextStartedActivityForResult();
        assertEquals(50, asked.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The settings screen is opened for this package alone.
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());

        // Allowed before the result arrives, so the screen's check on return finds the permission
        // and starts the service for row 1.
        allowWriteSettings(true);
        activity.receiveResult(asked.intent, Activity.RESULT_OK, null);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("chirp.ogg", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    @Test
    public void storagePermissionIsRequestedWithTheTypeAsRequestCode()
    {
        // With storage denied, the alarm entry asks for the permission first; a denied answer must
        // start no service.
        shadowOf(app).denyPermissions(STORAGE);

        longPress(2, "Set as alarm sound");
        assertArrayEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(app).getNextStartedService());

        longPress(2, "Set as alarm sound");
        // Granted before answering so the repeated request succeeds and the pending alarm choice
        // for row 2 goes ahead.
        shadowOf(app).grantPermissions(STORAGE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals("buzz.ogg", ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).uri);
    }

    @Test
    public void ringtoneNeedsTelephonyAndSoundsNeedExternalStorage()
    {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertTrue(menu(0).containsKey("Set as ringtone"));

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the entry is hidden, so select() reaches the action directly to show
        // that it is still refused with a toast.
        assertFalse(menu(0).containsKey("Set as ringtone"));
        select(1, 0);
        assertEquals("Ringtones can't be set on a device without a phone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // An unmounted external storage stops the notification sound before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        longPress(0, NOTIFICATION);
        assertEquals("Unable to set the notification sound: no external storage is mounted.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void packagedSoundTrackInfoShowsEachSoundsOwnDetailsOnceTheProgressIsGone()
    {
        // Track info for rows 1 and 2 in turn; the loop after it checks that no progress dialog is
        // left showing once the details appear.
        select(6, 1);
        assertEquals("Chirp", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A rising chirp", trackInfo(R.id.description_text).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        select(6, 2);
        assertEquals("Buzz", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A low buzz", trackInfo(R.id.description_text).getText().toString());
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    @Test
    public void liveStreamIsNotCopiedAndItsTrackInfoShowsTheServerStatus() throws Exception
    {
        // The track's URL is /sound.ogg, yet the server answers /7.html, so only the status page
        // request can succeed here.
        loadList("live_stream", "/7.html", 200, "<html><body>3,1,9,100,2,128,Some Song</body></html>");

        longPress(0, NOTIFICATION);
        // A live stream is refused before any copy is attempted.
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        select(6, 0);
        // The dialog joins its lines with the system line separator, so the expected text is built
        // the same way.
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Some Song", trackInfo(R.id.title_text).getText().toString());
        // Read from the body's comma fields in the order the assertions use: 3 current, 9 peak,
        // 100 maximum, 2 unique, 128 kbps, then the song title.
        assertEquals("Stream is online" + nl + "Listeners: 3 current, 2 unique" + nl + "Peak listeners: 9" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", trackInfo(R.id.shoutcast_text).getText().toString());
    }

    @Test
    public void unreadableStatusPageGivesThePlainDetailsAndIsNotFetchedAgain() throws Exception
    {
        // A 404 status page must leave the plain title and description and hide the status text.
        loadList("live_stream", "/7.html", 404, "not here");

        select(6, 0);
        assertEquals("Radio", trackInfo(R.id.title_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
        assertEquals("Live radio", trackInfo(R.id.description_text).getText().toString());
        assertEquals(1, statusHits.get());

        click(DialogInterface.BUTTON_POSITIVE);
        select(6, 0);
        assertEquals("Radio", trackInfo(R.id.title_text).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Still 1 after reopening the info, so the failed status result is kept and not fetched
        // again.
        assertEquals(1, statusHits.get());
    }
}
