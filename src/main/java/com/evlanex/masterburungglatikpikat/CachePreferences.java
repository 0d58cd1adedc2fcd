package com.evlanex.masterburungglatikpikat;

/**
 * The audio cache's settings: this app keeps downloaded files, downloads only when asked, and
 * has its cache on.
 */
public final class CachePreferences {
    private static final boolean KEEP_EXISTING = true;
    private static final boolean AUTO_DOWNLOAD = false;
    private static final boolean CACHE_ENABLED = true;

    private CachePreferences() {
    }

    /** Downloaded files stay downloaded while they are on disk. */
    public static boolean keepExisting() {
        return KEEP_EXISTING;
    }

    /** Queued tracks download without being asked. */
    public static boolean autoDownload() {
        return AUTO_DOWNLOAD;
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }
}
