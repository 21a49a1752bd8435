/*
 * Launches the audio screen, lets it run for 3000 ms of app time through AppHost, and prints the
 * action bar title, each track row's title and state, the now-playing title and the current and
 * total time. The visible control is also printed: a visible pause button means playback is
 * running. It then draws the window's decor view into an ARGB bitmap and saves it as a PNG, so the
 * printed text can be checked against a picture of the same moment.
 */
package com.velmetro.jahana;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (not part of the test run):
 * mvn -q test -Dtest=AudioScreenStart
 * Launches Audio569010, prints what the screen shows and writes it to target/audio_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioScreenStart {
    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        Audio569010 screen = host.launch();
        host.runFor(3000);

        System.out.println("Screen: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so a long playlist
        // prints only its visible rows and not every track.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + text(row, R.id.track_row_title) + "  " + text(row, R.id.track_row_state));
        }
        System.out.println("Now playing: " + text(screen.getWindow().getDecorView(), R.id.track_title));
        System.out.println("Time: " + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
        // Pause shows only while a track plays, so its visibility alone decides whether "pause" or
        // "play" is printed.
        System.out.println("Controls: " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                ? "pause" : "play") + ", previous, next, shuffle, repeat");

        View root = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view; createBitmap throws on a zero width or
        // height, so the screen must have been measured and laid out by this point.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if target/ does
        // not exist there.
        try (OutputStream out = new FileOutputStream("target/audio_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/audio_screen.png");
    }

    /**
     * Returns the text of the TextView with this id under parent; a view of another type fails the
     * cast, and a missing id gives null and a NullPointerException.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
