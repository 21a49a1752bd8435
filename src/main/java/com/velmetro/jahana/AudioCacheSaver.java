/*
 * Saves a registered cache map to its private file when asked by intent. handle looks up the map
 * by the FILENAME extra, writes it through CacheFileService.writeMap and replies with a broadcast
 * whose action ends in the outcome.
 */
package com.velmetro.jahana;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the private file of
 * that name and replies SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first, then this saver passes its own notification id to
        // startForeground.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    void handle(Intent intent) {
        String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
        // A null or unregistered filename finds no map, so the reply is ERROR and no file is
        // written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply("ERROR", intent);
            return;
        }
        try {
            writeMap(filename, map);
            reply("SAVED", intent);
        } catch (IOException e) {
            reply("ERROR", intent);
        }
    }

    @Override
    void reply(String name, Intent request) {
        // For example, outcome "SAVED" gives action
        // "com.velmetro.jahana.AudioCacheSaver.broadcast.SAVED". Only FILENAME is echoed back.
        Intent intent = new Intent("com.velmetro.jahana.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", request.getStringExtra("com.velmetro.jahana.extra.FILENAME"));
        broadcastManager.sendBroadcast(intent);
    }
}
