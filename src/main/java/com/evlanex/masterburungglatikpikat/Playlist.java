/*
 * Holds a list of AudioItem tracks and a current index, and moves through the tracks by play order
 * and repeat mode. PlaylistFile saves and loads that state as JSON. PlaylistExpander builds a
 * playlist from resource arrays, fetching .m3u or .pls text for playlist entries. In sequential
 * order, next and previous walk item indexes 0 to size-1. In shuffle order they walk the order
 * list, which maps positions to item indexes; it starts as 0 to size-1, shuffle reorders it, and
 * fromJson replaces it only when the saved list has one entry per track. readText decodes UTF-8
 * streams both here and for MetadataTask.
 */
package com.evlanex.masterburungglatikpikat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A screen's tracks, the one playing, and the order and repeat rules that move from track to
 * track.
 */
public class Playlist {
    public enum PlayOrder {SEQUENTIAL, SHUFFLE}

    /**
     * ONE_TRACK repeats only on COMPLETED advances, so a MANUAL next still moves on.
     */
    public enum RepeatMode {OFF, ALL_TRACKS, ONE_TRACK}

    /** Why the playlist moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum ExpandMode {AUTOMATIC}

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    /** The asset folder of the playlist's asset tracks. */
    public String folder;
    public int version;
    public long updated;
    public long created;
    public int flags;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    /**
     * A copy of the constructor's list that this class never adds to or removes from, so the
     * indexes held in order keep pointing at the same tracks.
     */
    private final List<AudioItem> items;
    /** The shuffled order: positions to item indexes. */
    private List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    /**
     * The order starts as the identity: 0, 1, and so on up to size-1.
     */
    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the selection to -1 instead of throwing.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** A track that is there and is not an entry still to expand. */
    public boolean canPlayAt(int index) {
        return isValidIndex(index) && !AudioItem.PLAYLIST.equals(items.get(index).type);
    }

    /**
     * Compares with sameTrackAs, so it returns the first equal track, which need not be the same
     * object.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).sameTrackAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null url matches nothing and gives -1. With duplicate URLs, the first index wins.
     */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, perhaps another copy of it: the same id. */
    public boolean matches(Playlist other) {
        return (other != null) && AudioItem.equal(id, other.id);
    }

