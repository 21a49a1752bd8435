package com.velmetro.jahana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the private file of
 * that name and replies SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Requests not handled yet. IntentService drops them when it is destroyed; each gets
     * CANCELLED.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must go to the foreground. The channel is
        // the one AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        synchronized (queued) {
            for (Intent intent : queued) reply("CANCELLED", intent.getStringExtra("com.velmetro.jahana.extra.FILENAME"));
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        queued.remove(intent);
        String filename = intent.getStringExtra("com.velmetro.jahana.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            reply("ERROR", filename);
            return;
        }
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                out.close();
            }
            reply("SAVED", filename);
        } catch (IOException e) {
            reply("ERROR", filename);
        }
    }

    private void reply(String name, String filename) {
        Intent intent = new Intent("com.velmetro.jahana.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
}
