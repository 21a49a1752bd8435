package com.velmetro.jahana;

/**
 * What the download cache offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String sourceFile, CacheItem.CacheState status);
    }
}
