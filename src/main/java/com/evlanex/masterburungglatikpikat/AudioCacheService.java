/*
 * Keeps an in-memory audio cache and coordinates three helper services: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. It starts each one with an intent and learns the result
 * through three receivers registered in onCreate. Commands arrive as onStartCommand actions, are
 * applied to the cache, and are reported to other components as AudioCache broadcasts. The saving,
 * loading, loadedFile and pendingFile fields let queueSave save the current file first and load
 * the next one only after the saver reports back. The cache object can be replaced by a loaded
 * one, so the status listener is attached again after every load.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method is passed on to the current cache field, and returns an empty
 * default when cache is null, which it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Non-null only while registered; onCreate checks for null so the receiver is registered once,
     * and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set to true when a save starts and to false when the saver reports any result.
     */
    private boolean saving;
    /**
     * Filename passed to the most recent saveCache, or "" when idle; saver broadcasts for any
     * other name are ignored.
     */
    private String savingFile;

    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private String loadingFile;
    /**
     * Filename the loader last reported as loaded; "" means nothing is loaded yet, and in that
     * case the saveCache call in onDestroy returns early.
     */
    private String loadedFile = "";
    /**
     * File to load once the current save finishes; queueSave sets it and the saver receiver uses
     * it up.
     */
    private String pendingFile = "";

    /**
     * Replaced by the map a load returns and set to null in onDestroy, which is why every delegate
     * checks for null; saveCache casts it to AudioCacheMap.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * External listener, told of status changes after they are broadcast.
     */
    private CacheListener listener;

    /**
     * Turns FileDownloader broadcasts into cache updates and rebroadcasts; a URL is only handled
     * when cache.hasItem returns true for it, and other URLs are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A separate if rather than part of the else-if chain below; an intent has one action,
            // so at most one branch runs either way.
            if ("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.hasItem(url)) {
                        String downloadedFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH");
                        cache.setStatus(url, CacheItem.DownloadStatus.DOWNLOADING);
                        broadcastDownloading(url, downloadedFile);
                    }
                }
            }

            if ("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.hasItem(url)) {
                        String downloadedFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH");
                        cache.setDownloaded(url, true);
                        cache.setStatus(url, CacheItem.DownloadStatus.DOWNLOADED);
                        // AUTOPLAY is read from the downloader's broadcast, defaulting to false,
                        // and passed on unchanged in the DOWNLOADED rebroadcast.
                        boolean autoplay = intent.getBooleanExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", false);
                        broadcastDownloaded(url, downloadedFile, autoplay);
                    }
                }
            }else if("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.CANCELLED".equals(action)){
                String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.DownloadStatus.CANCELLED);
                    }
                }
            } else if ("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.hasItem(url)) {
                        cache.setStatus(url, CacheItem.DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE");
                        // A non-empty message is forwarded as is; otherwise the no-argument
                        // broadcastError sends an empty FILE extra and no message.
                        if(errorMessage != null && errorMessage.length() > 0){
                            broadcastError(errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every saver outcome (saved, cancelled, error) ends the save and then starts loading
     * pendingFile, so a file switch queued by queueSave goes ahead even when the save did not
     * succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String savedFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                // Only a result for the file being saved counts; a null or different name returns
                // early and leaves the saving state unchanged.
                if(savedFile == null || !savedFile.equals(savingFile)){
                    return;
                }

                broadcastSaved(savedFile);
                saving = false;
                savingFile = "";
                // Example: loadedFile "a", queueSave("b") sets pendingFile "b" and saves "a"; when
                // SAVED "a" arrives, loadCache("b") runs and the pending name is cleared.
                if(pendingFile != null && pendingFile.length() > 0){
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                if(cancelledFile == null || !cancelledFile.equals(savingFile)){
                    return;
                }

                broadcastCancelled(cancelledFile);
                saving = false;
                savingFile = "";
                if(pendingFile != null && pendingFile.length() > 0){
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String errorFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                if(errorFile == null || !errorFile.equals(savingFile)){
                    return;
                }

                broadcastError();
                saving = false;
                savingFile = "";
                if(pendingFile != null && pendingFile.length() > 0){
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }

    }

    /**
     * Handles loader results; only a LOADED result changes the cache, while a cancel or error
     * leaves cache and loadedFile as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // This local shadows the field of the same name, so the field is written through
                // AudioCacheService.this below.
                String loadedFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                if(loadedFile == null || !loadedFile.equals(loadingFile)){
                    return;
                }

                AudioCacheService.this.loadedFile = loadedFile;
                // The parcelled map replaces the whole in-memory cache, so statuses set on the
                // previous map are dropped; because of the cast, the loader must send an
                // AudioCacheMap.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.evlanex.masterburungglatikpikat.extra.AUDIO_CACHE");
                // A load that succeeds for the waiting file also clears the pending request.
                if(loadedFile.equals(pendingFile)){
                    pendingFile = "";
                }

                // The new map arrives without the service's listener, so the same forwarding
                // listener as in onCreate is attached; without it, status changes after a load
                // would be neither broadcast nor forwarded.
                cache.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String item, CacheItem.DownloadStatus status) {
                        broadcastStatus(item, status);
                        if(listener != null){
                            listener.onStatusChanged(item, status);
                        }
                    }
                });

                broadcastLoaded(loadedFile);
                // The loading state is cleared only after LOADED has been broadcast.
                loading = false;
                loadingFile = "";
            } else if("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String cancelledFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                if(cancelledFile == null || !cancelledFile.equals(loadingFile)){
                    return;
                }

                broadcastCancelled(cancelledFile);
                loading = false;
                loadingFile = "";
            } else if("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String errorFile = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
                if(errorFile == null || !errorFile.equals(loadingFile)){
                    return;
                }

                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Holds one listener at a time; passing null stops forwarding.
     */
    @Override
    public final void setListener(CacheListener listener){
        this.listener = listener;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, rather than onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind returns a new ServiceBinder created with this service, through which clients reach
     * its public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The field initializer already creates a map, so it is replaced only when it is null or
        // is the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Each status change is broadcast first and then handed to the external listener, if one
        // is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String item, CacheItem.DownloadStatus status) {
                broadcastStatus(item, status);
                if (listener != null) {
                    listener.onStatusChanged(item, status);
                }
            }
        });

        // The FileDownloader actions all go to one receiver whose onReceive branches on the
        // action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null){
            IntentFilter filter = new IntentFilter("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // The save state is reset together with registration, so a new instance starts
                // idle.
                saving = false;
                savingFile = "";
            }
        }

        if(loaderReceiver == null){
            IntentFilter filter = new IntentFilter("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * The RECEIVER_NOT_EXPORTED constant was added in API 33 (TIRAMISU); with it, broadcasts from
     * other apps do not reach these receivers, while older versions use the two-argument call.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters the receivers, saves the loaded cache, then detaches the listener and drops the
     * cache; the saver's result for this last save is not received here because its receiver is
     * already gone.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null){
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // savingFile is cleared before the saveCache call below; if it still equaled
            // loadedFile, saveCache would treat the file as already saving and return early.
            savingFile = "";
        }

        if(loaderReceiver != null){
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        saveCache(loadedFile);

        // The listener is removed before the reference is dropped, so the map no longer calls back
        // into this service.
        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");

            // With no FILENAME extra, the fixed default cache file name is used.
            if (filename == null || filename.length() == 0) {
                filename = "com.evlanex.masterburungglatikpikat_cache.dat";
            }

            saveCache(filename);
        } else if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                filename = "com.evlanex.masterburungglatikpikat_cache.dat";
            }

            loadCache(filename);
        } else if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.DOWNLOAD")) {
            // FROM_URI may be missing; download returns false for a null or empty URL, and that
            // result is not used here.
            String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.evlanex.masterburungglatikpikat.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", false);

            download(url, overwrite, autoplay);
        } else if (action.equals("com.evlanex.masterburungglatikpikat.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Sends the whole cache map to AudioCacheSaver as a parcelable extra; nothing is sent for an
     * empty name, a null cache, or a file already being saved. Starting a save of a different file
     * overwrites savingFile, so later results for the earlier file are ignored by the receiver.
     */
    private void saveCache(String filename){
        if(filename == null || filename.length() <= 0 || cache == null){
            return;
        } else if(filename.equals(savingFile)){
            // Already saving this file.
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read the file; the new map arrives later on loaderReceiver. A
     * request for the file already being loaded is dropped.
     */
    final void loadCache(String filename){
        if(filename == null || filename.length() <= 0 || cache == null) return;
        else if(filename.equals(loadingFile)){
            // Already loading this file.
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Loading the pending file now means nothing is left waiting.
        if(filename.equals(pendingFile)){
            pendingFile = "";
        }
    }

    /**
     * Switches the cache to another file. If nothing is loaded yet, it loads the file directly. If
     * a different file is loaded, it saves that file and leaves the load to the saver receiver. If
     * the same file is named, it only clears any pending switch.
     */
    public final void queueSave(String filename){
        if(filename.length() <= 0) return;
        else if(loadedFile == null || loadedFile.length() == 0){
            loadCache(filename);
        } else if(!filename.equals(loadedFile)){
            pendingFile = filename;
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when no cache exists.
     */
    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * This and the following setters do nothing when the cache is null, as it is after onDestroy.
     */
    @Override
    public final void setProgress(String item, int progress) {
        if (cache != null) {
            cache.setProgress(item, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(String item, int progress, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(item, progress, status);
        }
    }

    @Override
    public final void setStatus(String item, CacheItem.DownloadStatus status) {
        if (cache != null) {
            cache.setStatus(item, status);
        }
    }

    @Override
    public final void setPath(String item, String path) {
        if (cache != null) {
            cache.setPath(item, path);
        }
    }

    @Override
    public final void setDownloaded(String item, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(item, downloaded);
        }
    }

    /**
     * The getters below return false, NONE or "" as defaults when there is no cache.
     */
    @Override
    public final boolean hasItem(String url) {
        return cache != null ? cache.hasItem(url) : false;
    }

    @Override
    public final boolean isDownloaded(String url) {
        return cache != null ? cache.isDownloaded(url) : false;
    }

    @Override
    public final CacheItem.DownloadStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheItem.DownloadStatus.NONE;
    }

    @Override
    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String createPath(String url) {
        return cache != null ? cache.createPath(url) : "";
    }

    /**
     * Only a download whose status is DOWNLOADING gets a CANCEL intent to FileDownloader; a QUEUED
     * item or any other status is left alone. The CANCELLED status is set later, when the
     * downloader's broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.DownloadStatus status = cache.getStatus(url);
            if (status != CacheItem.DownloadStatus.QUEUED) {
                if (status == CacheItem.DownloadStatus.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.evlanex.masterburungglatikpikat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
                    this.startService(cancelIntent);
                }
            }
        }
    }

    /**
     * The return value means the request was accepted, with caching enabled and the item marked as
     * downloaded, not that the file was removed; the outcome comes later through the FileDeleter
     * callback as DELETED or ERROR.
     */
    public final boolean deleteItem(final String url) {
        boolean ok = cache != null && url != null && url.length() > 0 && CachePreferences.isCacheEnabled() && cache.isDownloaded(url);
        if (ok) {
            final String downloadPath = cache.getPath(url);
            if (downloadPath != null && downloadPath.length() > 0) {
                // If the file is already gone, the item is marked not downloaded and READY at
                // once, with no DELETED broadcast.
                if (new File(downloadPath).exists()) {
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.DownloadStatus.READY);
                                broadcastDeleted(url, downloadPath);
                            } else {
                                // The message is built from a string resource with the path filled
                                // in, and the error broadcast carries the URL.
                                String errorMessage = getString(R.string.unable_to_delete_file, downloadPath);
                                broadcastError(errorMessage, url);
                            }
                        }
                    });
                    fileDeleter.execute(downloadPath);
                } else {
                    cache.setDownloaded(url, false);
                    cache.setStatus(url, CacheItem.DownloadStatus.READY);
                }
            }
        }

        return ok;
    }

    /**
     * Returns true when the file is already cached or a download was started, and false for a null
     * cache, an empty URL or disabled caching. The cached-file check runs before the
     * caching-enabled check, so a file already on disk is still served when caching is off.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay) {
        if (cache == null || url == null || url.length() <= 0) {
            return false;
        }

        if (!overwrite && cache.isDownloaded(url)) {
            String downloadedPath = cache.getPath(url);
            File file = new File(downloadedPath);
            // An item marked as downloaded whose file is missing falls through and is downloaded
            // again.
            if (file.exists()) {
                cache.setStatus(url, CacheItem.DownloadStatus.READY);
                broadcastAlreadyInCache(url, downloadedPath, autoplay);
                return true;
            }
        }

        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        // The item is marked QUEUED before its path is created and the downloader is started.
        cache.setStatus(url, CacheItem.DownloadStatus.QUEUED);

        File dir = new File(cache.getCachePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The destination path is stored on the item so that getPath and deleteItem later use the
        // same file.
        final String downloadTo = cache.createPath(url);
        cache.setPath(url, downloadTo);

        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        download.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", cache.getPath(url));
        download.putExtra("com.evlanex.masterburungglatikpikat.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", autoplay);
        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether the cached-file shortcut above is skipped.
        download.putExtra("com.evlanex.masterburungglatikpikat.extra.OVERWRITE", false);

        ArrayList<String> forbiddenMimeTypes = new ArrayList<String>();
        forbiddenMimeTypes.add("text/html");
        download.putStringArrayListExtra("com.evlanex.masterburungglatikpikat.extra.UNACCEPTABLE_MIME_TYPES", forbiddenMimeTypes);

        startService(download);

        return true;
    }

    /**
     * Sends the enum constant's name as a string, so receivers get a name and not the enum value.
     */
    final void broadcastStatus(String url, CacheItem.DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.STATUS", status.name());
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Announces that a download has started, with the source URL and the target path.
     */
    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Passes on the autoplay choice together with the URL and the finished file's path.
     */
    final void broadcastDownloaded(String url, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", path);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Same extras as DOWNLOADED, but sent when download finds an existing cached file and does not
     * start FileDownloader.
     */
    final void broadcastAlreadyInCache(String url, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", path);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    /**
     * Sent only after FileDeleter reports success, with the path of the removed file.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * Error with both a message and the URL of the affected item.
     */
    final void broadcastError(String errorMessage, String url) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILE", url);
        sendBroadcast(intent);
    }

    /**
     * Error with a message but no FILE extra, used for downloader errors.
     */
    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE extra, used when a helper reports failure without
     * details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sent after the loaded map has replaced the cache and its listener is attached.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sent before the saver receiver clears the saving state and starts any pending load.
     */
    final void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the action alone does not tell a
     * receiver which one ended.
     */
    final void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction("com.evlanex.masterburungglatikpikat.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
