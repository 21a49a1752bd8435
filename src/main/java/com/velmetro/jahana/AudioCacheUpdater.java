package com.velmetro.jahana;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, a file
 * that is not the service's current one, and replies SAVED, CANCELLED or ERROR with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends CacheFileService {
    private static final String ACTION_SET_DOWNLOADED = "com.velmetro.jahana.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    void handle(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velmetro.jahana.extra.KEY");
        String path = intent.getStringExtra("com.velmetro.jahana.extra.PATH");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            reply("ERROR", intent);
            return;
        }
        try {
            // A map still registered for the file is the newest state of it; else the file is
            // read, and a missing file starts empty.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            writeMap(filename, map);
            reply("SAVED", intent);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown state name in the file.
            reply("ERROR", intent);
        }
    }

    @Override
    void reply(String name, Intent request) {
        Intent intent = new Intent("com.velmetro.jahana.AudioCacheUpdater.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.KEY", request.getStringExtra("com.velmetro.jahana.extra.KEY"));
        intent.putExtra("com.velmetro.jahana.extra.PATH", request.getStringExtra("com.velmetro.jahana.extra.PATH"));
        intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY", request.getBooleanExtra("com.velmetro.jahana.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcastManager.sendBroadcast(intent);
    }
}
