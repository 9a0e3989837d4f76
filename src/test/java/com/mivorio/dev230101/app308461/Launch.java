/*
 * Launches the soundboard screen once and prints the toolbar title and every row's title and
 * description. With the launch.tap property set, it taps that row, pumps, and prints
 * SoundboardService's playbackState together with the title of its last foreground notification.
 */
package com.mivorio.dev230101.app308461;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the soundboard screen with the app's real classes on Robolectric and prints
 * what it shows; with -Dlaunch.tap=N it taps row N and prints what plays. Run it with
 * `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch()
    {
        Audio34578 screen = Host.openScreen().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows come through Host.row, which lays the list out first, so every adapter position
        // gets a view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            View row = Host.row(screen, i);
            TextView title = row.findViewById(R.id.title);
            TextView description = row.findViewById(R.id.description);
            System.out.println("Row " + i + ": " + title.getText() + " - " + description.getText());
        }
        // The property is absent unless passed with -D; a value that is not a number makes
        // parseInt throw NumberFormatException.
        String tap = System.getProperty("launch.tap");
        if (tap != null)
        {
            Host.row(screen, Integer.parseInt(tap)).performClick();
            Host.pump();
            SoundboardService service = Host.service(SoundboardService.class);
            // "android.title" is the notification's title extra; this throws if the service has
            // posted no foreground notification.
            System.out.println("Tapped row " + tap + ": " + service.playbackState + ", notification \""
                    + shadowOf(service).getLastForegroundNotification().extras.getString("android.title") + "\"");
        }
    }
}
