package com.velmetro.jahana;

/**
 * The cache entry of one source uri.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Playback progress in percent.
     */
    public int progress;
    /**
     * The file's name inside AudioCacheMap.getFolder(); empty while none was given.
     */
    public String filePath = "";
    /**
     * True while the downloaded file is recorded as present.
     */
    public boolean hasFile;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
