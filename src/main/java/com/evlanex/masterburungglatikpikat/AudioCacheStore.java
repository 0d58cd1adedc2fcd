/*
 * Every entry is keyed by the track's URL string; getCachePath, getFileName and createPath
 * together give where a track's file goes.
 */
package com.evlanex.masterburungglatikpikat;

/**
 * The audio cache's entries, by track URL.
 */
public interface AudioCacheStore {
    void setListener(CacheListener listener);

    /**
     * AudioCacheMap never returns null here: an unknown URL gives the shared empty item.
     */
    CacheItem getItem(String url);

    void setProgress(String url, int progress);

    void setProgressAndStatus(String url, int progress, CacheItem.DownloadStatus status);

    void setStatus(String url, CacheItem.DownloadStatus status);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean hasItem(String url);

    boolean isDownloaded(String url);

    CacheItem.DownloadStatus getStatus(String url);

    String getPath(String url);

    String getCachePath();

    String getFileName(String url);

    String createPath(String url);
}
