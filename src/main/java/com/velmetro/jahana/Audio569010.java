/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and AudioCacheService for downloads, and passes user actions to them as started-service
 * intents. The playlist comes from Audio569010_PlaylistManager, which answers load, expand and
 * save requests with local broadcasts. When no saved playlist exists, the playlist is instead
 * built in onCreate from four parallel resource arrays. Three local broadcast receivers,
 * registered in onStart and removed in onStop, keep the seek bar, title and play/pause buttons in
 * step with the service and swap in new playlists. Context-menu actions cover track info dialogs,
 * sharing, setting ringtone, notification and alarm sounds after permission prompts, and per-track
 * cache operations, while a CacheSyncTask reconciles cache states with storage. Repeat and shuffle
 * modes persist in a named preferences file and are pushed to both the local playlist and the
 * service's playlist.
 */
package com.velmetro.jahana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callbacks; refreshPlaylistAdapter builds PlaylistAdapter with this activity in
 * those listener roles.
 */
public class Audio569010 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnContextMenuProvider
{
    /**
     * Managed dialog ids for showDialog and removeDialog. DIALOG_GET_TRACK_INFO is the progress
     * dialog whose onPrepareDialog starts the metadata fetch; DIALOG_TRACK_INFO shows the result
     * from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending sound request when the user comes back.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * These codes serve both as runtime-permission request codes and as the value stored in
     * pendingRingtoneType; requestStoragePermission and onRequestPermissionsResult map each one
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * RingtoneManager types passed to SetRingtoneService; getSoundTypeName turns them into the
     * labels used in error toasts.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Context-menu group ids. The group selects the action in onContextItemSelected, and the menu
     * item id carries the track index, so one set of groups serves every track.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ONLY = 14;
    private static final int GROUP_CACHE_AND_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * PLAYLIST_FILENAME names the file the playlist manager loads and saves. PLAYLIST_ID is given
     * to both playlists built here: the resource playlist in onCreate and the seed in
     * startPlaylistExpand.
     */
    private static final String PLAYLIST_FILENAME = "Audio569010_playlist.json";
    private static final String PLAYLIST_ID = "Audio569010/playlist_1009094_881808_569010";
    /**
     * AUDIO_CACHE_FILENAME is the cache file the cache service is switched to on bind.
     * MERGE_CACHE_FILENAME, if it exists, is merged into the active cache and then deleted.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String MERGE_CACHE_FILENAME = "Audio569010_cache.dat";

    /**
     * Set in the playbackConnection callback and read by almost every control, so each use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * True from a completed cache-service connection until onStop unbinds or the service
     * disconnects.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound is set once the connection arrives. serviceBinding marks a bind in flight, so
     * onStart does not bind a second time before the first connection completes.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The playlist shown in the list. It is replaced when the manager reports a load or expansion.
     * When it matches the service's playlist on connect, it is replaced by the service's own
     * instance.
     */
    private Playlist playlist;
    /**
     * Content view of the track info dialog; onCreateDialog creates it and onPrepareDialog fills
     * it each time the dialog is shown.
     */
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether an incoming title may overwrite it.
     */
    private String statusText;

    /**
     * playlistExpandable means a saved playlist exists, so loads, saves and re-expansions go
     * through the manager. autoPlayPending asks for track 0 once both playlist and service are
     * present. refreshSpinning records a spinner requested before the refresh item existed.
     * needRefreshAction keeps the refresh item in the options menu.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * The sound request waiting on a permission answer, with -1 meaning none. The type holds a
     * REQUEST_* code, not a RingtoneManager type.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;

    private static boolean showAds = true;
    /**
     * Static, so shouldShowAds computes the ad decision once per process and every instance of
     * this screen shares it.
     */
    private static AndromoActivity.AdState adState = new AndromoActivity.AdState();

    /**
     * Reloaded from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused for shuffle and repeat messages; showToast creates it lazily.
     */
    private Toast toast = null;

    /**
     * Created along with the activity. Runnables that task callbacks post here run on the
     * activity's looper, where the dialogs and track info fields are handled.
     */
    private final Handler uiHandler = new Handler();

