/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by intent action and reporting each outcome with a broadcast. Every step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can check progress from any component
 * with a context. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND reads as its input and SAVE writes out, so a LOAD or setCurrentPlaylist must come first.
 * A CANCEL intent is caught in onStartCommand on the main thread, marking the file or expander in
 * progress so the worker's later checks end the request as cancelled.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues incoming intents and hands them to onHandleIntent one by one on a single
 * worker thread, while onStartCommand runs on the main thread before each intent is queued.
 */
public class Audio273790_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before
     * either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled = false;

    // Static storage of current playlist only
    private static Playlist currentPlaylist = null;

    /**
     * Hold the file or expander of the current request so the main thread can cancel it; each
     * request replaces them and nothing clears them afterwards.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    public Audio273790_PlaylistManager() {
        super("Audio273790_PlaylistManager");
    }

    /**
     * Shared by all service instances and callers; null until a load, an expansion or
     * setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, staleness or a missing file. Each case except
     * cancel first records its own status, which the PLAYLIST_NOT_LOADED broadcast then
     * reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist ret = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        try {
            // Taken before reading, so the file's age is measured against the moment the read
            // began.
            long checkTime = System.currentTimeMillis();

            playlistFile.read(this, filename);

            // A cancelled read returns without saving a status, leaving LOADING in place;
            // onHandleIntent then sees the cancelled file and records CANCELLED_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Cancelled or error while loading
                if (playlistFile.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // With the default maxAge of 86400000 ms, a file stamped 90000000 ms before checkTime
            // is stale. A timestamp after checkTime gives a negative difference and also counts as
            // stale, and a maxAge of zero or less turns the check off.
            long diffTime = checkTime - playlistFile.timestamp;
            if ((maxAgeMilliSecs > 0) && ((diffTime < 0) ||
                    (diffTime > maxAgeMilliSecs))) {

                // File is stale; set status and return
                saveStatus(PlaylistStatus.STALE);
                return null;
            }

            // FRESH is saved only after the conversion returns; an IOException thrown by
            // toPlaylist falls to the catch below and records ERROR_LOADING instead.
            ret = playlistFile.toPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch has to come first
            // to give NOT_FOUND rather than ERROR_LOADING.
            saveStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioe) {
            // Something else is wrong with the playlist file
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return ret;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes, and returns UNKNOWN when
     * nothing has been stored; the stored string is expected to be an enum name written by
     * saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.example.masterburungglatikpikat.Audio273790.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                stat = PlaylistStatus.valueOf(statusName);
            }
        }

        return stat;
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, records ERROR_SAVING and sends an ERROR
        // broadcast without touching any file.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again here because the EXPAND path arrives with EXPANDED stored; while SAVING is
        // stored, onDestroy leaves the running write alone.
        saveStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.write(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls readStatus already
            // sees the final status.
            saveStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(broadcastIntent);

        } catch (IOException ioe) {
            // Something is wrong with the playlist file
            ioe.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the stored status is in place before
     * any broadcast that follows, keeping the field and the preferences in step.
     */
    private void saveStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(
                "com.example.masterburungglatikpikat.Audio273790.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers save the failing status first. The filename and
     * playlist id extras are added only when non-null: load and save errors carry a filename, and
     * expand errors carry an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy here and in isSaving too, so during an expansion all three helpers
     * report work in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING, so a save
        // that is already writing is left to finish; an expander that has started or is running is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                // Extract filename from intent's extras
                final String filename = intent.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms, one day, when the intent omits it.
                final long maxAgeMilliSecs = intent.getLongExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns because cancellation arrives from the main
                // thread at any time; a cancel replaces whatever status loadPlaylist saved.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Ended because cancelled
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status sent here is the one loadPlaylist last recorded, which lets receivers
                // tell a stale, missing or unreadable file apart.
                if (playlist == null) {
                    // Tell UI thread that we couldn't retrieve the playlist from file
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                    return;
                }
                if (playlist != null) {
                    // Tell UI thread that loading playlist has finished successfully
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the newly loaded playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcastIntent);
                }
            } else if ("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                // The current playlist is the input to the expansion; when there is none, the else
                // branch at the end records ERROR_EXPANDING and broadcasts with neither filename
                // nor id.
                final Playlist nonexpandedPlaylist = currentPlaylist;
                if (nonexpandedPlaylist != null) {
                    String playlistId = nonexpandedPlaylist.id;

                    // Extract playlist resources from intent's extras
                    final int filesResId = intent.getIntExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // An empty filename forces saveAfterExpanding to false. A missing (null)
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist playlist = null;

                    if (cancelled) {
                        // Ended because cancelled
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, nonexpandedPlaylist.id);
                        return;
                    } else if (nonexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(nonexpandedPlaylist.id, nonexpandedPlaylist.title);
                            if (playlistExpander == null) {
                                // Expander could not be created; status will be set below
                                playlist = null;
                            } else {
                                playlistExpander.description = nonexpandedPlaylist.description;
                                playlistExpander.author = nonexpandedPlaylist.author;
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                playlistExpander.category = nonexpandedPlaylist.category;
                                playlistExpander.version = nonexpandedPlaylist.version;

                                // The expansion runs to completion on the worker thread; a cancel
                                // sent from onStartCommand meanwhile makes isCancelled true for
                                // the check that follows.
                                playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).getResult();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // that yields no playlist reports CANCELLED_EXPANDING rather than
                    // ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist == null) {
                        // Update status to indicate an error when expanding
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    saveStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        // Tell UI thread that expanding playlist has finished successfully
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces its unexpanded input before the broadcast
                        // goes out.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        sendBroadcast(broadcastIntent);
                    }

                    // Saving starts only after EXPANDED has been broadcast, so a failed save sends
                    // a separate ERROR broadcast while the expanded playlist stays current.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever currentPlaylist holds; when it is null, savePlaylist records
                // ERROR_SAVING and broadcasts the error.
                saveStatus(PlaylistStatus.SAVING);

                // Extract filename from intent's extras
                final String filename = intent.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME");

                // Save currentPlaylist with filename
                savePlaylist(currentPlaylist, filename);
            } else if ("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.action.CANCEL".equals(action)) {
                // (ACTION_CANCEL not handled here but in onStartCommand)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Signal this IntentService to stop and cancel any running load or expansion
            if ("com.example.masterburungglatikpikat.Audio273790.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled here because onStartCommand runs on the main thread before the intent is
                // queued, so a cancel takes effect while the worker is still busy. The CANCEL
                // intent is still passed to super and later reaches onHandleIntent, which does
                // nothing with it.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without an id asks the service to stop, which leads to onDestroy
                // cancelling any remaining reader, writer or expander.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent and returns the IntentService's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
