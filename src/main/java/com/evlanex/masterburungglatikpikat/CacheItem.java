package com.evlanex.masterburungglatikpikat;

/**
 * What the audio cache knows of one track: where its file goes, whether it is downloaded, how far
 * it was played and its status.
 */
public class CacheItem {
    public enum DownloadStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public DownloadStatus status = DownloadStatus.NONE;
    public String path = "";
    public int progress;

    /** The shared item that stands for a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
