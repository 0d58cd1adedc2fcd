package com.evlanex.masterburungglatikpikat;

/**
 * Hears each change of a cached track's download status.
 */
public interface CacheListener {
    void onStatusChanged(String url, CacheItem.DownloadStatus status);
}
