package com.velmetro.jahana;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by source uri. Concurrent, because savers and sync tasks read it off the main
 * thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to "audio_cache" in the app's external files dir, or in its files dir when
     * there is no external storage. The map is built before its service has a Context, so it uses
     * the application context that AudioCacheService.onCreate gives NetworkChecker.
     */
    public String getFolder() {
        Context context = NetworkChecker.appContext;
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "audio_cache").getPath();
    }

    /**
     * A new unique name that keeps the extension of the uri's path, for example
     * "http://host/a/song.mp3?x=1" gives "<uuid>.mp3".
     */
    public String createFilename(String uri) {
        String path = Uri.parse(uri).getPath();
        String extension = "";
        if (path != null) {
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/')) extension = path.substring(dot);
        }
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * A different name drops the file recorded so far: it is deleted in the background and the
     * outcome goes to deleteListener.
     */
    public void setFilename(String uri, String filename) {
        CacheItem item = obtain(uri);
        if (item.filePath.length() > 0 && !item.filePath.equals(filename)) {
            final String oldPath = getPath(uri);
            final String from = uri;
            if (new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (deleteListener != null) deleteListener.onDeleted(from, oldPath, success);
                    }
                }).execute(oldPath);
            }
            item.hasFile = false;
        }
        item.filePath = filename;
    }

    /**
     * The full path of the uri's file, or "" when it has no file name. A name that is no key of
     * the map is taken as a file name in the folder, as CacheItem.filePath holds it.
     */
    public String getPath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        String name = item != null ? item.filePath : uri != null && !uri.contains("/") ? uri : "";
        if (name.length() == 0) return "";
        return new File(getFolder(), name).getPath();
    }

    public boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.hasFile;
    }

    public boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * The live entry, or an empty one that belongs to no map.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).hasFile = downloaded;
    }

    public void setProgress(String uri, int percent) {
        obtain(uri).progress = percent;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        obtain(uri).state = status;
        if (statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    /**
     * Entries of other replace entries of this map for the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Format: entry count, then per entry uri, state name, progress, file name and hasFile.
     */
    void write(DataOutputStream out) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.hasFile);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.hasFile = in.readBoolean();
            map.items.put(uri, item);
        }
        return map;
    }
}
