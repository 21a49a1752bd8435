/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts under the action prefix. The current
 * playlist lives in a static field that other classes reach through the static accessors. Each
 * step's status is written both to a volatile field and to shared preferences, so other components
 * can poll it through readStatus. A CANCEL intent is handled in onStartCommand on the main thread:
 * it sets the cancelled flag, cancels the active file task or builder, and stops the service.
 * onHandleIntent checks those flags after its work to decide which result to report.
 */
package com.velmetro.jahana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio569010_PlaylistManager extends IntentService {

    /**
     * This is the last status passed to setStatus. It is volatile because the worker thread writes
     * it while broadcasts and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The field is static, so it outlives a service instance and is what getCurrentPlaylist
     * returns. It is replaced only after a successful load or expand, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent. Nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * The file task of the load or save in progress. It is volatile so that onStartCommand and
     * onDestroy on the main thread can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.FileTask loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio569010_PlaylistManager() {
        super("Audio569010_PlaylistManager");
    }

    /**
     * The prefix also names the shared preferences file: readStatus and setStatus drop its
     * trailing dot to get the file name.
     */
    public static String getActionPrefix() {
        return "com.velmetro.jahana.Audio569010.PlaylistManager.";
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (null != prefs &&
            prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A MAX_AGE_MILLISECS of 0 turns off the staleness check in loadPlaylist, so a saved playlist
     * is accepted whatever its timestamp. An intent without the extra defaults to one day.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(Audio569010_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio569010_PlaylistManager.class);
        result.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.velmetro.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its file task is not marked cancelled. Otherwise a pending or
        // running loader is marked CANCELLED before the service goes away.
        if (PlaylistStatus.SAVING != status &&
                null != loader) {
            if (loader.state == Playlist.FileTask.State.PENDING ||
                loader.state == Playlist.FileTask.State.RUNNING) {
                loader.state = Playlist.FileTask.State.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.mode == Playlist.PlaylistBuilder.BuilderMode.PENDING ||
                expander.mode == Playlist.PlaylistBuilder.BuilderMode.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            // Actions are compared as full strings, so an intent with a null or unknown action
            // does nothing.
            if ((Audio569010_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.velmetro.jahana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (null != filename &&
                    !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation takes priority over a result: a playlist that finished loading
                    // before the CANCEL arrived is discarded and reported as CANCELLED_LOADING.
                    if (cancelled ||
                        (null != loader &&
                         loader.isCancelled()) ||
                        (null != expander &&
                         expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null != loadedPlaylist) {
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(Audio569010_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one. At this point loadPlaylist
                        // has left the status at FRESH.
                        currentPlaylist = loadedPlaylist;
                        eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", filename);
                        eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                    else {
                        // At this point loadPlaylist has left the status at STALE, NOT_FOUND or
                        // ERROR_LOADING, and receivers get it in the STATUS extra.
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(Audio569010_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.STATUS", status.name());
                        eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(eventIntent);
                    }
                }
                else {
                    // The filename wasn't specified, so report error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((Audio569010_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // A single local copy is used so that the id, metadata and tracks all come from
                // the same playlist, even if the static field is replaced meanwhile.
                Playlist currentPlaylistCopy = currentPlaylist;
                String id = null;
                if (null != currentPlaylistCopy) {
                    id = currentPlaylistCopy.id;
                    int filesResId = intent.getIntExtra("com.velmetro.jahana.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.velmetro.jahana.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.velmetro.jahana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.velmetro.jahana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // The file name under which to save the result
                    String filename = intent.getStringExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME");
                    // Only save if requested and the filename isn't blank
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velmetro.jahana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point skips the build entirely. A null
                    // filename still passes the saveAfterExpanding check above, and savePlaylist
                    // later rejects it.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistCopy.id);
                        newPlaylist = null;
                    }
                    else {
                        Resources res = getResources();
                        if (null != res) {
                            // The builder is stored in the volatile field before the build so that
                            // a CANCEL can call cancel on it while addTracks and build run.
                            expander = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.title);
                            String[] filesStringArray = res.getStringArray(filesResId);
                            String[] titlesStringArray = res.getStringArray(titlesResId);
                            String[] descriptionsStringArray = res.getStringArray(descriptionsResId);
                            String[] trackTypesStringArray = res.getStringArray(trackTypesResId);
                            expander.description = currentPlaylistCopy.description;
                            expander.genre = currentPlaylistCopy.genre;
                            expander.author = currentPlaylistCopy.author;
                            expander.language = currentPlaylistCopy.language;
                            Playlist.PlaylistBuilder builder = expander.addTracks(filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray);
                            newPlaylist = builder.build();
                        }
                    }

                    if (cancelled) {
                        // Already reported as CANCELLED_EXPANDING above.
                    }
                    else if (null != expander &&
                        expander.isCancelled()) {
                        // A cancel that landed during the build discards any playlist it produced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (null != newPlaylist) {
                        // The status becomes EXPANDED before the AudioService hook and the
                        // broadcast. A save that follows moves it on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent eventIntent = new Intent();
                        eventIntent.setAction(Audio569010_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(eventIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // The current playlist wasn't specified, so report error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((Audio569010_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment. A null playlist or a null or
                // empty filename ends in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if ((Audio569010_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Nothing to do here.  The cancelled flag is set by onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if ((Audio569010_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // This runs on the main thread before the intent is queued, so it takes effect
                // while an earlier intent is still being handled. The CANCEL intent itself is then
                // queued, and onHandleIntent does nothing for it.
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.FileTask.State.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for any task still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Save current status to shared preferences
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        // The field is updated first, and the same value is then stored where readStatus in other
        // components can find it.
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the calling thread, so the stored status already
                // matches the field when the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * The intent carries the current status name. The filename and id extras are added only when
     * they are non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(Audio569010_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != id) {
            intent.putExtra("com.velmetro.jahana.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // On success this ends with SAVED and a PLAYLIST_SAVED broadcast. A rejected argument or
        // an IOException falls through to ERROR_SAVING and an ERROR broadcast.
        if (null != playlist &&
            null != filename &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader lets CANCEL reach the save's task. onDestroy leaves the task alone
            // while the status is SAVING.
            loader = new Playlist.FileTask(playlist);
            try {
                loader.state = Playlist.FileTask.State.RUNNING;
                DataOutputStream stream = null;
                try {
                    // With MODE_PRIVATE, openFileOutput replaces any existing file of the same
                    // name in the app's private storage.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(stream);
                    loader.state = Playlist.FileTask.State.DONE;
                }
                catch (IOException ex) {
                    // The state is marked FAILED and the exception is rethrown, so the outer catch
                    // skips the success broadcast. The finally block still flushes and closes the
                    // stream.
                    loader.state = Playlist.FileTask.State.FAILED;
                    throw ex;
                }
                finally {
                    if (null != stream) {
                        try {
                            stream.flush();
                        }
                        finally {
                            // close is in a nested finally so that it runs even if flush throws.
                            // An exception from either call also reaches the outer catch.
                            stream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent eventIntent = new Intent();
                eventIntent.setAction(Audio569010_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                eventIntent.putExtra("com.velmetro.jahana.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(eventIntent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. After a cancel
     * status is left as it was; a FAILED state gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new FileTask is created for each load and published in the volatile field before load
        // starts, so a CANCEL can mark it.
        loader = new Playlist.FileTask();
        try {
            // The clock is read before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() ||
                loader.state == Playlist.FileTask.State.FAILED) {
                // The load was cancelled or there was an error
                if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            else {
                // Example: with a maximum age of one day, a file stamped 25 hours ago is too old
                // and gives STALE. A timestamp in the future gives a negative age, which is also
                // STALE. A maximum age of 0 accepts any age.
                long age = now - loader.timestamp;
                if (maxAgeMillisecs > 0 &&
                    (age < 0 ||
                     age > maxAgeMillisecs)) {
                    // The cached playlist file was too old or has an invalid timestamp
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                else {
                    Playlist result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            }
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first. A
            // missing file gives NOT_FOUND without a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            // Any other I/O error gives ERROR_LOADING. The caller then sends PLAYLIST_NOT_LOADED
            // unless a cancel was flagged.
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

}
