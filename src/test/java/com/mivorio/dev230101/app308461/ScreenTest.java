/*
 * Checks the sound screen's start-up, repeat-mode cycling, toolbar options, recreation after
 * rotation and teardown, plus a custom view's attribute parsing and manifest registrations. Most
 * tests open the screen, act on views or menu items, and then read views, toasts, shared
 * preferences and the playback service. field() reads private fields by name through reflection,
 * so a renamed field makes a test throw NoSuchFieldException.
 */
package com.mivorio.dev230101.app308461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the owner's own class, not at its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String rowTitle(Audio34578 screen, int row)
    {
        return ((TextView) Host.row(screen, row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void opensWithItsTitleAndTheSoundsOfTheTrackArrays()
    {
        Audio34578 screen = Host.openScreen().get();
        assertEquals("Sounds", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Three rows, one per track in the packaged track arrays.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Beep", rowTitle(screen, 0));
        assertEquals("Buzz", rowTitle(screen, 2));
    }

    @Test
    public void repeatIndicatorCyclesAndTheOptionsSubmenuShowsTheStoredMode()
    {
        Audio34578 screen = Host.openScreen().get();
        // Parallel arrays: the i-th click expects the i-th toast, stored mode name, service mode
        // and checked menu item, in the cycle order ONE_TRACK, ALL_TRACKS, OFF.
        String[] toasts = { "repeating_current_song", "repeating_all_songs", "repeat_is_off" };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF };
        int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < modes.length; i++)
        {
            screen.findViewById(R.id.indicator_repeat).performClick();
            // The toast string is looked up by resource name, so each entry of toasts must be a
            // string resource of the app.
            int toast = screen.getResources().getIdentifier(toasts[i], "string", screen.getPackageName());
            assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
            // The mode is stored as its enum name under REPEAT_MODE in this preferences file.
            assertEquals(modes[i].name(), screen.getSharedPreferences(
                    "com.mivorio.dev230101.app308461.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
            assertEquals(modes[i], Host.service(SoundboardService.class).getRepeatMode());
            // A new menu is created and prepared on each pass, so the checked item reflects the
            // mode stored at that point.
            Menu menu = new MenuBuilder(screen);
            screen.onCreateOptionsMenu(menu);
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
        }
        // Choosing the submenu item sets the mode directly, without cycling.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(SoundboardService.class).getRepeatMode());
    }

    @Test
    public void optionsStopGoToCurrentTrackAndShare()
    {
        Audio34578 screen = Host.openScreen().get();
        SoundboardService service = Host.service(SoundboardService.class);
        // Clicking row 1 plays Chirp, which the share text then names.
        Host.row(screen, 1).performClick();
        Host.pump();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Chirp"), share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.pump();
        assertTrue(service.isStopped());

        // After stopping, sharing still names Chirp, while going to the current track reports that
        // there is none.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, "Chirp"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsPlaybackAndTheSavedStatusTextAndTrackInfo()
    {
        ActivityController<Audio34578> controller = Host.openScreen();
        Host.row(controller.get(), 1).performClick();
        Host.pump();
        // A local error broadcast whose message must appear as the track title and survive
        // recreation.
        Intent error = new Intent("com.mivorio.dev230101.app308461.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev230101.app308461.extra.ERROR_MESSAGE", "No sound");
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(error);
        // Group 6 with id 1 opens track info for row 1, which must still show Chirp after
        // recreation.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        controller.get().onContextItemSelected(info);
        Host.pump();

        // The rotation is set first so that recreate() runs as a configuration change.
        shadowOf(((WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay())
                .setRotation(Surface.ROTATION_90);
        controller.recreate();
        Host.pump();
        assertTrue(Host.service(SoundboardService.class).isPlaying());
        assertEquals("No sound", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        assertEquals("Chirp", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void theListDropsItsAdapterWhenTheScreenGoes()
    {
        ActivityController<Audio34578> controller = Host.openScreen();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        controller.pause().stop().destroy();
        // The adapter must be detached by the time the screen is destroyed.
        assertNull(list.getAdapter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndFadeAnimation() throws Exception
    {
        Context context = Robolectric.buildActivity(Audio34578.class).get();
        // An explicit 500 is read; without the attribute the panel falls back to 300, as the last
        // assertion shows.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(context, attrs);
        assertEquals(500, field(panel, "duration"));
        assertTrue(field(panel, "fadeAnimation") instanceof android.view.animation.AlphaAnimation);
        assertEquals(300, field(new SlidingPanel(context, Robolectric.buildAttributeSet().build()), "duration"));
    }

    @Test
    public void manifestRegistersTheReceiverAndGlideConfiguration() throws Exception
    {
        Context context = Robolectric.buildActivity(Audio34578.class).get();
        assertEquals(SoundboardIntentReceiver.class.getName(), context.getPackageManager().getReceiverInfo(
                new ComponentName(context, SoundboardIntentReceiver.class), PackageManager.GET_META_DATA).name);
        // Exactly one Glide module must be declared through manifest metadata.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is private in GlideBuilder, so reflection reads what the module's
        // applyOptions set.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
