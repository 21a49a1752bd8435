package com.velmetro.jahana;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the services that read and write cache files one request at a time. A request still
 * queued when the service is destroyed is dropped by IntentService; it gets a CANCELLED reply.
 */
abstract class CacheFileService extends IntentService {
    LocalBroadcastManager broadcastManager;
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());

    CacheFileService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * For a service started with startForegroundService, which must go to the foreground. The
     * channel is the one AudioCacheService creates.
     */
    void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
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
            for (Intent intent : queued) reply("CANCELLED", intent);
        }
        super.onDestroy();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        queued.remove(intent);
        handle(intent);
    }

    abstract void handle(Intent intent);

    /**
     * Reads the private cache file; FileNotFoundException when there is none.
     */
    AudioCacheMap readMap(String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Broadcasts the reply of that name for a request.
     */
    abstract void reply(String name, Intent request);
}
