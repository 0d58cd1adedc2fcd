/*
 * Opens the first given URL with a MediaMetadataRetriever, passes it to TrackInfoTask.readTags,
 * and hands the resulting TrackInfo to the callback in onPostExecute, or null when opening or
 * reading fails. The retriever is released on every path.
 */
package com.evlanex.masterburungglatikpikat;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote audio file's tags (and, with them, what is known of its cover) over HTTP.
 */
public class CoverArtTask extends AsyncLoader<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public CoverArtTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // A RuntimeException from setDataSource or the tag read becomes null, and the callback
            // receives that null as is.
            return null;
        }
        finally {
            TrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
