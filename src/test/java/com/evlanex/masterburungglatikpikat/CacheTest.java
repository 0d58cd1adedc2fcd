/*
 * Drives AudioCacheService and FileDownloader end to end under Robolectric against a Loopback
 * server that serves one MP3 and one HTML page, checking the broadcasts, statuses and files the
 * cache leaves. Host builds and binds the real services and hands them the intents the app starts;
 * download sends a DOWNLOAD intent, delivers it and returns the last broadcast. The tests cover a
 * cached track not fetched twice, errors for a refused content type or a missing file, cancelling
 * a held request, delete, saving and loading the cache file, and the Audio273789 screen loading
 * its cache and reconciling an entry whose file is missing.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Every action and extra name used here starts with this package prefix.
     */
    private static final String PREFIX = "com.evlanex.masterburungglatikpikat.";
    private static final String URL = Loopback.ROOT + "/song.mp3";
    /**
     * Eight distinct bytes, so the cached file can be compared byte for byte.
     */
    private static final byte[] SONG = {1, 2, 3, 4, 5, 6, 7, 8};

    private Host host;
    private Loopback server;
    private AudioCacheService cache;

    @Before
    public void serve() throws Exception {
        // Host comes first because it clears and binds fresh services; the cached file for URL is
        // then removed so no earlier download is found.
        host = new Host();
        server = new Loopback();
        server.serve("/song.mp3", "audio/mpeg", SONG);
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        cache = host.service(AudioCacheService.class);
        new File(cache.createPath(URL)).delete();
    }

    @After
    public void stop() {
        server.stop();
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Scans from the newest broadcast, so the latest matching one is returned, or null when
        // none matches.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().equals(PREFIX + action)) {
                return sent.get(i);
            }
        }
        return null;
    }

    private Intent download(String url) {
        // AUTOPLAY is set so the test can check that it comes back in the DOWNLOADED broadcast.
        host.app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", url).putExtra(PREFIX + "extra.AUTOPLAY", true));
        // deliver keeps handing started intents to services, including ones a service starts
        // itself, so the returned broadcast ends the whole chain.
        host.deliver();
        return host.lastBroadcast();
    }

    @Test
    public void aDownloadedTrackIsInTheCacheAndIsNotFetchedTwice() throws Exception {
        Intent downloaded = download(URL);
        assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
        assertTrue(downloaded.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        assertTrue(cache.isDownloaded(URL));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getStatus(URL));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(URL)).toPath()));

        // A hit count taken before the second request must not change: the cached track is
        // answered with ALREADY_IN_CACHE and no fetch, and the status becomes READY.
        int hits = server.hits.get();
        assertEquals(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", download(URL).getAction());
        assertEquals(hits, server.hits.get());
        assertEquals(CacheItem.DownloadStatus.READY, cache.getStatus(URL));
    }

    @Test
    public void aRefusedTypeOrAMissingFileIsAnError() {
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", download(Loopback.ROOT + "/page.mp3").getAction());
        // FileDownloader's own error message names the refused text/html type, while the cache
        // reports a plain ERROR.
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.DownloadStatus.ERROR, cache.getStatus(Loopback.ROOT + "/page.mp3"));
        // The server serves nothing at this path, so the request fails and nothing counts as
        // downloaded.
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", download(Loopback.ROOT + "/none.mp3").getAction());
        assertFalse(cache.isDownloaded(Loopback.ROOT + "/none.mp3"));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        // The server holds its answer until release, so the download is still running when the
        // cancel arrives.
        server.holdRequests = true;
        cache.download(URL, false, false);
        FileDownloader downloader = host.service(FileDownloader.class);
        // The downloader is started by hand instead of through deliver, so its worker is not run
        // to the end while the server is still holding the request.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // The cancel is only sent once the status shows the download running.
        host.await(() -> cache.getStatus(URL) == CacheItem.DownloadStatus.DOWNLOADING);
        cache.cancelDownload(URL);
        // The cancel reaches the downloader as a second started intent, with startId 2.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the held request lets the worker end; finishWork waits for it and idle runs
        // what it posted to the main thread.
        server.release();
        Host.finishWork(downloader);
        host.idle();
        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getStatus(URL));
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getPath(URL)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        download(URL);
        String path = cache.getPath(URL);
        // Removing the file happens off the main thread, so the test waits for the DELETED
        // broadcast before checking the disk.
        assertTrue(cache.deleteItem(URL));
        host.await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(URL));
        assertEquals(CacheItem.DownloadStatus.READY, cache.getStatus(URL));
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() {
        download(URL);
        host.app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "saved_cache.dat"));
        host.deliver();
        assertEquals("saved_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // This service is built apart from Host, so it shares no state with cache and starts
        // empty.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(fresh.hasItem(URL));
        // Loading is done through delivered work; afterwards the fresh service knows the URL with
        // the same path as the one that saved it.
        fresh.loadCache("saved_cache.dat");
        host.deliver();
        assertEquals("saved_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(fresh.isDownloaded(URL));
        assertEquals(cache.getPath(URL), fresh.getPath(URL));
    }

    @Test
    public void theScreenLoadsItsCacheAndSyncsItWithTheFilesAndThePlayer() throws Exception {
        // setup runs the screen through create, start and resume, during which it loads its own
        // cache file.
        ActivityController<Audio273789> screen = Robolectric.buildActivity(Audio273789.class).setup();
        host.deliver();
        assertEquals("Audio273789_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(PREFIX + "extra.FILENAME"));

        // The entry claims to be downloaded but points at a file that does not exist.
        cache.setPath("glatik_call.wav", new File(cache.getCachePath(), "gone.wav").getPath());
        cache.setDownloaded("glatik_call.wav", true);
        // Laying the screen out gives the list its rows, and clicking the first one starts a
        // track.
        ScreenTest.layOut(screen.get());
        ((android.support.v7.widget.RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.deliver();
        // Restarting the screen makes it sync the cache with the files and the player: the track
        // reaches PLAYING, and the missing file clears its downloaded flag.
        screen.pause().stop().restart().start();
        host.await(() -> cache.getStatus("glatik_call.wav") == CacheItem.DownloadStatus.PLAYING);
        assertFalse(cache.isDownloaded("glatik_call.wav"));

        screen.stop().destroy();
        // onDestroy is called by hand, and the cache file must exist after it.
        cache.onDestroy();
        host.deliver();
        assertTrue("the cache is saved as the service ends",
                new File(host.app.getFilesDir(), "Audio273789_cache.dat").exists());
    }
}
