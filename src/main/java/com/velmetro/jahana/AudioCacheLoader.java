package com.velmetro.jahana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the private file FILENAME into a map, registers it with AudioCacheService.putCacheMap and
 * replies LOADED; else FILE_NOT_FOUND, CANCELLED or ERROR. Replies echo FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Requests not handled yet. IntentService drops them when it is destroyed; each gets
     * CANCELLED.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) reply("CANCELLED", intent);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        queued.remove(intent);
        String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            reply("ERROR", intent);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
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

    private void reply(String name, Intent request) {
        Intent intent = new Intent("com.velmetro.jahana.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", request.getStringExtra("com.velmetro.jahana.extra.FILENAME"));
        intent.putExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", request.getBooleanExtra("com.velmetro.jahana.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(intent);
    }
}