    /**
     * Checks identity only. matches compares ids and contentEquals compares tracks.
     */
    public boolean isSame(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean contentEquals(Playlist other) {
        // Sizes are compared first, so the loop can index other.items without going out of range.
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameTrackAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random order, which begins with the current track. */
    public void shuffle() {
        // Integer.valueOf makes remove take the value rather than a position. With current 2 and a
        // shuffled [3,2,0,1], the order becomes [2,3,0,1].
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Sequential order is rebuilt on each call as 0 to size-1, so only shuffle order depends on
     * the stored list.
     */
    private List<Integer> activeOrder() {
        if (playOrder == PlayOrder.SHUFFLE) {
            return order;
        }
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track by the play order and repeat mode and returns its index; -1 when
     * the playlist ends there (repeat off), the current track staying as it is.
     */
    public int next(AdvanceReason reason) {
        // With three sequential tracks, repeat OFF and current 2, position 3 is not below 3, so
        // the result is -1 and current stays 2. With ALL_TRACKS it wraps to 0.
        List<Integer> sequence = activeOrder();
        if (sequence.isEmpty()) {
            return -1;
        }
        // With no current track, next starts at the order's first position, whatever the reason or
        // repeat mode.
        if (!isValidIndex(currentIndex)) {
            currentIndex = sequence.get(0);
            return currentIndex;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return currentIndex;
        }
        // If currentIndex is not in the order, indexOf gives -1, so position 0 restarts from the
        // first track.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /** Moves to the track before; the first track stays, unless all tracks repeat. */
    public int previous() {
        List<Integer> sequence = activeOrder();
        if (sequence.isEmpty()) {
            return -1;
        }
        // With no current track, position 0 picks the first. Otherwise it picks the one before:
        // sequential with current 0 gives -1, which stays at 0 with repeat OFF or goes to size-1
        // with ALL_TRACKS. Unlike next, previous returns -1 only for an empty list.
        int position = isValidIndex(currentIndex) ? sequence.indexOf(currentIndex) - 1 : 0;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? sequence.size() - 1 : 0;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /** True when the resource playlist has an entry to expand. */
    public static boolean matchesResources(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Walks both arrays up to the shorter length. An entry counts only when its type is
        // PLAYLIST and its file is not empty.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.PLAYLIST.equals(types[i]) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    /** A playlist saved as JSON in the app's files folder, with the time it was written. */
    public static class PlaylistFile {
        public enum State {IDLE, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * volatile, so another thread may set CANCELLED while read runs. read checks it after
         * reading the text and again after parsing.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * The context is not used. Returns the playlist given to the constructor or loaded by
         * read, or null.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void read(Context context, String name) throws IOException {
            File file = new File(context.getFilesDir(), name);
            // A missing file throws before state changes, so state keeps its earlier value.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            state = State.READING;
            String text;
            InputStream in = new FileInputStream(file);
            try {
                text = readText(in);
            }
            finally {
                in.close();
            }
            // A cancel during the file read stops before parsing. state stays CANCELLED and
            // timestamp and playlist are unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing timestamp, tracks, id, url, type, repeatMode or playOrder key throws
                // JSONException, which marks the file FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + name, e);
            }
            // A cancel during parsing keeps CANCELLED, even though timestamp and playlist have
            // already been replaced.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void write(Context context, String name) throws IOException {
            state = State.WRITING;
            File file = new File(context.getFilesDir(), name);
            try {
                // The time is taken when writing and stored in the same JSON, so read gets back
                // when the file was saved. An existing file of that name is overwritten.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // Written as UTF-8, which matches readText's decoding on load.
                Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    out.write(json.toString());
                }
                finally {
                    out.close();
                }
                state = State.DONE;
            }
            catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * Saves currentIndex and the shuffle order, so a loaded playlist resumes at the same track
         * and in the same random order. org.json's put drops null values, which is why fromJson
         * reads optional strings with a null default.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("version", playlist.version)
                    .put("updated", playlist.updated).put("created", playlist.created).put("flags", playlist.flags)
                    .put("repeatMode", playlist.repeatMode.name()).put("playOrder", playlist.playOrder.name())
                    .put("currentIndex", playlist.currentIndex).put("order", new JSONArray(playlist.order));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
                        track.optString("description", null), track.getString("type"));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.version = json.optInt("version");
            playlist.updated = json.optLong("updated");
            playlist.created = json.optLong("created");
            playlist.flags = json.optInt("flags");
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            JSONArray order = json.getJSONArray("order");
            // A saved order of the wrong length is ignored and the constructor's identity order is
            // kept; for example, 4 saved positions for 5 tracks.
            if (order.length() == items.size()) {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
            }
            // setCurrentIndex turns a missing or out-of-range value into -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Builds a playlist from the resource arrays. Expanding also fetches each playlist entry over
     * HTTP and puts the entries of its .m3u or .pls in its place.
     */
    public static class PlaylistExpander {
        public String playlistKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public int version;
        public long updated;
        public long created;
        public int flags;
        public String description;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile, so cancel and the is getters can be used from another thread while expand
         * runs.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;
        private Playlist result;

        /**
         * The context is not used. id and title start null, so build falls back to playlistKey.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the arrays' tracks as they are, with nothing fetched. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descs, int types) {
            // The files array sets the track count. Short title, description or type arrays give
            // empty strings through entry.
            Resources resources = context.getResources();
            String[] titlesArray = resources.getStringArray(titles);
            String[] descsArray = resources.getStringArray(descs);
            String[] typesArray = resources.getStringArray(types);
            String[] filesArray = resources.getStringArray(files);
            for (int i = 0; i < filesArray.length; i++) {
                tracks.add(new AudioItem(filesArray[i], entry(titlesArray, i), entry(descsArray, i), entry(typesArray, i)));
            }
            return this;
        }

        public Playlist build() {
            // playlistKey takes precedence over id, and the title falls back to the key.
            String key = (playlistKey != null) ? playlistKey : id;
            Playlist playlist = new Playlist(key, (title != null) ? title : key, tracks);
            if (key != null) {
                // The folder is the key up to its first slash: "a/b" gives "a". A key with no
                // slash gives an empty folder, because Math.max turns -1 into 0.
                playlist.folder = key.substring(0, Math.max(key.indexOf('/'), 0));
            }
            playlist.version = version;
            playlist.updated = updated;
            playlist.created = created;
            playlist.flags = flags;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.playOrder = playOrder;
            // Shuffled at build time. currentIndex is still -1 here, so no track is moved to the
            // front.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** Adds the arrays' tracks, each playlist entry replaced by its fetched entries. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            started = true;
            running = true;
            result = null;
            try {
                // Checked before each entry, so a cancel stops at the next entry. Tracks already
                // added stay in the list.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    if (AudioItem.PLAYLIST.equals(entry(types, i))) {
                        tracks.addAll(fetchEntries(files[i], entry(titles, i), entry(descs, i)));
                    }
                    else {
                        tracks.add(new AudioItem(files[i], entry(titles, i), entry(descs, i), entry(types, i)));
                    }
                }
                // A cancelled expand leaves result null.
                if (!cancelled) {
                    result = build();
                }
            }
            catch (IOException e) {
                // A failed fetch, a malformed URL included, abandons the whole expand. result
                // stays null and tracks keeps what was added before the failure.
                e.printStackTrace();
            }
            finally {
                // running is cleared on every exit, so started being true while running is false
                // means expand has ended.
                running = false;
            }
            return this;
        }

        public Playlist getResult() {
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        private static String entry(String[] values, int index) {
            // A null or too-short array gives an empty string, not null.
            return (values != null) && (index < values.length) ? values[index] : "";
        }

        private List<AudioItem> fetchEntries(String address, String parentTitle, String parentDescription)
                throws IOException {
            URL base = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            String text;
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                text = readText(connection.getInputStream());
            }
            finally {
                connection.disconnect();
            }
            // Text that starts with [playlist] in any letter case, after trimming, is parsed as
            // PLS. Anything else is parsed as M3U.
            List<String[]> entries = text.trim().toLowerCase(Locale.US).startsWith("[playlist]")
                    ? parsePls(text) : parseM3u(text);
            // A fetched playlist with no entries counts as a failure and aborts the whole expand.
            if (entries.isEmpty()) {
                throw new IOException("No entries in " + address);
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (String[] found : entries) {
                String url = new URL(base, found[0]).toString();
                // An untitled entry is named after its parent and its 1-based position, so the
                // second entry of "Radio" becomes "Radio 2".
                String name = (found[1] != null) ? found[1] : parentTitle + " " + (items.size() + 1);
                items.add(new AudioItem(url, name, parentDescription,
                        url.matches("(?i).*\\.(mp3|ogg|wav|m4a|aac|flac|opus)$") ? AudioItem.URL : AudioItem.STREAM));
            }
            return items;
        }

        /** Each entry: its address and its title, or null. */
        private static List<String[]> parseM3u(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:") && (line.indexOf(',') > 0)) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                }
                else if ((line.length() > 0) && !line.startsWith("#")) {
                    entries.add(new String[] {line, title});
                    title = null;
                }
            }
            return entries;
        }

        private static List<String[]> parsePls(String text) {
            List<String[]> entries = new ArrayList<String[]>();
            Map<String, String> titles = new HashMap<String, String>();
            List<String[]> files = new ArrayList<String[]>();
            for (String line : text.split("\r?\n")) {
                int equals = line.indexOf('=');
                // Requiring a key before '=' skips lines such as [playlist], which has no '=', and
                // "=x", which has no key.
                if (equals > 0) {
                    String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                    String value = line.substring(equals + 1).trim();
                    if (key.startsWith("file")) {
                        files.add(new String[] {key.substring(4), value});
                    }
                    else if (key.startsWith("title")) {
                        titles.put(key.substring(5), value);
                    }
                }
            }
            for (String[] file : files) {
                entries.add(new String[] {file[1], titles.get(file[0])});
            }
            return entries;
        }
    }

    /**
     * Reads the whole stream into memory as UTF-8 in chunks of up to 4096 characters. The stream
     * is left open for the caller to close.
     */
    static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        char[] buffer = new char[4096];
        for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
            text.append(buffer, 0, count);
        }
        return text.toString();
    }
}
