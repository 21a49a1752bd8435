package com.velmetro.jahana;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a map, registers it with AudioCacheService.putCacheMap and
 * replies LOADED; else FILE_NOT_FOUND, CANCELLED or ERROR. Replies echo FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            reply("ERROR", intent);
            return;
        }
        try {
            AudioCacheMap map = readMap(filename);
            // Registered before the reply, so the receiver finds it with getCacheMap.
            AudioCacheService.putCacheMap(filename, map);
            reply("LOADED", intent);
        } catch (FileNotFoundException e) {
            reply("FILE_NOT_FOUND", intent);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown state name in the file.
            reply("ERROR", intent);
        }
    }

    @Override
    void reply(String name, Intent request) {
        Intent intent = new Intent("com.velmetro.jahana.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", request.getStringExtra("com.velmetro.jahana.extra.FILENAME"));
        intent.putExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(intent);
    }
}