    // Blinks the current time while playback is paused
    private DelayedRunner progressTicker = new DelayedRunner(new Runnable()
    {
        // Each run flips currentTimeView between shown and hidden, and progressVisible holds the
        // state the next run applies. startProgressTicker posts this through the DelayedRunner's
        // handler, and stopProgressTicker removes it and makes the label visible again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (progressVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                progressVisible = !progressVisible;
            }
        }
    });

    private boolean progressVisible = false;
    /**
     * Tints for the control icons and the time and title texts. setColors overwrites them from the
     * toolbar theme; the initial value remains only when no toolbar theme attribute resolves and
     * no explicit color was given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background color of the music controls bar, set by onColorsChanged.
     */
    private int accentColor;

    /**
     * The cache sync task in flight. onStop cancels it, and startCacheSync starts a new one only
     * when this is null or finished.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate and used to name
     * the screen in share text; -1 until found.
     */
    int activityIndex = -1;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingTracker;

    /*****************************************************************************************************************
     * AUTOPLAY
     *****************************************************************************************************************/
    private int autoPlayTrack = -1;

    /*****************************************************************************************************************
     * TRACK INFO TASK
     *****************************************************************************************************************/
    int trackInfoScrollY;
    /**
     * The track info dialog contents are kept in fields so that onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can redraw the dialog from them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while DIALOG_GET_TRACK_INFO is pending. It is
     * saved as a parcelable, so a recreated activity's restored progress dialog restarts the fetch
     * for it.
     */
    AudioItem pendingInfoItem;
    /**
     * True while DIALOG_TRACK_INFO is meant to be visible; cleared by the dialog's OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and nulled by each completion path.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a stream recorded as bad; isNewBadHtml uses it to skip fetching that uri again. Being
     * volatile, a write from any thread is visible to the others.
     */
    volatile String lastBadHtml;

    /*****************************************************************************************************************
     * LIFECYCLE
     *****************************************************************************************************************/
    private boolean activityRetained;

    /**
     * Saves the track info dialog state, the refresh flags and the title text under keys that
     * onCreate reads back. The scroll offset is read from the live scroll view and written only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Every saved key is read back in onCreate; this method only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Each time the screen loses the foreground, records the list position and playback state so
     * refreshPlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    protected final void setLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * When the screen returns from stopped and its playlist is managed by the manager, the
     * manager's stored status decides the next step. A previous expansion is run again, and a
     * saved playlist is reloaded with the one-day age limit. Any other status leaves the current
     * playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdBannerLoader.resume();

            PlaylistStatus status = Audio569010_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();

            else if (status == PlaylistStatus.SAVED)

                // Reload the saved playlist.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * sound request is pending, it moves on to the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MODIFY_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Answers the storage request made by requestStoragePermission. The request code is the
     * REQUEST_* value, mapped to its RingtoneManager type. An empty result array or a denial sets
     * no sound. The pending request is cleared afterwards in every branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded, so a
     * repeated onStart without an onStop does not bind or register twice; onStop undoes all of it.
     * updatePlaybackUi runs here with whatever service state is known, and runs again once the
     * connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.loadPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the binder
            // arrives in playbackConnection.onServiceConnected.
            Intent serviceIntent = new Intent("com.velmetro.jahana.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.velmetro.jahana.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        //Receiver to get notifications from the Audio service
        if (audioReceiver == null)
        {
            // Service events handled by AudioServiceReceiver, which drops them unless the service
            // is playing this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.velmetro.jahana.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velmetro.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velmetro.jahana.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velmetro.jahana.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velmetro.jahana.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velmetro.jahana.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velmetro.jahana.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and errors, all
            // handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels cache syncing,
     * unbinds both services and unregisters the receivers. seekBar and titleView are dropped,
     * which stops the one-second progressRunnable (it checks seekBar) and makes the next
     * updatePlaybackUi look the views up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio569010_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running metadata fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /*****************************************************************************************************************
     * DIALOGS
     *****************************************************************************************************************/
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each managed dialog is built here once; later showDialog calls reuse it, passing only
        // through onPrepareDialog, until removeDialog discards it.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it
                // every time the dialog is shown, not only when it is created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so onSaveInstanceState stops
                        // reporting the dialog as open and a recreated activity does not reopen
                        // it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate progress shown while the fetch started in onPrepareDialog runs.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog creates and prepares a fresh one; a dismissed managed dialog
                        // would otherwise be reused as it was.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, including when a managed dialog is restored after recreation. For
     * DIALOG_TRACK_INFO it copies the trackInfo fields into the view. For DIALOG_GET_TRACK_INFO it
     * starts the fetch, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the dialog is meant to be visible.
                if (showingTrackInfo && trackInfoView != null)
                {
                    int visibility;

                    // A null or empty title falls back to the track_has_no_title string. The other
                    // sections are hidden instead of getting a placeholder.
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
                                ? getString(R.string.track_has_no_title) : trackInfoTitle);

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text, and all
                    // three share one visibility. That visibility is GONE when the value is null
                    // or empty, so no bare heading is left. For example, an empty artist hides
                    // artist_heading, artist_line and artist_text together.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    if (artistHeading != null)
                        artistHeading.setVisibility(visibility);
                    if (artistLine != null)
                        artistLine.setVisibility(visibility);
                    if (artistText != null)
                    {
                        if (visibility == View.VISIBLE)
                            artistText.setText(trackInfoArtist);
                        artistText.setVisibility(visibility);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    if (albumHeading != null)
                        albumHeading.setVisibility(visibility);
                    if (albumLine != null)
                        albumLine.setVisibility(visibility);
                    if (albumText != null)
                    {
                        if (visibility == View.VISIBLE)
                            albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(visibility);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    if (yearHeading != null)
                        yearHeading.setVisibility(visibility);
                    if (yearLine != null)
                        yearLine.setVisibility(visibility);
                    if (yearText != null)
                    {
                        if (visibility == View.VISIBLE)
                            yearText.setText(trackInfoYear);
                        yearText.setVisibility(visibility);
                    }

                    // The stream section holds the multi-line statistics built in showTrackInfo;
                    // it is empty for local items and so hidden.
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(visibility);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(visibility);
                    if (shoutcastText != null)
                    {
                        if (visibility == View.VISIBLE)
                            shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(visibility);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                        visibility = View.GONE;
                    else
                        visibility = View.VISIBLE;
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(visibility);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(visibility);
                    if (descriptionText != null)
                    {
                        // The saved scroll offset is restored only when a description is shown.
                        if (visibility == View.VISIBLE)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(visibility);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the pending layout with
                            // the new texts, when the scroll view knows its content height.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                        else
                            descriptionText.setVisibility(visibility);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                // A null pendingInfoItem means the fetch was already cancelled or finished. In
                // that case the progress dialog is removed through the handler instead of being
                // left on screen with nothing to wait for.
                if (pendingInfoItem != null)
                {
                    final AudioItem item = pendingInfoItem;
                    // Streams are queried for server statistics; other items are queried for
                    // embedded tags.
                    if (item.kind.isStream())
                    {
                        // A uri recorded in lastBadHtml is not fetched again; the dialog opens
                        // directly with empty stream info.
                        if (isNewBadHtml(item.uri))
                        {
                            pendingInfoItem = item;
                            ShoutcastCallback callback = new ShoutcastCallback()
                            {
                                @Override
                                public void done(String html, ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            // The listener receives this activity and the item. The callback's
                            // done passes the result to showTrackInfo, which posts the dialog
                            // change through uiHandler.
                            ShoutcastTask task = new ShoutcastTask(callback, new Audio569010ShoutcastListener(Audio569010.this, item));
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingInfoItem = item;

                        // The callback clears the task and the pending item, then posts the dialog
                        // work. For each tag, the file's value is used when non-empty and the
                        // playlist item's own value otherwise. For example, a file with no album
                        // tag whose item lists an album shows the item's album.
                        MetadataCallback callback = new MetadataCallback()
                        {
                            @Override
                            public void done(final Metadata metadata)
                            {
                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GET_TRACK_INFO);

                                            trackInfoTitle = metadata.getTitle();
                                            if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                                                trackInfoTitle = item.title;
                                            trackInfoArtist = metadata.getArtist();
                                            if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                                                trackInfoArtist = item.artist;
                                            trackInfoAlbum = metadata.getAlbum();
                                            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                                                trackInfoAlbum = item.album;
                                            trackInfoYear = metadata.getYear();
                                            if (trackInfoYear == null || trackInfoYear.length() == 0)
                                                trackInfoYear = item.year;
                                            // Local items have no stream statistics, so that
                                            // section is hidden; the scroll starts at the top.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                            }
                        };

                        // Bundled assets are opened as file descriptors from the app's assets;
                        // other uris are passed to MetadataTask as strings.
                        if (item.isAsset())
                        {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            try
                            {
                                String path = item.uri;
                                // A restored dialog can come before the saved playlist is loaded.
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;

                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the info dialog still appears,
                                // built from the playlist item's title and description alone.
                                e.printStackTrace();

                                infoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        }
                        else
                        {
                            MetadataTask task = new MetadataTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (uiHandler != null)
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                break;
        }
    }

    /*****************************************************************************************************************
     * HANDLING CLICK EVENTS
     *****************************************************************************************************************/

    @Override
    public final void onTrackClick(int trackIndex)
    {
        // A negative index is ignored; any other index starts playback of that track.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }
    }

    /**
     * A colorPrimary of -1 means no new accent color. The text color is applied either way through
     * setColors, where -1 means the tint is derived from the toolbar theme.
     */
    @Override
    protected final void onColorsChanged(int colorPrimary, int textColor)
    {
        if (colorPrimary != -1)
        {
            accentColor = colorPrimary;
            LinearLayout colorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (colorLayout != null)
                colorLayout.setBackgroundColor(accentColor);
        }

        setColors(textColor);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAgeMillis through. The
     * answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver;
     * onCreate passes 0 while track info is involved and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.velmetro.jahana.Audio569010.PlaylistManager.action.LOAD",
                null, this, Audio569010_PlaylistManager.class);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Handles the control bar buttons; each action that needs the service is skipped while it is
     * not bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Play gives this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            case R.id.play:

                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.velmetro.jahana.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.currentIndex());
                    playIntent.putExtra("com.velmetro.jahana.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                }

                break;

            case R.id.pause:

                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                break;

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            // When the service is playing this playlist, it moves to the previous track itself.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // selection, without starting playback. Next below follows the same rule.
            case R.id.prev:

                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;

            case R.id.next:

                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                break;

            // Toggles between sequential and shuffle, with a toast naming the new mode.
            case R.id.indicator_shuffle:

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                break;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat:

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                break;
        }
    }

    /**
     * Builds the long-press menu for one track. Each entry uses its action as the group id and
     * trackIndex as the item id, and onContextItemSelected reads both back. For example,
     * long-pressing track 3 and choosing share yields group GROUP_SHARE with id 3. An invalid
     * index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also requires telephony; hasTelephony treats a missing
            // TelephonyManager as present.
            if (ringtoneEnabled && hasTelephony())
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);

            if (item != null)
                addPlaybackMenuItems(menu, item, trackIndex);
        }
    }

    /**
     * Adds the download, play and cache entries, each under the condition its handler in
     * onContextItemSelected acts on.
     */
    private void addPlaybackMenuItems(ContextMenu menu, AudioItem item, int trackIndex)
    {
        // Streams never count as downloadable here. A downloadable file with no cache entry gets
        // Download and play, Cache only and Play only. While it is queued or downloading it gets
        // Cancel download and Play only. Once cached it gets Cache and play and Delete.
        boolean downloadable = item.isDownloadable() && !item.kind.isStream();
        boolean cached = cacheService != null && cacheService.isCached(item.uri);
        CacheItem.CacheState state = cacheService != null ?
                cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        // current means the service holds this playlist and this index is its current track. Pause
        // and stop need current; restart needs current or any cache state other than NONE. The
        // caller has already checked playlist for null.
        boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                playlist.isCurrent(trackIndex);

        if (downloadable && !cached && !downloading)
        {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_CACHE_ONLY, trackIndex, 0, R.string.audio_context_menu_cache_only);
        }
        if (downloading)
            menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        if (downloadable && !cached)
            menu.add(GROUP_PLAY_ONLY, trackIndex, 0, R.string.audio_context_menu_play_only);
        if (cached)
            menu.add(GROUP_CACHE_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_cache_and_play);
        if (current && audioService.isPlaying())
            menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
        if (current && (audioService.isPlaying() || audioService.isPaused()))
            menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
        if (audioService != null && (current || state != CacheItem.CacheState.NONE))
            menu.add(GROUP_RESTART, trackIndex, 0, R.string.audio_context_menu_restart);
        if (cached)
            menu.add(GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
    }

    /**
     * An item id of -1 does not belong to this screen and goes to the base class. Every group
     * handled in the switch ends with true, even when its conditions fail and nothing happens;
     * only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Track info only records the item and shows the progress dialog; onPrepareDialog
            // performs the fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingInfoItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound needs two grants: write-settings, then storage. Without
            // write-settings the user is first sent to the system screen, and onActivityResult
            // later continues with requestStoragePermission.
            case GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    return true;
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    return true;
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_ALARM, index);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    return true;
                }
                break;

            // Share text comes from describeTrack. The fallback, used when that text is empty,
            // names this screen.
            case GROUP_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play: the cache service receives a pending PLAY intent as its autoplay
            // intent, built for the chosen index and this playlist.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream())
                    {
                        // Each pending intent gets its own number from RequestCodes.next, so this
                        // one stays distinct from the nested load intent and from earlier ones,
                        // because the request code is part of a PendingIntent's identity.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.velmetro.jahana.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.velmetro.jahana.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.velmetro.jahana.extra.PLAYER_TYPE", 0);
                        // The extras identify the playlist and its manager, and carry a pending
                        // load intent that the manager builds for PLAYLIST_FILENAME.
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.velmetro.jahana.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.velmetro.jahana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio569010_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.velmetro.jahana.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio569010_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.velmetro.jahana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null pending intent ends the action with an error toast; the menu
                        // event still counts as handled.
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // With the cache service bound, the download is requested directly.
                        // Otherwise a DOWNLOAD intent with the same uri and autoplay intent is
                        // sent, which also starts the service.
                        if (cacheService != null)
                            cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                        else
                        {
                            intent = new Intent("com.velmetro.jahana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velmetro.jahana.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY", true);
                            intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);

                            startService(intent);
                        }

                    }
                }
                break;

            // Cache only queues the download without an autoplay intent; the entry applies only to
            // downloadable non-stream items.
            case GROUP_CACHE_ONLY:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.kind.isStream())
                    {
                        if (cacheService != null)
                            cacheService.enqueueDownload(selectedItem.uri);
                        else
                        {
                            intent = new Intent("com.velmetro.jahana.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velmetro.jahana.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            // Only a queued or downloading item is cancelled. A CANCEL intent goes to
            // FileDownloader with the uri, a timestamp and the cache file currently in use.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        String uri = selectedItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent cancelIntent = new Intent(
                                        "com.velmetro.jahana.FileDownloader.action.CANCEL", null,
                                        cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.velmetro.jahana.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.velmetro.jahana.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            // Both play choices call playTrack with the index.
            case GROUP_PLAY_ONLY:
            case GROUP_CACHE_AND_PLAY:

                playTrack(index);
                break;

            // Pause and stop apply only when the service holds this playlist and the index is its
            // current track. Autostart is switched off before the command is sent.
            case GROUP_PAUSE:

                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null, Audio569010.this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(),
                            null, Audio569010.this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            // Restart rewinds. For the current track the player seeks to 0 and the saved progress
            // is reset; for any other track only the saved progress in the cache service is reset.
            // The list is then redrawn so progress shown per track updates.
            case GROUP_RESTART:

                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean restart = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);

                            restart = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            restart = true;
                        }

                        if (restart)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }

                break;

            // Delete removes the cached copy, directly through the bound cache service or with a
            // DELETE intent when it is not bound.
            case GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCached(selectedItem.uri);
                        else
                        {
                            intent = new Intent("com.velmetro.jahana.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velmetro.jahana.extra.FROM_URI", selectedItem.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /*****************************************************************************************************************
     * USING THE OPTIONS MENU
     *****************************************************************************************************************/
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins share to the action bar or removes it, and keeps the
        // refresh item only when needRefreshAction is set. A spinner requested before the menu
        // existed (refreshSpinning) starts now that refreshMenuItem is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleID = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem setItem = submenu.findItem(shuffleID);
                if (setItem != null)
                    setItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF: repeatID = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatID = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatID = R.id.repeat_mode_all; break;
                }

                MenuItem setItem = submenu.findItem(repeatID);
                if (setItem != null)
                    setItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. The shuffle entries are applied and then still passed to the base
     * class; so are unknown items, and repeat entries when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:

                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            // The share text prefers the service's now-playing text, adding the current item's uri
            // when the item has a title. Without a track in the service it describes the
            // playlist's current item. With neither, it names the screen.
            case R.id.share:

                String description = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, text);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasTitle())
                    {
                        if (description.length() > 0)
                            description += " ";
                        description += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1)
                    description = describeTrack(playlist.currentItem());

                String text = description.length() == 0 ?
                    getString(R.string.listening_to, AppInfo.getActivityName(this, activityIndex)) : description;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            // Refresh saves the list position and starts a new expansion; the spinner runs until
            // PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:

                savePlaybackState();
                startPlaylistExpand();


                break;

            default:

                handled = false;
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * Writes to this activity's own preferences. listIndex is the first fully visible row, or 0
     * when none is fully visible (the layout manager returns -1), and refreshPlaylistAdapter
     * scrolls back to it. Playback state and current track are added when a playlist exists.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return;
        editor.putInt("listIndex", listIndex);

        if (playlist != null)
        {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
        }

        editor.commit();
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from getPreferences,
     * which belongs to this activity alone.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.velmetro.jahana.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The stored name wins, with OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode constant. The playlist and
     * service values are used only if the preferences could not be opened.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            String name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            String name = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores the
     * mode. The message is shown only when non-empty; the options menu passes null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
                editor.putString("REPEAT_MODE", repeatMode.name()).commit();
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist, then gives the service's playlist the
     * same shuffled order so both step through the tracks alike.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The order is copied unless there is no local shuffled order, or the service has
                // a non-empty track list of a different length; in those cases the service
                // playlist shuffles on its own. For example, 10 local shuffled entries against 10
                // service tracks are copied; against 12 service tracks the service reshuffles.
                boolean copied = true;
                if (playlist == null || playlist.shuffledTracks == null ||
                    (servicePlaylist.tracks != null && servicePlaylist.tracks.size() != 0 &&
                    playlist.shuffledTracks.size() != servicePlaylist.tracks.size()))
                    copied = false;
                else
                {
                    servicePlaylist.shuffledTracks = new ArrayList<>();
                    servicePlaylist.shuffledTracks.addAll(playlist.shuffledTracks);
                    copied = true;
                }

                if (!copied)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
                editor.putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Zeros the seek bar and time label, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgressDisplay()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the player bar from the service. When the service holds this playlist, it enables
     * seeking, takes max and position from the service (a position of -1 shows 0:00) and starts
     * the one-second progressRunnable while playing. Otherwise it disables and zeros everything,
     * shows no_track and stops the pause blink.
     */
    protected void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown yet: no cached
                    // view, no status text, or the no_track text. playTrack clears titleView to
                    // force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String timeText;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Only user drags seek, and only when the service is playing this playlist; the
                // time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopProgressTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * These setters look their view up on first use and cache it; with no view in the layout they
     * do nothing.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Also records the text in statusText, which is saved across recreation and checked by later
     * title updates.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * SEQUENTIAL resets the drawable and uses the secondary tint. SHUFFLE keeps the current
     * drawable and uses the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. The
     * final setColorFilter tints OFF with the secondary color and the other two with the primary
     * color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Moves the seek bar and time label to the service's position once a second, reposting itself
     * while the service plays. It stops once onStop clears seekBar or playback ends.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                String timeText;

                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    timeText = "0:00";
                }

                setCurrentTimeText(timeText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Receives the playback service. It refreshes the UI, lines up the service's playlist with
     * this one and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service object itself, so its methods and fields
            // are used directly; the checks below allow the reference to be null.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            // A paused player makes the time label blink again when the screen reconnects.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startProgressTicker();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist without
                // autostarting. A service already holding a matching playlist is adopted instead,
                // so the activity, the adapter and the service share one object and its current
                // index.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;

                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Autoplay waits for this connection: an AutoPlayTrack from the launch intent is
                // played, otherwise a fresh launch plays track 0. Both requests are cleared so
                // they run once. refreshPlaylistAdapter covers the other order, where the playlist
                // arrives after the service.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at this screen's cache file, merges any leftover merge
     * file and starts cache syncing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            // Switch the cache service to this activity's cache file, saving the one in use
            if (AUDIO_CACHE_FILENAME.length() > 0)
            {
                // With a cache map loaded and another file in use, that file is saved before
                // switching. With no current file, setCurrentFile gets true; with no map at all,
                // it gets false.
                if (cacheService.cacheMap != null)
                {
                    if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename))
                    {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0)
                            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
                        else
                        {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
                        }
                    }
                }
                else
                    cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, false);
            }

            // An existing merge file that is not the current file is handed to AudioCacheLoader
            // with MERGE_AND_DELETE set.
            String mergeFilename = MERGE_CACHE_FILENAME;
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFilename))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.velmetro.jahana.extra.FILENAME", mergeFilename);
                intent.putExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The sync starts only if the playlist is also ready; otherwise refreshPlaylistAdapter
            // starts it later.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTracker = null;
        }
    };

    /**
     * Runs a CacheSyncTask once both the playlist and the cache service are there, unless one is
     * still running.
     */
    private void startCacheSync()
    {
        // Both cacheConnection and refreshPlaylistAdapter call this, so whichever of the two
        // arrives second starts the task; a task still running is not doubled.
        if (playlist != null && cacheService != null &&
                (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when both exist and the service's playlist matches this one. Most service events
     * and playback controls are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Posts the blink runnable once; the running flag stops repeated Paused events from stacking
     * posts.
     */
    private void startProgressTicker()
    {
        if (progressTicker != null)
        {
            if (!progressTicker.running)
            {
                progressTicker.handler.postDelayed(progressTicker.runnable, progressTicker.delay);
                progressTicker.running = true;
            }
        }
    }

    /**
     * Removes pending blinks and forces the label visible so it does not stay hidden mid-blink.
     * Nothing happens before currentTimeView has been looked up.
     */
    private void stopProgressTicker()
    {
        if (progressTicker != null && currentTimeView != null)
        {
            progressTicker.handler.removeCallbacks(progressTicker.runnable);
            progressTicker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getPrefix()
    {
        return "Audio";
    }

    /**
     * Decided once and cached in the static adState: ads are enabled unless no ad provider is
     * found for this context.
     */
    @Override
    protected final boolean shouldShowAds()
    {
        if (!adState.checked)
        {
            adState.enabled = true;
            if ("none".equals("none"))
            {
                AdProvider provider = AdProvider.findProvider(this);
                if (provider == null)
                    adState.enabled = false;
            }

            adState.checked = true;
        }

        return adState.enabled;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio569010_activity_title);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Write-settings is a special permission only from Android M (API 23); on earlier versions
     * this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /*****************************************************************************************************************
     * RINGTONES
     *****************************************************************************************************************/
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which checks which button was pressed; dismissing by
        // back goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request as pending. Without storage permission it asks for it, after a rationale
     * dialog when the system says one is due, and returns; the answer arrives in
     * onRequestPermissionsResult. With the permission already granted it sets the sound at once
     * and clears the pending request.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        // Any result other than granted means storage still has to be requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The request code is pendingRingtoneType, the REQUEST_* value, so
                                // onRequestPermissionsResult can tell which sound was wanted.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                    ActivityCompat.requestPermissions(Audio569010.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                else
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                setSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setSound(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setSound(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the return
     * comes back through onActivityResult with REQUEST_MODIFY_SETTINGS. Declining or cancelling
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.velmetro.jahana"));
                            startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        }
                        else
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone for ringtones. Each failure shows its own toast. SetRingtoneService then receives
     * the item, the playlist folder and the RingtoneManager type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.kind.isStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velmetro.jahana.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velmetro.jahana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velmetro.jahana.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Any other type throws IllegalArgumentException; setSound passes only the three RINGTONE_TYPE
     * constants.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /*****************************************************************************************************************
     * TRACK INFO SECTION
     *****************************************************************************************************************/
    private boolean isNewBadHtml(String uri)
    {
        // True for a non-null uri other than the one last recorded as bad, so a null uri is never
        // fetched.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The music controls of this screen are always shown, so there is no removal timeout to reset.
     */
    void resetRemoveControllerTimeout()
    {
    }

    /**
     * A new track info dialog starts at the top.
     */
    void initTrackInfoOptions()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Called from the stream task's callback or directly. It clears the fetch state, then posts
     * the swap from the progress dialog to the info dialog through uiHandler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo = "";
                    // Any info other than the object returned by ShoutcastInfo.empty() counts as
                    // real stream data. The stream title goes under the item title after a blank
                    // line; for example "Radio" and "Song" give "Radio", an empty line, then
                    // "Song".
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        trackInfoTitle = info.getStreamTitle().length() > 0 ?
                                (item.title + lineSeparator + lineSeparator + info.getStreamTitle()) : item.title;

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate, each from a formatted string
                        // resource.
                        shoutcastInfo = new StringBuilder()
                                .append(getString(info.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
                    }
                    else
                        trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier local item are
                    // not shown; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    /**
     * When both buttons exist, exactly one is shown: pause only when the service is playing and
     * holds this playlist, play otherwise.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean isVisible = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }



    /*****************************************************************************************************************
     * BROADCAST RECEIVERS
     *****************************************************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the player bar from service broadcasts. Events are dropped before the action is
         * examined whenever the service is not playing this screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.velmetro.jahana.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackName = intent.getStringExtra("com.velmetro.jahana.extra.STATE");
                int playerType = intent.getIntExtra("com.velmetro.jahana.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name; valueOf throws on a missing or unknown
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackName);
                switch (playbackState)
                {
                    // Preparing sets the new title, shows pause and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseVisibility(true);
                        stopProgressTicker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // Playing runs a full refresh, which also restarts progressRunnable.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseVisibility(true);
                        stopProgressTicker();

                        break;

                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startProgressTicker();
                        break;

                    // Stopped resets the progress and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseVisibility(false);
                        stopProgressTicker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                }

                // The list is redrawn after every state change so the play state shown per track
                // updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.velmetro.jahana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.velmetro.jahana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.velmetro.jahana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track. While the service is stopped, a new text is
                // blanked unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra(
                        "com.velmetro.jahana.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTitleText(nowPlayingText);
            }
            else if ("com.velmetro.jahana.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velmetro.jahana.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.velmetro.jahana.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velmetro.jahana.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.velmetro.jahana.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies the manager's results. Loaded and expanded both take the manager's static
         * current playlist, lay the stored repeat and shuffle modes over it, sync it into the
         * service and redraw. Loaded also saves it back; expanded also stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean matched;

            String action = intent.getAction();
            if ("com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // matched is computed before playlist is replaced: the service exists and has
                // either no playlist or one matching the old local playlist. Only then is the new
                // playlist handed to it again below.
                matched = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio569010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded playlist, with the overlaid modes, back through the
                    // manager.
                    savePlaylist();

                    if (matched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // The progress blink resumes if the player is paused on this playlist.
                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startProgressTicker();
                }
            }
            else if ("com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Nothing could be loaded, so the playlist is built again by expansion.
                startPlaylistExpand();
            }
            else if ("com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                matched = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio569010_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (matched)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Remove the refresh spinner
                stopRefreshSpinner();
            }
            else if ("com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.velmetro.jahana.Audio569010.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error stops the spinner; load and save errors change nothing
                // here.
                String statusName = intent.getStringExtra(
                        "com.velmetro.jahana.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

     /*****************************************************************************************************************
     * SERVICE METHODS
     *****************************************************************************************************************/

    // Hands a newly loaded playlist to the audio service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // At both call sites playlist already holds newPlaylist, so the field comparison below
        // checks the service's playlist against the new one.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();

            boolean same = true;
            Playlist current = playlist;
            // same stays true when the objects are identical or every listed field is equal; any
            // difference counts as a change.
            if (current != servicePlaylist)
            {
                if (current != null)
                {
                    if (!CompareUtils.equal(servicePlaylist.name, current.name)
                            || !CompareUtils.equal(servicePlaylist.id, current.id)
                            || !CompareUtils.equal(servicePlaylist.source, current.source)
                            || !CompareUtils.equal(servicePlaylist.folder, current.folder)
                            || !CompareUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !CompareUtils.equal(servicePlaylist.managerClass, current.managerClass)
                            || !CompareUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            || !CompareUtils.equal(servicePlaylist.createdAt, current.createdAt)
                            || !CompareUtils.equal(servicePlaylist.tracks, current.tracks)
                            || !CompareUtils.equal(servicePlaylist.shuffledTracks, current.shuffledTracks))
                        same = false;
                }
                else
                    same = false;
            }

            if (!same)
            {
                // A changed playlist that matches() does not accept is left alone and not handed
                // to the service.
                if (!servicePlaylist.matches(newPlaylist))
                    return;

                // The current index is carried over. If the service's current index still points
                // at the item it is playing, that index is kept. Otherwise the playing item is
                // looked up in the new list, first with equals, then by uri ignoring case. For
                // example, a playing uri "Song.MP3" found as "song.mp3" at position 4 gives index
                // 4.
                int index = servicePlaylist.currentIndex();
                if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    if (currentItem != null)
                    {
                        if (newPlaylist.tracks != null)
                        {
                            for (int i = 0, count = newPlaylist.tracks.size(); i < count; i++)
                            {
                                if (currentItem.equals(newPlaylist.tracks.get(i)))
                                {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        if (index == -1)
                        {
                            String uri = currentItem.uri;
                            if (newPlaylist.tracks != null && uri != null)
                            {
                                for (int i = 0, count = newPlaylist.tracks.size(); i < count; i++)
                                {
                                    if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An index that was not found (-1) leaves the new playlist's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The new playlist takes on the service's playback state.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist or the checks above passed.
        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Points the list at the current playlist, scrolls to the saved listIndex, runs any pending
     * autoplay if the service can take it, and starts cache syncing.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Autoplay runs only if the service is ready, or is paused on a different
                // playlist; a pause on this same playlist is left alone. The request is cleared
                // either way, so it is not retried.
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                autoPlayPending = false;
            }
        }

        startCacheSync();
    }

    /**
     * Moves the playlist cursor, then confirms the index against the adapter's playlist. With an
     * item and a service, it gives the service this playlist and sends PLAY with the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;

        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velmetro.jahana.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView lets updatePlaybackUi overwrite the title for the new track.
            titleView = null;

            // If the connection was lost, binding again with the play intent restores it, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Shows a ProgressBar as the refresh item's action view. Before the menu exists it only sets
     * refreshSpinning, which onCreateOptionsMenu and onSaveInstanceState carry forward.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(new ProgressBar(this));
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        refreshSpinning = false;
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise checks the
     * file at the path the cache service resolves.
     */
    static boolean fileExists(Audio569010 activity, String filePath)
    {
        boolean fileExists = false;

        if (activity.cacheService != null && filePath != null && filePath.length() > 0)
            fileExists = new File(activity.cacheService.getFilePath(filePath)).exists();

        return fileExists;
    }

    // Brings the cache states of the playlist's tracks in line with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; startCacheSync does so.
         */
        Audio569010 activity;

        /**
         * Walks every playlist track on a background thread and returns whether any cache entry
         * changed. Files count only when storage is mounted; read-only mounting counts.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                String status = Environment.getExternalStorageState();
                boolean mounted = Environment.MEDIA_MOUNTED.equals(status) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
                boolean downloadable = NetworkChecker.isAutoDownloadAllowed();
                int count;

                // With a service, the playing state is folded in as well; without one, only file
                // presence is reconciled.
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is the empty item, and the
                    // isPlayingPlaylist checks below keep it from marking any track.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        CacheItem cacheItem;
                        CacheItem.CacheState cacheState;

                        // A track counts as the playing one when its normalized uri equals the
                        // playing item's, ignoring case.
                        boolean isPlaying = currentItem != null &&
                                item.uri != null && currentItem.uri != null &&
                                AudioItem.normalize(item.uri).equalsIgnoreCase(AudioItem.normalize(currentItem.uri));

                        if (activity.cacheService.hasItem(uri))
                        {
                            cacheItem = activity.cacheService.getItem(uri);
                            // An entry that claims a file loses that claim if storage is unmounted
                            // or the file is gone. A DOWNLOADED entry without the file flag is
                            // confirmed when the file exists, and reset to NONE otherwise.
                            if (cacheItem.hasFile)
                            {
                                if (!mounted || !fileExists(activity, cacheItem.filePath))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isFile = mounted && fileExists(activity, cacheItem.filePath);
                                if (isFile)
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }

                            cacheState = cacheItem.state;
                            // A QUEUED downloadable non-stream item is queued again when automatic
                            // downloads are allowed. A PLAYING or STREAMING item that is not the
                            // one now playing becomes STOPPED.
                            if (downloadable && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.kind.isStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isPlaying))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The playing track becomes STREAMING or PLAYING while the service plays,
                        // and PAUSED while it is paused.
                        if (isPlayingPlaylist && isPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        CacheItem cacheItem;

                        if (activity.cacheService.hasItem(uri))
                        {
                            cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.hasFile)
                            {
                                if (!mounted || !fileExists(activity, cacheItem.filePath))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isFile = mounted && fileExists(activity, cacheItem.filePath);
                                if (isFile)
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when an entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Feature switches for the context-menu sound and share entries and the options-menu share
     * item.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set up in onCreate; savePlaybackState and refreshPlaylistAdapter use the layout manager to
     * save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the controls, the list and the saved state, then gets a playlist in one of three
     * ways. It waits for a load or expansion already running in the manager, asks the manager to
     * load a saved playlist, or builds one from resource arrays and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Audio569010_activity_title);
        }

        // The controls bar comes from a ViewStub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Playlist shuffle mode toggle button
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        // Playlist repeat mode toggle button
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in activity_000_classes by comparing full names. With package
        // com.velmetro.jahana, an entry "Audio569010" matches at its own index.
        if (activityIndex == -1)
        {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String target = getClass().getName();
            String packageName = getPackageName() + ".";

            for (int i = 0, count = classes.length; i < count; i++)
            {
                if (target.equals(packageName + classes[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; gettingTrackInfo notes a fetch that was in
        // progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent args = getIntent();

        boolean fromNotification = false;
        if (args != null)
        {
            // AutoPlayTrack picks a track to play once playlist and service are both there.
            // Autoplay of track 0 applies only to a fresh launch that did not come from the
            // notification.
            autoPlayTrack = args.getIntExtra("AutoPlayTrack", -1);
            fromNotification = args.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is made, because its
        // broadcast will deliver the playlist. A fresh launch still works out whether a saved
        // playlist exists.
        if (Audio569010_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }

            if (Audio569010_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable)
            {
                // Load the existing saved playlist; skip the age limit while track info is involved.
                needRefreshAction = true;

                long maxAge = gettingTrackInfo || showingTrackInfo ?
                        0 : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAge);
            }
            else
            {
                // No saved playlist available. Build one from the resource data.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                playlistBuilder.mode = Playlist.PlaylistBuilder.BuilderMode.RESOURCES;

                Resources resources = getResources();
                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // describes track i.
                playlistBuilder.addTracks(resources.getStringArray(R.array.Audio569010_track_files),
                        resources.getStringArray(R.array.Audio569010_track_titles),
                        resources.getStringArray(R.array.Audio569010_track_descriptions),
                        resources.getStringArray(R.array.Audio569010_track_types));

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                // managerClass stores this activity's class name in the playlist.
                playlistBuilder.managerClass = getClass().getName();
                playlist = playlistBuilder.build();
                // The resource playlist is shown at once, which also runs any pending autoplay and
                // the cache sync.
                refreshPlaylistAdapter();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once here; the rotation is not updated later in this class.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        setColors(-1);
    }

    /**
     * A fallbackColor of -1 derives the primary tint from the toolbar theme's background; any
     * other value becomes the primary tint. The secondary tint is derived from the toolbar
     * background with the primary tint as second argument, or equals the primary tint without a
     * toolbar theme. Play, pause, prev, next and the texts take the primary tint; shuffle and
     * repeat take the secondary tint.
     */
    private void setColors(int fallbackColor)
    {
        if (fallbackColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                int toolbarBackgroundColor = ThemeUtils.resolveColor(this, toolbarThemeId); // Check background color
                primaryColor = ThemeUtils.textColorFor(toolbarBackgroundColor);
            }
        }
        else
            primaryColor = fallbackColor;
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            int toolbarBackgroundColor = ThemeUtils.resolveColor(this, toolbarThemeId); // Check background color
            secondaryColor = ThemeUtils.textColorFor(toolbarBackgroundColor, primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Gives the manager an empty seed playlist with this screen's id and modes, then sends EXPAND
     * with the resource array ids and the playlist file name. SAVE_AFTER_EXPANDING has the manager
     * save the result, and the expanded playlist arrives through PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand()
    {
        // Start a full expansion from seed data:
        Intent intent = new Intent("com.velmetro.jahana.Audio569010.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio569010_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.managerClass = getClass().getName();
        Playlist seedPlaylist = playlistBuilder.build();
        // The seed reaches the manager through its static current playlist, not through the
        // intent.
        Audio569010_PlaylistManager.setCurrentPlaylist(seedPlaylist);

        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio569010_track_files);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio569010_track_titles);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio569010_track_descriptions);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio569010_track_types);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * One Toast is reused, so quick repeated toggles update a single message instead of queuing
     * several.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The manager saves whatever is set as its current playlist, so this playlist is set there
     * before SAVE is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velmetro.jahana.Audio569010.PlaylistManager.action.SAVE",
                null, this, Audio569010_PlaylistManager.class);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio569010_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are present in
     * parentheses, then the uri when hasTitle() holds. For example, title "Song", no artist, album
     * "LP" and year "1999" give "Song (LP, 1999)". Without a title the uri alone is used, and the
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackInfo)
    {
        String description = "";
        if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0)
        {
            description = trackInfo.title;

            String artist = trackInfo.artist;
            String album = trackInfo.album;
            String year = trackInfo.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";

                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum)
                        description += ", " + album;

                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasAlbum)
                {
                    description += album;

                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasYear)
                    description += year;

                description += ")";
            }

            if (trackInfo.hasTitle())
                description += (description.length() > 0 ? " " : "") + trackInfo.uri;
        }
        else if (trackInfo != null && trackInfo.uri != null && trackInfo.uri.length() > 0)
            description = trackInfo.uri;

        return getString(R.string.listening_to, description);
    }
}
