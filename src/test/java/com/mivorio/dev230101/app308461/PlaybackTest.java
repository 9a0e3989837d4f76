/*
 * Checks SoundboardService playback as the user drives it: row taps, the transport buttons,
 * repeat, noisy output, audio focus and the screen's lifecycle. Before each test a fresh screen is
 * opened through Host, which starts a new process for the test, and the service is looked up in
 * Host's map. Every action is followed by Host.pump, so the assertions see the settled state.
 * playFor moves the main looper clock so the shadow player advances or reaches the end of a sound.
 */
package com.mivorio.dev230101.app308461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private ActivityController<Audio34578> controller;
    private Audio34578 screen;
    private SoundboardService service;

    @Before
    public void open()
    {
        controller = Host.openScreen();
        screen = controller.get();
        // The same instance the screen is bound to, taken from Host's map.
        service = Host.service(SoundboardService.class);
    }

    private void tap(int row)
    {
        Host.row(screen, row).performClick();
        Host.pump();
    }

    private void press(int buttonId)
    {
        screen.findViewById(buttonId).performClick();
        Host.pump();
    }

    private void playFor(int millis)
    {
        // Moves the main looper's clock forward by millis, which is what moves the shadow player's
        // position and fires completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private int playerPosition()
    {
        return service.getCurrentPosition();
    }

    @Test
    public void tapPlaysTheSoundAndTappingItAgainRestartsIt()
    {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("chirp.ogg", service.getCurrentItem().uri);
        assertEquals("Chirp (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        playFor(200);
        // Checked with >= because pumping after the idle may move the position further.
        assertTrue(playerPosition() >= 200);
        tap(1);
        assertTrue(service.isPlaying());
        // Tapping the row that is playing restarts it from position 0.
        assertEquals(0, playerPosition());
    }

    @Test
    public void pauseAndStopButtons()
    {
        tap(0);
        press(R.id.pause);
        assertTrue(service.isPaused());
        press(R.id.play);
        assertTrue(service.isPlaying());
        press(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPrevMoveTheServiceWhileTheListPlaysAndOnlyTheCurrentRowOtherwise()
    {
        press(R.id.next); // the list opens with no current row
        assertTrue(service.isStopped());
        assertTrue(Host.row(screen, 0).isActivated());
        tap(1);
        press(R.id.next);
        assertEquals("buzz.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        press(R.id.prev);
        assertEquals("chirp.ogg", service.getCurrentItem().uri);
        press(R.id.stop);
        press(R.id.prev);
        assertTrue(service.isStopped());
        assertTrue(Host.row(screen, 0).isActivated());
        assertFalse(Host.row(screen, 1).isActivated());
    }

    @Test
    public void repeatDecidesWhatFollowsTheEndOfASound()
    {
        tap(2);
        // 550 ms passes the end of a 500 ms sound; with the default repeat mode, the end of a
        // track stops playback.
        playFor(Host.SOUND_MILLIS + 50);
        assertTrue(service.isStopped());

        press(R.id.indicator_repeat); // ONE_TRACK
        tap(2);
        // In ONE_TRACK mode the end of buzz.ogg (row 2) starts buzz.ogg again.
        playFor(Host.SOUND_MILLIS + 50);
        assertTrue(service.isPlaying());
        assertEquals("buzz.ogg", service.getCurrentItem().uri);

        press(R.id.indicator_repeat); // ALL_TRACKS
        // In ALL_TRACKS mode the end of buzz.ogg, the last row, wraps to beep.ogg at row 0.
        playFor(Host.SOUND_MILLIS + 50);
        assertTrue(service.isPlaying());
        assertEquals("beep.ogg", service.getCurrentItem().uri);
    }

    @Test
    public void noisyOutputPauses()
    {
        tap(0);
        screen.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.pump();
        assertTrue(service.isPaused());
    }

    @Test
    public void focusLossPausesAndGainResumes()
    {
        tap(0);
        // The focus listener is called directly; it changes state at once, so no pump is needed
        // before the asserts.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.AudioFocus.FOCUSED, service.audioFocus);
        AudioManager audioManager = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        // After focus returns, the last focus request recorded by the shadow AudioManager asks for
        // AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButRotatingDoesNot()
    {
        tap(0);
        ShadowDisplay display = shadowOf(((WindowManager) screen.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        // Pausing after a rotation change keeps playback going, while userLeaving stops it.
        display.setRotation(Surface.ROTATION_90);
        controller.pause();
        Host.pump();
        assertTrue(service.isPlaying());
        controller.resume();
        controller.userLeaving();
        Host.pump();
        assertTrue(service.isStopped());

        tap(0);
        // With the rotation changed back, a plain pause stops playback.
        display.setRotation(Surface.ROTATION_0);
        controller.pause();
        Host.pump();
        assertTrue(service.isStopped());

        tap(0);
        display.setRotation(Surface.ROTATION_90);
        // Stop and destroy stop playback even after a rotation change.
        controller.stop().destroy();
        Host.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void audioServiceAnswersItsOwnActions()
    {
        // AudioService is not bound by the screen; Host.service creates it and it takes
        // SoundboardService's playlist.
        AudioService audio = Host.service(AudioService.class);
        audio.setPlaylist(service.getPlaylist());
        Intent play = new Intent(audio.getPlayAction(), null, screen, AudioService.class);
        // Index 0 plays beep.ogg; the next action then moves to chirp.ogg and the previous action
        // back to beep.ogg.
        play.putExtra("com.mivorio.dev230101.app308461.extra.TRACK_INDEX", 0);
        screen.startService(play);
        Host.pump();
        assertTrue(audio.isPlaying());
        screen.startService(new Intent(audio.getNextAction(), null, screen, AudioService.class));
        Host.pump();
        assertEquals("chirp.ogg", audio.getCurrentItem().uri);
        screen.startService(new Intent(audio.getPreviousAction(), null, screen, AudioService.class));
        Host.pump();
        assertEquals("beep.ogg", audio.getCurrentItem().uri);
        screen.startService(new Intent("com.mivorio.dev230101.app308461.audio.action.PAUSE_IF_PLAYING", null, screen, AudioService.class));
        Host.pump();
        assertTrue(audio.isPaused());
        screen.startService(new Intent("com.mivorio.dev230101.app308461.audio.action.PLAY_IF_PAUSED", null, screen, AudioService.class));
        Host.pump();
        assertTrue(audio.isPlaying());
        // The URL action carries the stream address as intent data, and the service plays it as a
        // stream.
        screen.startService(new Intent("com.mivorio.dev230101.app308461.audio.action.URL", Uri.parse("http://127.0.0.1/live"),
                screen, AudioService.class));
        Host.pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        screen.startService(new Intent(audio.getStopAction(), null, screen, AudioService.class));
        Host.pump();
        assertFalse(audio.isPlaying());
    }
}
