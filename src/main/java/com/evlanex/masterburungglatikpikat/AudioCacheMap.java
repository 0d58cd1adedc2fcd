/*
 * Keeps one CacheItem per track URL, made on the first write for that URL, while reads of an
 * unknown URL get the shared empty item and add nothing. A status write that changes the value
 * calls the listener at once, on the caller's thread. The entries go to and from JSON in their
 * insertion order, and the parcel form is that same JSON as one string, so AudioCacheLoader,
 * AudioCacheSaver and the intents between them share one format.
 */
package com.evlanex.masterburungglatikpikat;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's entries in memory. Its files lie in the cache folder of the app (the JVM's
 * temporary folder, which Android points there).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps the order in which URLs were first written, which toJson writes out and
     * fromJson restores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Finds or adds the entry that a write changes; every setter goes through here, so writing to
     * an unknown URL creates it.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL is not added here, so hasItem stays false after this call.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String url, int progress, CacheItem.DownloadStatus status) {
        // Progress is set before status, so a listener told of the new status already finds the
        // new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    @Override
    public void setStatus(String url, CacheItem.DownloadStatus status) {
        CacheItem item = entry(url);
        // Only a real change reaches the listener: setting DOWNLOADING twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    @Override
    public void setPath(String url, String path) {
        entry(url).path = path;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheItem.DownloadStatus getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).path;
    }

    @Override
    public String getCachePath() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A name made from the URL, with the URL's file extension. */
    @Override
    public String getFileName(String url) {
        // Everything after the last slash; a URL without a slash is taken whole, and one ending in
        // a slash gives an empty name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The extension, dot included, is kept only when it is at most five characters, and
        // lowercased: .../Song.MP3 gives .mp3, while a name with no dot or a longer tail gets
        // none.
        String extension = ((dot >= 0) && (name.length() - dot <= 5)) ? name.substring(dot).toLowerCase(Locale.US) : "";
        // Eight hex digits of the URL's hash, a negative hash printed as its unsigned bits (-1
        // becomes ffffffff), so the name is eight characters plus the extension.
        return String.format(Locale.US, "%08x%s", url.hashCode(), extension);
    }

    @Override
    public String createPath(String url) {
        return new File(getCachePath(), getFileName(url)).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes one object with the five fields that fromJson reads back.
            entries.put(new JSONObject().put("url", entry.getKey()).put("downloaded", item.downloaded)
                    .put("status", item.status.name()).put("path", item.path).put("progress", item.progress));
        }
        return new JSONObject().put("items", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Fields are set directly rather than through setStatus, so a rebuilt map sends no status
        // changes, and it starts with no listener.
        AudioCacheMap map = new AudioCacheMap();
        JSONArray entries = json.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Going through entry means a URL listed twice keeps its first place and takes the
            // later values.
            CacheItem item = map.entry(entry.getString("url"));
            item.downloaded = entry.getBoolean("downloaded");
            // An unknown status name makes valueOf throw IllegalArgumentException, not
            // JSONException.
            item.status = CacheItem.DownloadStatus.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The listener is not written, so the copy read back from the parcel has none.
            out.writeString(toJson().toString());
        }
        catch (JSONException e) {
            // writeToParcel cannot throw checked exceptions, so a JSON failure comes out as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
