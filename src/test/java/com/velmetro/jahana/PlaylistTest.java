/*
 * Checks Playlist: how a built playlist classifies its tracks, that saving it with FileTask and
 * loading it back keeps tracks, shuffle order, mode, index and creation time, and how advance and
 * previous move the current index under each repeat and shuffle mode. build() supplies a
 * three-track playlist, one of each kind, used by both tests.
 */
package com.velmetro.jahana;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.util.Arrays;

import static com.velmetro.jahana.Playlist.PlaylistAdvance.COMPLETED;
import static com.velmetro.jahana.Playlist.PlaylistAdvance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Index 0 is a local file, index 1 a file at an http URL and index 2 a stream, each with its
     * title and a one-letter third field.
     */
    static Playlist build(String id) {
        return new Playlist.PlaylistBuilder(id, "Tones").addTracks(
                new String[]{"track1.wav", "http://localhost:8000/t.wav", "http://localhost:8000/live"},
                new String[]{"One", "Two", "Three"}, new String[]{"a", "b", "c"},
                new String[]{"file", "file", "stream"}).build();
    }

    @Test
    public void builtKindsSurviveSaveAndLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = build("p");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(2);
        AudioItem asset = playlist.getItem(0), web = playlist.getItem(1), stream = playlist.getItem(2);
        // A local file counts as an asset and cannot be downloaded; the http file can, and a
        // stream can be neither.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.kind.isStream());
        assertTrue(!web.isAsset() && web.isDownloadable());
        assertTrue(stream.kind.isStream() && !stream.isAsset() && !stream.isDownloadable());

        // Mode 0 is MODE_PRIVATE, so an earlier p.json in the app's files is overwritten.
        DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0));
        new Playlist.FileTask(playlist).write(out);
        out.close();
        Playlist.FileTask task = new Playlist.FileTask();
        task.load(context, "p.json");
        assertEquals(Playlist.FileTask.State.DONE, task.state);
        // The load stamps the task with the current time; a timestamp more than 60 s old would
        // fail.
        assertTrue(System.currentTimeMillis() - task.timestamp < 60000);
        Playlist loaded = new Playlist(task, context);
        assertTrue(loaded.matches(playlist));
        assertEquals(playlist.tracks, loaded.tracks);
        assertEquals(playlist.shuffledTracks, loaded.shuffledTracks);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        // build sets no folder, yet the loaded playlist has "audio".
        assertEquals("audio", loaded.folder);
        assertEquals(playlist.createdAt, loaded.createdAt);
        // The current index survives the round trip with shuffle on.
        assertEquals(2, loaded.currentIndex());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist p = build("p");
        p.setCurrentIndex(2);
        // Index 2 is the last track; with repeat off, a completed last track does not advance.
        assertFalse(p.advance(COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(COMPLETED));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(0);
        // ONE_TRACK holds the index only on completion; a manual advance from 0 still goes to 1.
        assertTrue(p.advance(MANUAL));
        assertEquals(1, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps a completed last track to 0, and previous from 0 wraps back to 2.
        assertTrue(p.advance(COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.currentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With shuffle on, moves follow the order 2, 0, 1; index 2 is first, so previous fails,
        // two manual advances give 0 then 1, and completion at 1, last in the order, stops.
        p.shuffledTracks = Arrays.asList(2, 0, 1);
        assertFalse(p.previous());
        p.advance(MANUAL);
        assertEquals(0, p.currentIndex());
        p.advance(MANUAL);
        assertEquals(1, p.currentIndex());
        assertFalse(p.advance(COMPLETED));
        assertTrue(p.previous());
        assertEquals(0, p.currentIndex());
    }
}
