package com.evlanex.masterburungglatikpikat;

/**
 * A live stream's statistics, as its server's 7.html page gives them: current listeners, status,
 * peak, maximum, unique listeners, bitrate and song title, comma separated in the page's body.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String title = "";

    /** The shared instance that stands for no statistics. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }

    /** The statistics of a 7.html page, or null when the page is not one. */
    static StreamMetadata parse(String html) {
        String body = html.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
