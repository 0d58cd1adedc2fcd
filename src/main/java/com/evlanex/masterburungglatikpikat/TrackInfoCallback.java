package com.evlanex.masterburungglatikpikat;

/**
 * Hears the tags read from a track; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
