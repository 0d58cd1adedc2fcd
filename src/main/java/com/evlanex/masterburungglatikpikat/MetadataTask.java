package com.evlanex.masterburungglatikpikat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's statistics page, 7.html at the root of the stream's server.
 */
public class MetadataTask extends AsyncLoader<String, StreamMetadata> {
    /** The page was read and is a statistics page. */
    static final int PAGE_OK = 0;
    /** The page was read and is not a statistics page. */
    static final int PAGE_NOT_STATISTICS = -1;
    /** The page could not be fetched. */
    static final int PAGE_UNREACHABLE = -3;

    /** Hears of the stream whose page was read (with how it went), then of the statistics. */
    public interface DownloadCallback {
        void onMetadataDownloaded(StreamMetadata metadata);

        void onPageDownloaded(String streamUrl, int resultCode);
    }

    private final DownloadCallback callback;
    private String streamUrl;
    private int resultCode;

    public MetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
            // Stream servers answer browsers with the page, other clients with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    resultCode = PAGE_UNREACHABLE;
                    return StreamMetadata.empty();
                }
                StreamMetadata metadata = StreamMetadata.parse(Playlist.readText(connection.getInputStream()));
                resultCode = (metadata != null) ? PAGE_OK : PAGE_NOT_STATISTICS;
                return (metadata != null) ? metadata : StreamMetadata.empty();
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            resultCode = PAGE_UNREACHABLE;
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        callback.onPageDownloaded(streamUrl, resultCode);
        callback.onMetadataDownloaded(metadata);
    }
}
