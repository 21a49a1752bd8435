/*
 * Runs HTTP downloads as a queued service. onStartCommand records cancel times on the main thread,
 * and onHandleIntent passes every other request to download on the worker thread. download checks
 * those times once before connecting and again after each read. Every broadcast is built by reply,
 * which copies the request's identifying extras so a receiver can tell which request it answers;
 * errors go through broadcastError, which adds a message extra. cancelTimes is written on the main
 * thread and read on the worker, hence the concurrent map.
 */
package com.velmetro.jahana;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A download that does not
 * complete leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * An intent with this action never downloads; it only stamps its uri in cancelTimes.
     */
    private static final String ACTION_CANCEL = "com.velmetro.jahana.FileDownloader.action.CANCEL";
    /**
     * Reply actions are this prefix followed by the reply name, such as PROGRESS or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.velmetro.jahana.FileDownloader.broadcast.";
    /**
     * A 500 ms gap allows at most about two PROGRESS broadcasts per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set in onCreate, then used on the worker thread for every reply.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cancel time by uri. A download requested at or before that time is cancelled, so a
     * download requested after the cancel still runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a download
        // already running on the worker as well as the queued ones.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel time is now. A request with no TIMESTAMP of its
                // own reads 0 in download, so any cancel of its uri stops it.
                cancelTimes.put(fromUri, intent.getLongExtra("com.velmetro.jahana.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed on, so IntentService queues it like any other request
        // and stops the service once the queue drains.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel itself was handled by onStartCommand.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) download(intent);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: after a cancel at time 1000, a request stamped 1000 is cancelled, but one
        // stamped 1001 still runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.velmetro.jahana.extra.FROM_URI");
        String toPath = request.getStringExtra("com.velmetro.jahana.extra.TO_PATH");
        long timestamp = request.getLongExtra("com.velmetro.jahana.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(reply("CANCELLED", request));
            return;
        }
        File toFile = new File(toPath);
        // An existing file is kept unless OVERWRITE is set.
        if (toFile.exists() && !request.getBooleanExtra("com.velmetro.jahana.extra.OVERWRITE", false)) {
            broadcastError(request, getString(R.string.download_file_exists, toPath));
            return;
        }
        // DOWNLOADING is sent only after the cancel and existing-file checks pass.
        broadcastManager.sendBroadcast(reply("DOWNLOADING", request));

        HttpURLConnection connection = null;
        // Set just before the output file is opened. From then on a failure must delete the
        // partial or truncated file; an earlier failure, such as an unreachable host, leaves any
        // existing file untouched.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The Accept header must be set before getContentType, which makes the connection.
            String accept = request.getStringExtra("com.velmetro.jahana.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Parameters such as "; charset=utf-8" are ignored when matching the content type.
            String contentType = connection.getContentType();
            // A missing Content-Type gives an empty type, which matches only an empty entry in the
            // unacceptable list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.velmetro.jahana.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, getString(R.string.download_unacceptable_type, fromUri, mimeType));
                        return;
                    }
                }
            }
            // getContentLength returns -1 when the server sends no length, and that -1 is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            writing = true;
            // Opening the stream truncates any file already there, which only happens when
            // OVERWRITE allowed it.
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel that arrives mid-download stops within
                    // one 8192-byte buffer, and the chunk just read is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0 and elapsedRealtime counts from boot, so the first
                    // chunk sends a progress broadcast.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply("PROGRESS", request);
                        progress.putExtra("com.velmetro.jahana.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.velmetro.jahana.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Both streams are closed before the cancelled file is deleted or DOWNLOADED is sent.
            if (cancelled) {
                toFile.delete();
                broadcastManager.sendBroadcast(reply("CANCELLED", request));
            } else {
                broadcastManager.sendBroadcast(reply("DOWNLOADED", request));
            }
        } catch (IOException e) {
            if (writing) toFile.delete();
            broadcastError(request, getString(R.string.download_failed, fromUri, e.toString()));
        } finally {
            // Runs on every path, including the early return for an unacceptable type.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = reply("ERROR", request);
        intent.putExtra("com.velmetro.jahana.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every reply carries the request's uri, path, cache file and autoplay extras.
     */
    private Intent reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velmetro.jahana.extra.FROM_URI", request.getStringExtra("com.velmetro.jahana.extra.FROM_URI"));
        intent.putExtra("com.velmetro.jahana.extra.TO_PATH", request.getStringExtra("com.velmetro.jahana.extra.TO_PATH"));
        intent.putExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.velmetro.jahana.extra.AUDIO_CACHE_FILENAME"));
        // AUTOPLAY defaults to false, so every reply carries it even when the request did not.
        intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY", request.getBooleanExtra("com.velmetro.jahana.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) intent.putExtra("com.velmetro.jahana.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }
}
