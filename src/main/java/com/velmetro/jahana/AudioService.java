/*
 * Plays one playlist's tracks with a MediaPlayer, driven by start intents (play, pause, stop,
 * previous, next) and by the player's callbacks. Every state change goes through setState, which
 * copies the state into the held playlist, shows or drops the notification and broadcasts
 * STATE_CHANGED. A play request naming another playlist id stores the track index, fires the
 * request's load PendingIntent and waits. The manager's worker thread later calls onPlaylistLoaded
 * or onPlaylistExpanded, which reach the service through the static instance and post their work
 * to the main thread. Bound clients read position, duration and text through the getters.
 */
package com.velmetro.jahana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer and reports through local broadcasts. The
 * playlist it holds follows what plays: its current index and playbackState.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is both the starting state and
     * the state after stop or fail.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.velmetro.jahana.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.velmetro.jahana.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.velmetro.jahana.audio.action.STOP";
    private static final String ACTION_PREV = "com.velmetro.jahana.audio.action.PREV";
    private static final String ACTION_NEXT = "com.velmetro.jahana.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.velmetro.jahana.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.velmetro.jahana.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.velmetro.jahana.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velmetro.jahana.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * One id for the playback notification, so each startForeground replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 569010;

    /**
     * The running instance, for the playlist manager's hand-overs. Touched on the main thread only.
     */
    private static AudioService instance;
    /**
     * Lets the static callbacks move their work from the worker thread to the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The track a start waiting for its playlist plays once the playlist arrives.
     */
    public int trackIndex;
    /**
     * Set while a play request waits for the manager to load its playlist.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * Plays the awaited track when the manager has loaded the playlist a play request named.
     * Called on the manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The checks run inside the posted task, so they see any stop or play request that came
        // meanwhile. Only a service still waiting for this very playlist id takes it. If
        // trackIndex is not valid in the loaded playlist, play does nothing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoStart && loaded != null &&
                        CompareUtils.equal(service.pendingPlaylistId, loaded.id)) {
                    // The wait is cleared before playing, so a second delivery of the same
                    // playlist does not restart it.
                    service.autoStart = false;
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.trackIndex);
                }
            }
        });
    }

    /**
     * Takes an expanded copy of the playlist being held, keeping the playing track selected in it.
     * A copy without tracks is left alone. Called on the manager's worker thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && expanded != null && expanded.size() > 0 &&
                        expanded.matches(service.playlist)) {
                    // The playing track is found by isSame and selected in the copy. Without a
                    // match, the copy keeps its own index.
                    for (int i = 0; i < expanded.size(); i++) {
                        if (service.currentItem != null && AudioItem.isSame(expanded.getItem(i), service.currentItem)) {
                            expanded.setCurrentIndex(i);
                            break;
                        }
                    }
                    // The state is carried over, because setState writes only to the playlist held
                    // at that moment.
                    expanded.playbackState = service.state;
                    service.playlist = expanded;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Becomes the instance that the static callbacks reach.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from Android O on. IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // instance is cleared only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through to START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // The player type is kept across requests and sent with every STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without TRACK_INDEX, the playlist's current track plays, or index 0 when no playlist
            // is held.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist == null ? 0 : playlist.currentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request without a playlist id plays from the playlist already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: the manager loads it and onPlaylistLoaded plays the track.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                autoStart = true;
                pendingPlaylistId = playlistId;
                trackIndex = index;
                // Without a load intent the request still waits, until onPlaylistLoaded brings
                // that playlist or setAutoStart(false) drops the wait.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException ex) {
                        // A cancelled PendingIntent drops the wait, but pendingPlaylistId and
                        // trackIndex stay set.
                        autoStart = false;
                        ex.printStackTrace();
                    }
                }
            }
            else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrent(index) &&
                    AudioItem.isSame(playlist.getItem(index), currentItem)) {
                // Resumes only when paused on the current index and that item is still the same
                // track by isSame. For example, a copy from onPlaylistExpanded keeps the resume.
                // Any other case restarts through play.
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pause works only from Playing. A pause during Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // When previous returns false, nothing plays and the state stays as it was.
            if (playlist != null && playlist.previous()) {
                play(playlist.currentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // Moves on the same way as onCompletion, but marked MANUAL.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False drops a start that waits for its playlist.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The service's own repeatMode is used only while no playlist is held. setRepeatMode writes to
     * both.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is the default while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * Nothing is preparing, playing or paused.
     */
    public boolean isReady() {
        // True only in Stopped, so a paused track is not ready.
        return state == PlaybackState.Stopped;
    }

    /**
     * The track plays from the network rather than from an asset or a local file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /**
     * The last track played, null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title, or its uri when it has none; "" without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.hasTitle() ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds, -1 unless a prepared track is playing or paused.
     */
    public int getPosition() {
        // Also -1 while preparing, because the player has no position before onPrepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // POSITION_CHANGED goes out only for a seek that was sent to a prepared player,
            // carrying millis unchanged.
            player.seekTo(millis);
            Intent intent = newBroadcast("com.velmetro.jahana.broadcast.POSITION_CHANGED");
            intent.putExtra("com.velmetro.jahana.extra.SEEK_POSITION", millis);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that play has already replaced are ignored.
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // When the playlist will not advance, playback stops and the index stays on the last
            // track.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.COMPLETED)) {
                play(playlist.currentIndex());
            }
            else {
                stop();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion. fail then stops the player and broadcasts ERROR.
        fail(getString(R.string.audio_playback_error, getNowPlayingText()));
        return true;
    }

    /**
     * Selects the track in the playlist and starts preparing it: an asset through the asset
     * manager, a local file by path, a downloaded track from the cache, anything else from the
     * network.
     */
    private void play(int index) {
        // A missing playlist or an invalid index leaves the current playback running.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new one is made, so at most one player is held.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String uri = currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // For example, folder "audio" and uri "a.mp3" open the asset "audio/a.mp3". A null
                // or empty folder opens "a.mp3".
                String path = playlist.folder == null || playlist.folder.length() == 0 ? uri : playlist.folder + "/" + uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                finally {
                    // The descriptor is closed even when setDataSource throws.
                    fd.close();
                }
                streaming = false;
            }
            else if (uri.startsWith("/") || uri.startsWith("file:")) {
                player.setDataSource(uri.startsWith("file:") ? android.net.Uri.parse(uri).getPath() : uri);
                streaming = false;
            }
            else {
                // A downloaded copy plays from the cache instead of the network.
                String cachedPath = AudioCacheService.findCachedPath(uri);
                player.setDataSource(cachedPath != null ? cachedPath : uri);
                // A track counts as streaming only when there is no cached copy and it plays from
                // the uri.
                streaming = cachedPath == null;
            }
            // TRACK_CHANGED and the new text go out before STATE_CHANGED Preparing.
            broadcastManager.sendBroadcast(newBroadcast("com.velmetro.jahana.broadcast.TRACK_CHANGED"));
            Intent textIntent = newBroadcast("com.velmetro.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra("com.velmetro.jahana.extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcastManager.sendBroadcast(textIntent);
            setState(PlaybackState.Preparing);
            // onPrepared starts playback once the player is ready, and errors from here on arrive
            // through onError.
            player.prepareAsync();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // An IOException from openFd or setDataSource stops playback and broadcasts ERROR
            // naming the track.
            fail(getString(R.string.audio_playback_error, getNowPlayingText()));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stopping first means STATE_CHANGED Stopped is sent before ERROR.
        stop();
        Intent intent = newBroadcast("com.velmetro.jahana.broadcast.ERROR");
        intent.putExtra("com.velmetro.jahana.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private boolean isPrepared() {
        // Preparing is left out, since position and duration are only read from a started player.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Setting player to null lets hasTrack, isPrepared and the callbacks see that no
            // player is held.
            player = null;
        }
    }

    /**
     * Updates the playlist's state, the foreground notification, and tells the screen.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The service runs in the foreground with the notification while Preparing or Playing.
        // Paused leaves the foreground but keeps the notification, and Stopped removes it.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = newBroadcast("com.velmetro.jahana.broadcast.STATE_CHANGED");
        intent.putExtra("com.velmetro.jahana.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping it opens the playlist's screen (its managerClass), or the app's launch screen when
     * the playlist names none.
     */
    private Notification buildNotification() {
        Intent open;
        if (playlist != null && playlist.managerClass != null) {
            // managerClass is used as a full class name within this app's package.
            open = new Intent().setClassName(this, playlist.managerClass);
        }
        else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (open != null) {
            // Whichever screen opens gets the extra fromNotification set to true.
            open.putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE is available from Android M on. FLAG_UPDATE_CURRENT refreshes the
            // extras of an earlier PendingIntent with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries the default category, as the cache services' replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
