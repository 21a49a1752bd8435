/*
 * Keeps one in-memory map per cache file of which audio URIs have been downloaded and where, and
 * runs downloads, saves and loads of that map by starting helper services with intents. Results
 * come back as local broadcasts to four inner receivers, which are registered in onCreate and
 * unregistered in onDestroy; they update the active map and re-broadcast the outcome under
 * AudioCache actions. A static registry keyed by cache filename is shared by every instance and
 * static caller. Status changes stamp lastChangeTime, and needsSave compares it with the start
 * time of the last completed save. Started downloads are counted so the service stays in the
 * foreground until the count returns to zero, and at that point a pending change is saved.
 */
package com.velmetro.jahana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles start commands by action name in onStartCommand and also serves bound callers, since
 * onBind wraps this instance in a ServiceBinder. The public methods act on cacheMap, which is the
 * map of the cache file named by currentFilename.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    private static final String SHARED_PREF_NAME = "AudioCacheService";
    private static final String SHARED_PREF_NOTFOUND_PREFIX = "notfound_";
    /**
     * Registry of maps by cache filename, created lazily on the first put. ConcurrentHashMap
     * rejects null keys and values, which is why putCacheMap removes the entry instead of storing
     * a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null or empty filename is ignored. A null map removes that filename's entry, and any other
     * map replaces the one already registered.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (map != null) cacheMaps.put(filename, map);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * The file downloaded for the uri, from any registered map that has it on storage, or null.
     */
    static String findCachedPath(String uri) {
        // Walks the registered maps in the ConcurrentHashMap's iteration order, which has no
        // defined sequence, and returns the first path that its map reports as cached and that
        // also exists on disk. With no registry or a null uri the result is null.
        if (cacheMaps != null && uri != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                String path = map.getPath(uri);
                if (map.isCached(uri) && new File(path).exists()) return path;
            }
        }
        return null;
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Null is returned for an empty name, for a name never registered, and before any map has
        // been put.
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);
        return null;
    }

    /**
     * Reads the flag that markNotFound writes under the prefixed key and defaults to false when
     * the flag is absent. The filename must be non-null because length() is called on it, and an
     * empty filename always yields false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sp != null) return sp.getBoolean(SHARED_PREF_NOTFOUND_PREFIX + filename, false);
        }
        return false;
    }

    /**
     * Stores true under "notfound_" plus the filename. apply() writes to disk asynchronously, but
     * getBoolean sees the new value at once. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Maps a delete reported by a map to a DELETED broadcast on success, or to an ERROR broadcast
     * whose message is formatted with the target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String from, String to, boolean success) {
            if (success) broadcastDeleted(from, to);
            else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    /**
     * Each map state change marks the cache as changed, so needsSave stays true until a save that
     * started after this moment completes. It then announces the new state by its enum name
     * together with the source file.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String sourceFile, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.velmetro.jahana.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velmetro.jahana.extra.STATUS", status.name());
            intent.putExtra("com.velmetro.jahana.extra.FILE", sourceFile);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) externalListener.onStatusChanged(sourceFile, status);
        }
    };

    /**
     * Set in onCreate; every broadcast helper and receiver registration depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Built when the instance is created, so the public methods work before onCreate runs;
     * onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile runs. Download
     * results are compared with it to decide whether they belong to this map.
     */
    String currentFilename = "";
    /**
     * Cache file whose save is in flight, or empty. It blocks a second save of the same file and
     * filters saver results.
     */
    private String savingFilename;
    /**
     * Cache file whose load is in flight, or empty. It blocks a duplicate load and filters loader
     * results.
     */
    private String loadingFilename;
    /**
     * A load waiting for the current save to finish; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR.
     */
    private String queuedFilename = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the in-flight save was started; SAVED copies it into lastSaveTime.
     */
    private long saveStartTime;
    private StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight; set to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by download() that have not yet reported a final result; it is clamped at
     * zero when it drops.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the receivers are registered below and before anything is broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. This one is low importance with no lights,
        // vibration or badge, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_MAP with a private one, so status changes are
        // never attached to the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Without this, changes to the map would neither stamp lastChangeTime nor produce
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = statusListener;

        // The null guards keep a receiver from being registered twice; onDestroy clears each field
        // after unregistering it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmetro.jahana.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velmetro.jahana.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velmetro.jahana.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velmetro.jahana.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velmetro.jahana.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmetro.jahana.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velmetro.jahana.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velmetro.jahana.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Empty means no save is in flight.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmetro.jahana.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velmetro.jahana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velmetro.jahana.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velmetro.jahana.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velmetro.jahana.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velmetro.jahana.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velmetro.jahana.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it. START and
        // SET_ITEM are accepted but do nothing here.
        String action = intent.getAction();
        if (action.equals("com.velmetro.jahana.AudioCache.action.START")) {
        } else if (action.equals("com.velmetro.jahana.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
            // Without a FILENAME extra the current cache file is used. If both are empty,
            // saveCache does nothing because startSaving ignores empty names.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // completed save; otherwise it always runs.
            if (!intent.getBooleanExtra("com.velmetro.jahana.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.velmetro.jahana.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name whose load is already in flight.
            loadFile(filename);
        } else if (action.equals("com.velmetro.jahana.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velmetro.jahana.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velmetro.jahana.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velmetro.jahana.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.velmetro.jahana.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // After killing the service, the system does not restart it unless start commands are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * The setters below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(key, downloaded);
    }

    public final void setProgress(String key, int percent) {
        if (cacheMap != null) cacheMap.setProgress(key, percent);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Starts a download without overwrite, autoplay or a callback intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * If currentFilename is empty, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Example: a change at 1000 and a save started at 900 that completes leave lastSaveTime at
     * 900, which is less than 1000, so a further save is still needed.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns true when the URI is already pending, is already on disk, or has just been started.
     * It returns false when there is no map, the URI is empty, or the network is down. The pending
     * check comes first, so a repeat request, even with overwrite set, never starts a second
     * download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A map entry marked cached whose file has gone from disk falls through and is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // The state is set to READY before the broadcast, so a listener reading the
                    // item sees it as ready.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velmetro.jahana.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velmetro.jahana.extra.FROM_URI", fromUri);
                    intent.putExtra("com.velmetro.jahana.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // When offline, the method returns false and leaves the item's status unchanged.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The result of mkdirs is ignored; it returns false when the folder already
                // exists.
                File outputFolder = new File(cacheMap.getFolder());
                outputFolder.mkdirs();

                // The new filename is stored before getPath is called below, so TO_PATH points at
                // the new target file.
                String toFilename = cacheMap.createFilename(fromUri);
                cacheMap.setFilename(fromUri, toFilename);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.velmetro.jahana.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.velmetro.jahana.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.velmetro.jahana.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velmetro.jahana.extra.AUTOPLAY", autoplay);
                // The downloader broadcasts are read back for AUDIO_CACHE_FILENAME, and the
                // receiver compares that value with currentFilename.
                downloadIntent.putExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.velmetro.jahana.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) downloadIntent.putExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT", pendingIntent);
                downloadIntent.putExtra("com.velmetro.jahana.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html"); // reject HTML responses
                downloadIntent.putStringArrayListExtra("com.velmetro.jahana.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The notification starts with empty text; PROGRESS broadcasts later fill in the
                // filename and progress bar.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises before startForeground and falls on each final DOWNLOADED,
                // CANCELLED or ERROR result, or on an updater result for a pending URI. Reusing
                // the same notification id keeps a single notification for all downloads.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Marking the URI pending makes later download calls for it return early.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The builder is created once and reused, so values set on it, such as progress, carry over
     * into later notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                   .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                   .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Returns true when the key is marked cached and the network is available, even if no file
     * exists; otherwise it returns false. An existing file is deleted by an async task and the map
     * is updated in its callback. A missing file only updates the map, with no broadcast.
     */
    public final boolean deleteCached(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkChecker.isAvailable() && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The map is kept for the callback, which may run after onDestroy has
                        // dropped cacheMap.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // On success the item is no longer downloaded and returns to
                                    // READY; listeners are sent DELETED with the removed path.
                                    map.setDownloaded(key, false);
                                    map.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the map is corrected at once without
                        // starting a delete task.
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    public final CacheItem getItem(String fromUri) {
        // After onDestroy these lookups return an empty item, false, or an empty path instead of
        // touching the map.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    public final String getFilePath(String filePath) {
        return cacheMap != null ? cacheMap.getPath(filePath) : "";
    }

    /**
     * If no map is registered for key, a fresh map is created, registered and filled by an async
     * load, which the loader receiver handles later. If one is registered, it is adopted with this
     * service's listeners attached; with merge set, the current entries are merged into it first.
     * Both paths end by making key the current file.
     */
    final void setCurrentFile(String key, boolean merge) {
        AudioCacheMap otherMap = getCacheMap(key);
        if (otherMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            otherMap.deleteListener = mapListener;
            otherMap.statusListener = statusListener;
            if (merge && cacheMap != null && otherMap != cacheMap) otherMap.mergeFrom(cacheMap);
            cacheMap = otherMap;
        }
        currentFilename = key;
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which can differ from currentFilename.
        startSaving(filename, cacheMap);
    }

    /**
     * A new load is ignored while a load of the same file is in flight; the loader receiver clears
     * loadingFilename. Starting the queued file here removes it from the queue.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    /**
     * The map is registered under filename before the saver starts, so a registry lookup by that
     * name returns the map being saved. startForegroundService requires the started service to
     * call startForeground promptly on API 26 and later.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                intent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING handler can add a URI again without harm.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }


    /**
     * The helpers below send app-local broadcasts through LocalBroadcastManager, using AudioCache
     * actions and the default category.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FROM_URI", key);
        intent.putExtra("com.velmetro.jahana.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty FILE extra and no message; it is used where no detail is known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.velmetro.jahana.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.velmetro.jahana.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FROM_URI", from);
        intent.putExtra("com.velmetro.jahana.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader results. A result is applied to cacheMap when its cache file is the
     * current one or when the map already holds the URI. cacheMap is not null-checked because
     * onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME");
            // False when the download was started for another cache file, or when the broadcast
            // carries no cache filename.
            boolean current = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.velmetro.jahana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.velmetro.jahana.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Re-adding is a no-op for URIs started here, and it also tracks downloads
                        // that another caller started.
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velmetro.jahana.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velmetro.jahana.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.velmetro.jahana.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.velmetro.jahana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.velmetro.jahana.extra.TO_PATH");
                        // The item is marked downloaded before its status changes, so a status
                        // listener sees a consistent item.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velmetro.jahana.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as completed.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Captured before the URI is removed, because the removal would make
                        // isPending return false.
                        boolean wasPending = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloads--;
                            // When the last download finishes, the updated map is saved and the
                            // foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the result belongs to another cache file, it is forwarded to
                    // AudioCacheUpdater with all of the original extras plus the cache file, key
                    // and path, so that file records the download.
                    if (!current) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.velmetro.jahana.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.velmetro.jahana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updaterIntent.putExtra("com.velmetro.jahana.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.velmetro.jahana.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            if ("com.velmetro.jahana.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        long bytes = intent.getLongExtra("com.velmetro.jahana.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.velmetro.jahana.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.velmetro.jahana.extra.TO_PATH");
                        // The display name is the text after the last '/', or after the last '\'
                        // if there is no '/'. Example: "/data/cache/a.mp3" gives p = 11 and the
                        // name "a.mp3"; "c.mp3" has neither character and is used whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int p = toPath.lastIndexOf('/');
                            if (p < 0) p = toPath.lastIndexOf('\\');
                            if (p >= 0) {
                                filename = toPath.substring(p + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Using the startForeground id updates the same foreground notification
                        // instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.velmetro.jahana.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancel ends the download, so it follows the same pending and count cleanup
                    // as a completion.
                    if (current || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.velmetro.jahana.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // An error with a message re-broadcasts that message; one without a
                        // message falls back to broadcastError.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.velmetro.jahana.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.velmetro.jahana.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.velmetro.jahana.extra.FILE", message);
                            broadcastManager.sendBroadcast(errIntent);
                        } else broadcastError();

                        // The count is reduced only for downloads this service tracks, so a result
                        // it never counted does not lower it.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file. A
     * pending key is removed and counted down on SAVED, CANCELLED or ERROR. SAVED announces
     * DOWNLOADED whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velmetro.jahana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velmetro.jahana.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velmetro.jahana.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velmetro.jahana.extra.AUTOPLAY", false);
                    // A cancelled PendingIntent is ignored so the result is still announced.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velmetro.jahana.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velmetro.jahana.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, a loaded map for another file
     * absorbs the current entries, becomes the current map, and then its own file is deleted and
     * marked not found. Otherwise only a load of the current file is adopted, and loadingFilename
     * is cleared once its result arrives.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velmetro.jahana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", false)) {
                        boolean isWriteDirty = false;
                        // Merging the current file into itself is skipped, as is the case where no
                        // map was registered under that name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap loadedMap = getCacheMap(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = mapListener;
                                loadedMap.statusListener = statusListener;
                                // The current entries are merged into the loaded map, which then
                                // replaces cacheMap under the current file's name. putCacheMap
                                // ignores this when currentFilename is empty.
                                if (loadedMap != cacheMap && cacheMap != null) loadedMap.mergeFrom(cacheMap);
                                cacheMap = loadedMap;
                                putCacheMap(currentFilename, cacheMap);
                                // 1. delete the loaded cache file
                                File toDelete = getFileStreamPath(filename);
                                String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // 2. mark it as not found
                                markNotFound(AudioCacheService.this, filename);
                                // 3. drop its in-memory map
                                putCacheMap(filename, null);
                                // The merged map differs from what is on disk, so lastChangeTime
                                // is advanced below to make the next saveIfChanged write it.
                                isWriteDirty = true;
                            }
                        }
                        if (isWriteDirty) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current file has changed is not adopted.
                        // setCurrentFile with merge set adopts the registered map and keeps the
                        // entries gathered in memory.
                        if (filename.equals(currentFilename)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Cleared whether or not the file is still current, so a later load of it
                        // can start.
                        if (filename.equals(loadingFilename)) loadingFilename = "";
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velmetro.jahana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                // For a merge load, a missing file is just recorded for isNotFound and not
                // reported as an error.
                if (intent.getBooleanExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                // Merge-load errors are silent; only errors for the in-flight load are reported.
                if (!intent.getBooleanExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the in-flight save; results for other files are ignored.
     * Each result, whether SAVED, CANCELLED or ERROR, clears savingFilename and starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velmetro.jahana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime moves only on SAVED, to when the save started, so a change made
                    // while it was in flight still needs a save. After a cancel or error, needsSave
                    // stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velmetro.jahana.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Must be cleared before loadFile runs, so a later save of the same file is no
                    // longer blocked.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile ignores a queued name that is already loading, so the queue is
                        // cleared explicitly afterwards.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Listeners learn of the cancel, and needsSave stays true, so a later
                    // saveIfChanged retries the save.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velmetro.jahana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error is broadcast without a filename, and the change stays unsaved for
                    // a later retry.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
