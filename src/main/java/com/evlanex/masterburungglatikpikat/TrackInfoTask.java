/*
 * Reads artist, album and year from an asset's file descriptor in doInBackground and passes the
 * resulting TrackInfo, or null when reading fails, to the callback in onPostExecute.
 * doInBackground owns the descriptor and the retriever and closes both whether reading works or
 * not.
 */
package com.evlanex.masterburungglatikpikat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's tags.
 */
public class TrackInfoTask extends AsyncLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; its offset and length pick out the asset's bytes
        // within the file.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // Each field stays null when the file lacks that tag.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Failures from release are only printed, so they cannot replace a result already read;
     * release declares IOException, hence the checked catch.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfoLoaded(info);
    }
}
