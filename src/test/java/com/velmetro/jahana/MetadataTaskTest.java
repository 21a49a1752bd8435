/*
 * Runs MetadataTask on a path and checks the tags it reports, with Robolectric's
 * MediaMetadataRetriever shadow supplying the metadata or an exception for that path. run() starts
 * the task and then waits for its callback, idling the main looper, so each test reads the result
 * from done.
 */
package com.velmetro.jahana;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Set by the task's callback; JUnit makes a new instance per test, so it starts null in each
     * test.
     */
    private Metadata done;

    private void run(String uri) throws Exception {
        new MetadataTask(metadata -> done = metadata).execute(uri);
        // Idles the main looper, where the callback is delivered, and sleeps 10 ms between passes;
        // after 10 s it gives up, leaving done null so the asserts fail.
        for (long end = System.currentTimeMillis() + 10000; done == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void tagsAreRead() throws Exception {
        // The shadow looks metadata up by data source, so this path must equal the one passed to
        // run().
        DataSource source = DataSource.toDataSource("/sdcard/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
        run("/sdcard/song.mp3");
        assertEquals("Song", done.getTitle());
        assertEquals("Artist", done.getArtist());
        assertEquals("Album", done.getAlbum());
        assertEquals("1999", done.getYear());
    }

    @Test
    public void unreadableFileGivesEmptyMetadata() throws Exception {
        // setDataSource throws for this path; the task must still call back, with every tag null
        // rather than no result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException());
        run("/sdcard/bad.mp3");
        assertNull(done.getTitle());
        assertNull(done.getArtist());
        assertNull(done.getAlbum());
        assertNull(done.getYear());
    }
}
