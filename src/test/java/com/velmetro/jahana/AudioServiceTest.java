/*
 * Drives AudioService through start commands under Robolectric and checks the state broadcasts it
 * sends. setUp gives every media source a 1000 ms duration, records each local broadcast in sent,
 * creates the service and hands it a two-track playlist before any command. command() delivers an
 * intent and idles the main looper, so state changes and broadcasts are visible when it returns;
 * states() drains sent. The tests cover play, pause, resume and stop, completion under each repeat
 * mode, a player error, and a play request for a playlist that is not loaded yet.
 */
package com.velmetro.jahana;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.velmetro.jahana.extra.";
    /**
     * Filled on the main looper in delivery order; states() clears it, so index-based reads such
     * as sent.get(0) count from the last drain.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) means a 1000 ms duration and no preparation delay, so a track is
        // prepared at once and completes once 1000 ms of looper time pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.velmetro.jahana.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        sent.add(intent);
                    }
                }, filter);
        // create() runs only onCreate; every start command is delivered later through command().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(tones("tones"));
    }

    /**
     * Two file tracks, "One" at index 0 and "Two" at index 1; managerClass is the activity that
     * playPauseResumeStop expects the notification to open.
     */
    private static Playlist tones(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Tones");
        builder.managerClass = "com.velmetro.jahana.Audio569010";
        return builder.addTracks(new String[]{"track1.wav", "track2.wav"}, new String[]{"One", "Two"},
                new String[]{"", ""}, new String[]{"file", "file"}).build();
    }

    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        // Runs work the service posted to the main looper, such as preparation and completion
        // callbacks and the broadcasts they send.
        shadowOf(getMainLooper()).idle();
    }

    private void play(int index) {
        command(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index));
    }

    private void elapse() {
        // 1001 ms is one past the 1000 ms duration set in setUp, so the current track completes
        // exactly once per call.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    /**
     * Collects the STATE extra of each recorded intent and drops all intents, including those
     * without a state, so each call sees only what was sent since the one before.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.hasExtra(EXTRA + "STATE")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        sent.clear();
        return states;
    }

    @Test
    public void playPauseResumeStop() {
        play(1);
        // The first broadcast after play(1) carries the now-playing text, the title at index 1.
        assertEquals("Two", sent.get(0).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        Playlist playlist = service.getPlaylist();
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1, playlist.currentIndex());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.velmetro.jahana.Audio569010", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        command(new Intent(service.getPauseAction()));
        // Playing the paused index again resumes it: the states are Paused then Playing, with no
        // new Preparing.
        play(1);
        command(new Intent(service.getStopAction()));
        assertEquals(Arrays.asList("Paused", "Playing", "Stopped"), states());
        // After stop the service reports -1 as its duration.
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsRepeatMode() {
        // Index 1 is the last track, so its completion under ALL_TRACKS wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        elapse();
        assertEquals(0, service.getPlaylist().currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drains the states from the first completion so the next assertion sees only the repeat.
        states();
        elapse();
        // Under ONE_TRACK the same track prepares and plays again and the index stays 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, service.getPlaylist().currentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, completion moves from index 0 to 1; completing index 1, the last, then
        // ends with Stopped.
        elapse();
        assertEquals(1, service.getPlaylist().currentIndex());
        elapse();
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void playerErrorStopsAndReports() {
        play(0);
        // Reports an error from the service's own player object, as a failing MediaPlayer would.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to play One", sent.get(sent.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The states are Preparing, Playing and then Stopped from the error; the message before it
        // names the track.
        assertEquals("Stopped", states().get(2));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playbackState);
    }

    @Test
    public void playOfAnotherPlaylistWaitsForItsLoad() {
        Application app = RuntimeEnvironment.getApplication();
        // Wraps the playlist manager's load intent for "x.json" so the play command can carry it.
        PendingIntent load = PendingIntent.getService(app, 1,
                Audio569010_PlaylistManager.buildLoadIntent(app, "x.json"), PendingIntent.FLAG_IMMUTABLE);
        // The playlist id "other" differs from the current "tones", so the service is expected to
        // start the load intent instead of playing.
        command(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "other").putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load));
        assertEquals("x.json", shadowOf(app).getNextStartedService()
                .getStringExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME"));
        // The service still reports ready while it waits for the other playlist.
        assertTrue(service.isReady());
        Playlist other = tones("other");
        // The loaded playlist arrives through the static callback; after idling, the service has
        // adopted it and plays the requested index 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.currentIndex());
        assertTrue(service.isPlaying());
    }
}
