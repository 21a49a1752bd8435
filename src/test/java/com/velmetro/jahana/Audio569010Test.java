/*
 * Drives the Audio569010 player screen end to end under Robolectric through an AppHost, which
 * launches the activity and exposes its audio service, cache service, application and activity
 * controller. Each test launches the screen, acts on it by clicking views, options-menu items or
 * entries of a row's context menu, then calls host.run() so queued main-looper work lands before
 * it asserts on views, service state, preferences, toasts or dialogs. Some tests first write a
 * saved playlist file or start a loopback HttpServer so that web files and stream status pages
 * resolve locally, and tearDown stops that server. Background lookups and deletions are awaited by
 * loops that idle the looper and sleep, each bounded by an iteration count.
 */
package com.velmetro.jahana;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio569010Test {
    /**
     * A new AppHost is made in setUp before every test, so tests do not share a host.
     */
    private AppHost host;
    /**
     * Reassigned after controller.recreate(), so helpers such as text() and row() then look up
     * views on the new activity instead of the destroyed one.
     */
    private Audio569010 screen;
    /**
     * Set only by tests that call serve(); it stays null otherwise, which is why tearDown checks
     * it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /**
     * Must run before text(), row(), click() or contextItem(), because they all read views through
     * the stored screen.
     */
    private Audio569010 launch() {
        screen = host.launch();
        return screen;
    }

    private CharSequence text(int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so index
     * must be a row on screen; the recreation test scrolls and picks a completely visible position
     * for this reason.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private CharSequence rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.track_row_title)).getText();
    }

    /**
     * host.run() after the click lets handlers and broadcasts posted to the main looper finish
     * before the caller asserts.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and picks the entry with that title from its context menu, or null. */
    private MenuItem contextItem(int index, int titleId) {
        // The row's own context-menu callback fills this menu; entries are matched by their shown
        // title against screen.getString(titleId), and a null return lets tests assert that an
        // action is not offered in the current cache state.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Calls the activity's handler directly; if the entry is absent, null is passed on.
     */
    private void choose(int index, int titleId) {
        screen.onContextItemSelected(contextItem(index, titleId));
        host.run();
    }

    /** A local web host on 127.0.0.1 serving a WAV file and a status page. */
    private String serve(String statusPage) throws IOException {
        // Port 0 lets the system pick a free port, which the returned base URL reads back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The WAV body is 4000 zero bytes, the length the caching test expects on disk.
        server.createContext("/tone.wav", e -> send(e, 200, "audio/wav", new byte[4000]));
        // A null statusPage answers 404 with an empty body, so stream lookups fail; otherwise the
        // page is sent with 200.
        server.createContext("/7.html", e -> send(e, statusPage == null ? 404 : 200, "text/html",
                (statusPage == null ? "" : statusPage).getBytes()));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void send(com.sun.net.httpserver.HttpExchange e, int code, String type, byte[] body)
            throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        // In HttpServer a length of -1 means no body follows, while 0 would mean a chunked body of
        // any length, so empty replies use -1.
        e.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }

    /** Saves the screen's playlist file as the manager would, with one asset, one web file, one stream. */
    private void savePlaylist(String base) throws IOException {
        // Rows 0, 1 and 2 become an asset, a web file and a stream, and the tests address them by
        // these indexes.
        savePlaylist(new String[]{"track1.wav", base + "/tone.wav", base + "/stream"},
                new String[]{"Saved Tone", "Web Tone", "Live"}, new String[]{"file", "file", "stream"});
    }

    /** Launches on the saved playlist, its web file served without a status page; returns that file's URI. */
    private String launchWithWebTone() throws IOException {
        // No status page is served, so only the web file resolves.
        String base = serve(null);
        savePlaylist(base);
        launch();
        return base + "/tone.wav";
    }

    private void savePlaylist(String[] files, String[] titles, String[] types) throws IOException {
        // addTracks takes one array per field, so descriptions is filled with empty strings to the
        // length of files.
        String[] descriptions = new String[files.length];
        Arrays.fill(descriptions, "");
        // The playlist goes to app-private storage under the name the screen loads on launch,
        // written with the same FileTask writer used for saving.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio569010/playlist_1009094_881808_569010", "Saved");
        builder.managerClass = Audio569010.class.getName();
        Playlist playlist = builder.addTracks(files, titles, descriptions, types).build();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                host.app.openFileOutput("Audio569010_playlist.json", 0)))) {
            new Playlist.FileTask(playlist).write(out);
        }
    }

    /** Waits, bounded in time, for a background task's result to reach the main looper. */
    private Dialog awaitDialog() throws InterruptedException {
        // Up to 100 rounds of idling and 50 ms sleeps, about 5 s; a dialog only counts once it
        // shows a title_text view, so a progress dialog is not taken for the info dialog, and null
        // is returned on timeout.
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) return dialog;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void opensWithTheShippedTracksAndPlaysTheFirst() {
        launch();
        // The shipped playlist has four tracks; row 0 is the first tone and row 3 a stream.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Live Stream", rowTitle(3));
        // Launch alone starts playback of the first track, with its title and total time shown and
        // the pause control visible.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void rowTapPlaysThatTrack() {
        launch();
        // Tapping a row makes that track current; its row state reads Playing and the play control
        // hides.
        row(1).performClick();
        host.run();
        assertEquals("track2.wav", host.audioService.getCurrentItem().uri);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("Playing", ((TextView) row(1).findViewById(R.id.track_row_state)).getText());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsPausePlayMoveAndStop() {
        launch();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", text(R.id.track_title));
        // Stop comes from the options menu, and the current time resets to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seekBarDragSeeks() {
        launch();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Simulates a user drag with fromUser true; progress is in milliseconds, so 45000 seeks
        // the service to 45000 and shows 0:45.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        host.run();
        assertEquals(45000, host.audioService.getPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatTogglesAreStoredShownAndToasted() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // Modes are stored in shared preferences under this name as the enum's name, so SHUFFLE is
        // read back as a string.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.velmetro.jahana.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // The repeat indicator's drawable is checked by the resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // Two more presses from ONE_TRACK bring the stored repeat mode to OFF.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("OFF", screen.getSharedPreferences("com.velmetro.jahana.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareMenuSharesWhatPlays() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text joins the playing track's title and its URI.
        assertEquals("Listening to Morning Tone track1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savedPlaylistIsLoadedAndRefreshExpandsTheShippedOne() throws IOException {
        // Only the saved playlist's contents matter here; the web and stream entries are never
        // played.
        savePlaylist("http://127.0.0.1:9");
        launch();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Saved Tone", rowTitle(0));
        // Refresh turns the three saved rows into four with the web file's title at index 2, and
        // the stored status becomes SAVED.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio569010_PlaylistManager.readStatus(screen));
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Web Tone", rowTitle(2));
    }

    @Test
    public void trackInfoForAnAssetShowsItsOwnFields() throws InterruptedException {
        launch();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals("Morning Tone", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A short tone shipped with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText());
        // An asset has no stream status, so that view is hidden, and no progress dialog may remain
        // showing beside the info dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // After closing the first dialog with its positive button, asking for row 1 must show a
        // dialog with row 1's title.
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("Evening Tone", ((TextView) awaitDialog().findViewById(R.id.title_text)).getText());
    }

    @Test
    public void trackInfoForAStreamShowsItsStatusPage() throws Exception {
        // The status page is one comma-separated line; the assertions below read its sixth field
        // as the bitrate and its trailing text as the song.
        savePlaylist(serve("<html><body>3,1,5,32,2,128,Song, live</body></html>"));
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitDialog();
        assertNotNull(dialog);
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The title starts with the playlist title of the stream and ends with the song text from
        // the page.
        assertTrue(title, title.startsWith("Live") && title.endsWith("Song, live"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Stream is online") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void followsTheServiceBroadcasts() {
        launch();
        // Seeking on the service is reported back by broadcast: 61000 ms moves the seek bar to
        // 61000 and shows 1:01.
        host.audioService.seekTo(61000);
        host.run();
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("1:01", text(R.id.time_current));
        click(R.id.pause);
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        host.runFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        host.runFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The error intent carries CATEGORY_DEFAULT like the service's broadcasts, and the screen
        // shows its message in the track title.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("com.velmetro.jahana.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.velmetro.jahana.extra.ERROR_MESSAGE", "Broken"));
        host.run();
        assertEquals("Broken", text(R.id.track_title));
    }

    /** The dialog with that id among the activity's own managed dialogs. */
    private static Dialog restoredDialog(Activity activity, int id) {
        // Managed dialogs live in the Activity's private mManagedDialogs array and are recreated
        // by the framework, so the restored one is read by reflection rather than from
        // ShadowDialog.
        SparseArray<?> dialogs = ReflectionHelpers.getField(activity, "mManagedDialogs");
        return ReflectionHelpers.getField(dialogs.get(id), "mDialog");
    }

    @Test
    @Config(qualifiers = "h280dp")
    public void recreationKeepsTrackInfoDialogListPositionAndStatusText() throws Exception {
        savePlaylist(new String[]{"track1.wav", "track2.wav", "track1.wav", "track2.wav", "track1.wav", "track2.wav"},
                new String[]{"Tone 1", "Tone 2", "Tone 3", "Tone 4", "Tone 5", "Tone 6"},
                new String[]{"file", "file", "file", "file", "file", "file"});
        launch();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(5);
        host.run();
        // A first completely visible position above 0 proves the scroll took effect before
        // recreation.
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(position > 0);
        choose(position, R.string.audio_context_menu_track_info);
        assertNotNull(awaitDialog());
        // recreate() gives a new activity instance, which replaces screen for all later helper
        // calls.
        screen = host.controller.recreate().get();
        host.run();
        Dialog dialog = restoredDialog(screen, 2); // DIALOG_TRACK_INFO
        assertTrue(dialog.isShowing());
        // After recreation the dialog still shows the chosen row's title, the list keeps the same
        // first visible row, and playback stays on the first track.
        assertEquals(rowTitle(position), ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals(position, ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void recreationWhileAnAssetsInfoIsFetchedAndThePlaylistStillLoads() throws Exception {
        savePlaylist("http://127.0.0.1:9");
        launch();
        // The executor drops every task, so the info lookup never finishes before recreation; the
        // recreated screen must still show the dialog with the asset's title.
        ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the lookup is still running
        screen.onContextItemSelected(contextItem(0, R.string.audio_context_menu_track_info));
        screen = host.controller.recreate().get();
        host.run();
        assertEquals("Saved Tone", ((TextView) awaitDialog().findViewById(R.id.title_text)).getText());
    }

    private CacheItem cached(String uri) {
        return host.cacheService.getItem(uri);
    }

    @Test
    public void downloadOnlyCachesTheFileAndDeleteRemovesIt() throws Exception {
        // Row 1 is the web file whose URI is returned here.
        String web = launchWithWebTone();
        choose(1, R.string.audio_context_menu_cache_only);
        // host.run() inside choose() lets the download finish, so the entry is DOWNLOADED and the
        // file holds all 4000 served bytes.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cached(web).state);
        File file = new File(host.cacheService.getFilePath(web));
        assertEquals(4000, file.length());
        // Once cached, the cache-only entry is no longer offered for that row.
        assertNull(contextItem(1, R.string.audio_context_menu_cache_only));
        choose(1, R.string.audio_context_menu_delete);
        // The file goes on a background thread; the entry when its result reaches the main looper.
        for (int i = 0; i < 100 && host.cacheService.isCached(web); i++) {
            Thread.sleep(20);
            host.run();
        }
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(web));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        String base = serve(null);
        savePlaylist(base);
        launch();
        choose(1, R.string.audio_context_menu_download_and_play);
        assertEquals("Web Tone", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());
        // Download-and-play plays the cached file rather than streaming, and the row then offers
        // cache-and-play.
        assertFalse(host.audioService.isStreaming());
        assertNotNull(contextItem(1, R.string.audio_context_menu_cache_and_play));
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        String web = launchWithWebTone();
        // No host.run() follows, so the download is still QUEUED; while queued, download-and-play
        // is not offered.
        screen.onContextItemSelected(contextItem(1, R.string.audio_context_menu_cache_only));
        assertEquals(CacheItem.CacheState.QUEUED, cached(web).state);
        assertNull(contextItem(1, R.string.audio_context_menu_download_and_play));
        choose(1, R.string.audio_context_menu_cancel_download);
        // Cancelling a queued download marks it CANCELLED and leaves no file.
        assertEquals(CacheItem.CacheState.CANCELLED, cached(web).state);
        assertFalse(new File(host.cacheService.getFilePath(web)).exists());
    }

    @Test
    public void restartResetsProgressAndRewindsTheCurrentTrack() throws Exception {
        String web = launchWithWebTone();
        choose(1, R.string.audio_context_menu_cache_only);
        // Restart on the web row resets download progress from 50 to 0; on the playing asset row
        // it rewinds the player from 20000 ms to under 1000 ms.
        host.cacheService.setProgress(web, 50);
        choose(1, R.string.audio_context_menu_restart);
        assertEquals(0, cached(web).progress);
        host.audioService.seekTo(20000);
        choose(0, R.string.audio_context_menu_restart);
        assertTrue(host.audioService.getPosition() < 1000);
    }

    @Test
    public void aFailedStreamLookupIsNotRetried() throws Exception {
        String base = serve(null);
        // A one-element array so the handler lambda can count requests.
        int[] asked = new int[1];
        // HttpServer sends each request to the context with the longest matching path prefix, so
        // every path except the two from serve() gets 500 with no body.
        server.createContext("/", e -> {
            asked[0]++;
            send(e, 500, "text/html", new byte[0]);
        });
        savePlaylist(base);
        launch();
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals("Live", ((TextView) awaitDialog().findViewById(R.id.title_text)).getText());
        // The failed stream URI is recorded, and a second info request for it starts no lookup
        // task yet still shows the dialog.
        assertEquals(base + "/stream", screen.lastBadHtml);
        choose(2, R.string.audio_context_menu_track_info);
        assertNull(screen.infoTask);
        assertTrue(awaitDialog().isShowing());
    }

    /**
     * Collects replies from the ringtone service in arrival order.
     */
    private final List<Intent> ringtoneReplies = new ArrayList<>();

    private void listenForRingtoneReplies() {
        // Both the success and the error action are caught; the filter lists CATEGORY_DEFAULT so
        // intents carrying that category still match.
        IntentFilter filter = new IntentFilter("com.velmetro.jahana.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.velmetro.jahana.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ringtoneReplies.add(intent);
            }
        }, filter);
    }

    @Test
    public void ringtoneIsCopiedRegisteredAndMadeTheDefault() throws IOException {
        // Storage permission and mounted external storage are set up so the copy can be written.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listenForRingtoneReplies();
        launch();
        choose(0, R.string.audio_context_menu_ringtone);
        assertEquals("com.velmetro.jahana.SetRingtoneService.RINGTONE_SET", ringtoneReplies.get(0).getAction());
        // The default ringtone must point to a MediaStore row named after the asset and flagged as
        // a ringtone, and its content reads back as 8044 bytes.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("track1.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        }
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            assertEquals(8044, copy.readAllBytes().length);
        }
    }

    @Test
    public void withoutWriteSettingsTheExplanationComesFirst() {
        // With WRITE_SETTINGS denied through app ops, choosing the alarm sound shows the
        // explanation dialog and starts no service.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        choose(0, R.string.audio_context_menu_alarm_sound);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        listenForRingtoneReplies();
        launch();
        choose(0, R.string.audio_context_menu_notification_sound);
        // Denying storage permission through the activity's result callback must end with no reply
        // broadcast and no default notification sound.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertTrue(ringtoneReplies.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
