/*
 * Runs the playlist manager's intent handler directly on the test thread and records each local
 * broadcast it sends as the action's last word plus any STATUS extra, so whole sequences can be
 * compared as one string. run() puts the action under the manager's prefix, adds the saved
 * playlist filename, calls onHandleIntent synchronously and idles the main looper so the
 * broadcasts are delivered. Tests set and read the static current playlist and use readStatus to
 * check which PlaylistStatus each load, save, expand or cancel leaves behind.
 */
package com.velmetro.jahana;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio569010_PlaylistManagerTest {
    /**
     * Every action and broadcast name is built on this prefix, as PREFIX + "action." or PREFIX +
     * "broadcast.".
     */
    private static final String PREFIX = Audio569010_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.velmetro.jahana.PlaylistManager.extra.";
    private static final String FILE = Playlist.SAVED_PLAYLIST_FILENAME;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    private Audio569010_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Skipping PREFIX plus the 10 characters of "broadcast." keeps the last word; an
                // ERROR broadcast with status CANCELLED_EXPANDING is recorded as "ERROR
                // CANCELLED_EXPANDING".
                sent.add(intent.getAction().substring(PREFIX.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
        manager = Robolectric.buildService(Audio569010_PlaylistManager.class).create().get();
    }

    private void run(String action, Intent intent) {
        // The FILENAME extra is added to every action, so all tests save to and load from the same
        // file.
        manager.onHandleIntent(intent.setAction(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist playlist = PlaylistTest.build("p");
        Audio569010_PlaylistManager.setCurrentPlaylist(playlist);
        run("SAVE", new Intent());
        // Saving records SAVED, and a successful load afterwards records FRESH.
        assertEquals(PlaylistStatus.SAVED, Audio569010_PlaylistManager.readStatus(app));
        Audio569010_PlaylistManager.setCurrentPlaylist(null);
        run("LOAD", new Intent());
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", sent.toString());
        assertEquals(playlist.tracks, Audio569010_PlaylistManager.getCurrentPlaylist().tracks);
        assertEquals(PlaylistStatus.FRESH, Audio569010_PlaylistManager.readStatus(app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // Loading before any save reports NOT_FOUND.
        run("LOAD", new Intent());
        Audio569010_PlaylistManager.setCurrentPlaylist(PlaylistTest.build("p"));
        run("SAVE", new Intent());
        // After 20 ms the just-saved file is older than the 10 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(20);
        run("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE]", sent.toString());
        assertEquals(PlaylistStatus.STALE, Audio569010_PlaylistManager.readStatus(app));
    }

    private void expand() {
        // Expansion builds the playlist from four resource arrays, and SAVE_AFTER_EXPANDING makes
        // it broadcast EXPANDED and then SAVED.
        run("EXPAND", new Intent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio569010_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio569010_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio569010_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio569010_track_types));
    }

    @Test
    public void expandBuildsFromArraysAndSaves() {
        Playlist seed = new Playlist.PlaylistBuilder("p", "Tones").build();
        Audio569010_PlaylistManager.setCurrentPlaylist(seed);
        // A player holding the seed playlist must end up holding the very same expanded instance.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(seed);
        expand();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", sent.toString());
        Playlist expanded = Audio569010_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, player.getPlaylist());
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(3).kind.isStream());
        assertTrue(Playlist.hasSavedPlaylist(app));
        assertEquals(PlaylistStatus.SAVED, Audio569010_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAfterACancelIsReportedCancelledOnce() {
        Audio569010_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "Tones").build());
        // CANCEL arrives through onStartCommand before expansion runs, so the expansion sends one
        // ERROR with CANCELLED_EXPANDING and neither EXPANDED nor SAVED.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        expand();
        assertEquals("[ERROR CANCELLED_EXPANDING]", sent.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio569010_PlaylistManager.readStatus(app));
    }
}
