/*
 * Tests the playlist manager services' SAVE, LOAD, EXPAND and CANCEL jobs, sent as intents and
 * judged by their broadcasts. Action and broadcast names are built from NAME, extras from EXTRA,
 * and FILE names the JSON file in the app's files directory. Playlists go in and out through the
 * manager's static setPlaylist and takePlaylist. Before each test a Loopback serves the .m3u and
 * .pls that expansion fetches; after it, the server is stopped so the next test can bind the same
 * port. Later tests cover the twin manager and the screen driving load, expand and refresh.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

/**
 * The playlist managers' jobs. Under the qualifier mcc999 the screen's arrays (src/test/res) hold
 * an .m3u and a .pls entry, which this test's server on loopback serves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PlaylistTest {
    /**
     * Actions are NAME + "action." + job and broadcasts NAME + "broadcast." + event.
     */
    private static final String NAME = "com.example.masterburungglatikpikat.Audio273789.PlaylistManager.";
    private static final String EXTRA = "com.example.masterburungglatikpikat.PlaylistManager.extra.";
    /**
     * Save writes and load reads this file in the app's files directory.
     */
    private static final String FILE = "Audio273789_playlist.json";

    private Host host;
    private Loopback server;

    @Before
    public void serve() throws Exception {
        host = new Host();
        server = new Loopback();
        // EXTINF names the relative "chorus.mp3", which expansion must resolve against the server
        // root. The bare live URL gets a made-up title ("Birds 2" in the expand test); the blank
        // line between entries adds no entry.
        server.serve("/birds.m3u", "#EXTM3U\n#EXTINF:12,Morning chorus\nchorus.mp3\n\nhttp://localhost:18765/live\n");
        server.serve("/radio.pls", "[playlist]\nFile1=http://localhost:18765/radio\nTitle1=Bird radio\nNumberOfEntries=1\n");
    }

    @After
    public void stop() {
        server.stop();
    }

    private Intent intent(String action) {
        // setClass targets the manager explicitly; the FILENAME extra can be replaced by a later
        // putExtra.
        return new Intent(NAME + "action." + action).setClass(host.app, Audio273789_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.playlistKey = "Audio273789/playlist_757365_633959_273789";
        // The manager expands into this playlist; its key's leading folder becomes
        // playlist.folder.
        Audio273789_PlaylistManager.setPlaylist(expander.build());
        // The four parallel arrays give each entry's file, title, description and type; under
        // mcc999 they include the served .m3u and .pls.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio273789_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio273789_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio273789_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio273789_track_types);
    }

    /** Hands the intent to the manager as Android would, and gives back its last broadcast. */
    private Intent run(Intent intent) {
        host.app.startService(intent);
        host.deliver();
        // Only the last broadcast is returned, so earlier ones from the same job are not checked.
        return host.lastBroadcast();
    }

    private Playlist playlist(String... titles) {
        String[] types = new String[titles.length];
        // Titles double as file names, and descriptions are left null.
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("Audio273789/saved", "Saved").expand(titles, titles,
                new String[titles.length], types).getResult();
    }

    private void writeTimestamp(long timestamp) throws Exception {
        File file = new File(host.app.getFilesDir(), FILE);
        // Rewrites only the saved timestamp, so a test can age the file without changing its
        // playlist.
        JSONObject json = new JSONObject(Playlist.readText(new java.io.FileInputStream(file)));
        try (FileWriter out = new FileWriter(file)) {
            out.write(json.put("timestamp", timestamp).toString());
        }
    }

    @Test
    public void aSavedPlaylistIsWhatLoadReturns() {
        Playlist saved = playlist("One", "Two");
        // The current index must survive the save and load.
        saved.setCurrentIndex(1);
        Audio273789_PlaylistManager.setPlaylist(saved);
        assertEquals(NAME + "broadcast.PLAYLIST_SAVED", run(intent("SAVE")).getAction());
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());

        // Cleared so the playlist takePlaylist returns can only have come from the file.
        Audio273789_PlaylistManager.setPlaylist(null);
        assertEquals(NAME + "broadcast.PLAYLIST_LOADED", run(intent("LOAD")).getAction());
        Playlist loaded = Audio273789_PlaylistManager.takePlaylist();
        assertTrue(loaded.matches(saved));
        assertTrue(loaded.contentEquals(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistStatus.FRESH, Audio273789_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadRefusesMissingStaleUnreadableAndUnnamedFiles() throws Exception {
        Intent missing = run(intent("LOAD"));
        assertEquals(NAME + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Audio273789_PlaylistManager.setPlaylist(playlist("One"));
        run(intent("SAVE"));
        // Two days (2 × 86,400,000 ms) old is stale by default, yet with MAX_AGE_MILLISECS 0 the
        // same file loads.
        writeTimestamp(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("STALE", run(intent("LOAD")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(NAME + "broadcast.PLAYLIST_LOADED",
                run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).getAction());
        // One minute in the future is also stale.
        writeTimestamp(System.currentTimeMillis() + 60000L);
        assertEquals("a file from the future is stale", "STALE", run(intent("LOAD")).getStringExtra(EXTRA + "STATUS"));

        try (FileWriter out = new FileWriter(new File(host.app.getFilesDir(), FILE))) {
            // Cut-off JSON is reported as ERROR_LOADING.
            out.write("{\"timestamp\": 1, \"id\": ");
        }
        assertEquals("ERROR_LOADING", run(intent("LOAD")).getStringExtra(EXTRA + "STATUS"));

        // An empty file name gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
        Intent unnamed = run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(NAME + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesThePlaylistEntriesAndSaves() {
        // With SAVE_AFTER_EXPANDING, the last broadcast is PLAYLIST_SAVED, not the expanded one.
        Intent expanded = run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(NAME + "broadcast.PLAYLIST_SAVED", expanded.getAction());
        Playlist playlist = Audio273789_PlaylistManager.takePlaylist();
        // Five entries: the asset, the .m3u's two, the .pls's one and one more asset.
        assertEquals(5, playlist.size());
        assertEquals("Glatik call", playlist.getItem(0).title);
        assertEquals("Morning chorus", playlist.getItem(1).title);
        assertEquals("http://localhost:18765/chorus.mp3", playlist.getItem(1).url);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("Birds 2", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).streamInfo.isLive());
        assertEquals("Bird radio", playlist.getItem(3).title);
        assertEquals("Audio273789", playlist.folder);
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio273789_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void anExpansionThatCannotFetchIsAnError() {
        // The .pls fetch now gets 404, and expansion fails as a whole.
        server.files.remove("/radio.pls");
        Intent error = run(expandIntent());
        assertEquals(NAME + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutAPlaylistOrANameIsAnError() {
        Audio273789_PlaylistManager.setPlaylist(null);
        // Saving needs both a playlist and a non-empty file name.
        assertEquals("ERROR_SAVING", run(intent("SAVE")).getStringExtra(EXTRA + "STATUS"));
        Audio273789_PlaylistManager.setPlaylist(playlist("One"));
        assertEquals("ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "")).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The first fetch blocks in the server, so the cancel is sure to arrive mid-expansion.
        server.holdRequests = true;
        Audio273789_PlaylistManager manager = host.service(Audio273789_PlaylistManager.class);
        // onStartCommand is called directly, so EXPAND (start id 1) and CANCEL (start id 2) reach
        // the same instance while the first job runs.
        manager.onStartCommand(expandIntent(), 0, 1);
        // Waits until the server has a request in hand before cancelling.
        host.await(() -> server.hits.get() > 0);
        manager.onStartCommand(intent("CANCEL"), 0, 2);
        // Frees the blocked fetch so the expansion can end and report the cancel.
        server.release();
        Host.finishWork(manager);
        host.idle();
        Intent error = host.lastBroadcast();
        assertEquals(NAME + "broadcast.ERROR", error.getAction());
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertTrue(Audio273789_PlaylistManager.wasCancelled(host.app));
    }

    @Test
    public void theTwinManagerRunsTheSameJobsOnItsOwnFileAndStatus() {
        String name = "com.example.masterburungglatikpikat.Audio273790.PlaylistManager.";
        // The twin uses setCurrentPlaylist and getCurrentPlaylist, its own action prefix and its
        // own file.
        Audio273790_PlaylistManager.setCurrentPlaylist(playlist("One"));
        Intent save = new Intent(name + "action.SAVE").setClass(host.app, Audio273790_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "Audio273790_playlist.json");
        assertEquals(name + "broadcast.PLAYLIST_SAVED", run(save).getAction());
        Intent load = new Intent(save).setAction(name + "action.LOAD");
        assertEquals(name + "broadcast.PLAYLIST_LOADED", run(load).getAction());
        assertEquals("One", Audio273790_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // Copies the expand extras and retargets class and action. Building the intent sets the
        // first manager's playlist, which the next line moves to the twin.
        Intent expand = new Intent(expandIntent()).setClass(host.app, Audio273790_PlaylistManager.class)
                .setAction(name + "action.EXPAND");
        Audio273790_PlaylistManager.setCurrentPlaylist(Audio273789_PlaylistManager.takePlaylist());
        // Without SAVE_AFTER_EXPANDING, the last broadcast is PLAYLIST_EXPANDED.
        assertEquals(name + "broadcast.PLAYLIST_EXPANDED", run(expand).getAction());
        assertEquals(5, Audio273790_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.EXPANDED, Audio273790_PlaylistManager.readStatus(host.app));
        // The first manager's status stays UNKNOWN, so the two keep separate statuses.
        assertEquals(PlaylistStatus.UNKNOWN, Audio273789_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void theScreenLoadsExpandsSavesListsAndRefreshes() {
        // With no saved file, the first screen must load, expand and save, ending with five rows
        // and status SAVED.
        ActivityController<Audio273789> first = Robolectric.buildActivity(Audio273789.class).setup();
        host.deliver();
        RecyclerView recycler = first.get().findViewById(R.id.recycler);
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio273789_PlaylistManager.getStatus(host.app));
        first.pause().stop().destroy();
        host.deliver();

        // Cleared so the second screen has to read the list back from the file.
        Audio273789_PlaylistManager.setPlaylist(null);
        Audio273789 later = Robolectric.buildActivity(Audio273789.class).setup().get();
        host.deliver();
        assertEquals(PlaylistStatus.SAVED, Audio273789_PlaylistManager.getStatus(host.app));
        assertEquals(5, ((RecyclerView) later.findViewById(R.id.recycler)).getAdapter().getItemCount());

        MenuItem refresh = shadowOf(later).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(later).clickMenuItem(R.id.refresh);
        // While the refresh runs, its menu item shows an action view; deliver ends the job and
        // clears it.
        assertNotNull("the refresh item spins", refresh.getActionView());
        host.deliver();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio273789_PlaylistManager.getStatus(host.app));
        assertFalse(Audio273789_PlaylistManager.wasCancelled(host.app));

        // With the .pls now missing, a refresh fails as ERROR_EXPANDING and still clears the
        // spinner.
        server.files.remove("/radio.pls");
        shadowOf(later).clickMenuItem(R.id.refresh);
        host.deliver();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio273789_PlaylistManager.getStatus(host.app));
        assertNull("a failed expansion stops the spin", refresh.getActionView());
    }
}
