/*
 * Downloads the URL in each start intent to its target path on the IntentService worker thread,
 * one intent at a time, and sends broadcasts that carry the URL and path. onStartCommand runs on
 * the main thread before an intent is queued and records its URL in queued. A cancel intent marks
 * a URL in cancelled only while that URL is queued. The worker checks cancelled before it connects
 * and again between buffer reads. Both sets are shared between the two threads, so they are
 * synchronized, and the worker removes the URL from both when the intent finishes.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a URL over HTTP to a path, one at a time, and sends DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. Its CANCEL action stops the download of a URL that is queued or running.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.evlanex.masterburungglatikpikat.FileDownloader.action.CANCEL";

    /**
     * Holds URLs whose start intent has arrived and not yet finished. A cancel is recorded only
     * for URLs in this set.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (queued.contains(url)) {
                    cancelled.add(url);
                }
            }
            else {
                queued.add(url);
            }
        }
        // Every intent, including a cancel, goes on to the queue. onHandleIntent then skips cancel
        // intents there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI");
        String path = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH");
        Intent result = broadcast("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADING", url, path);
        try {
            // A URL cancelled while it waits in the queue gets CANCELLED with no DOWNLOADING
            // broadcast and no network access.
            if (!cancelled.contains(url)) {
                sendBroadcast(result);
                result = download(intent, url, path);
            }
            else {
                result = broadcast("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.CANCELLED", url, path);
            }
        }
        catch (IOException e) {
            result = broadcast("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.ERROR", url, path);
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // never null.
            result.putExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        finally {
            // Cleared whatever the outcome, so a later request for the same URL starts with no
            // cancel mark.
            queued.remove(url);
            cancelled.remove(url);
        }
        // By this point result is DOWNLOADED, CANCELLED or ERROR, because download replaces the
        // DOWNLOADING intent.
        sendBroadcast(result);
    }

    private Intent download(Intent intent, String url, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        String accept = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            // Any status other than 200 becomes an ERROR broadcast that carries this message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // Keeps only the lowercased media type, so "Text/HTML; charset=UTF-8" becomes
            // "text/html". A missing header gives "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra("com.evlanex.masterburungglatikpikat.extra.UNACCEPTABLE_MIME_TYPES");
            if ((refused != null) && refused.contains(type)) {
                throw new IOException("Refused content type " + type + " for " + url);
            }
            File target = new File(path);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            // complete stays false after a cancel return or a failed read or write, so the finally
            // block deletes the partial file.
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    // Checked once per read of up to 8192 bytes, so a cancel takes effect at the
                    // next chunk. The return still runs both finally blocks, which close the
                    // streams, delete the file and disconnect.
                    if (cancelled.contains(url)) {
                        return broadcast("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.CANCELLED", url, path);
                    }
                    out.write(buffer, 0, count);
                }
                complete = true;
            }
            finally {
                out.close();
                in.close();
                if (!complete) {
                    target.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
        Intent done = broadcast("com.evlanex.masterburungglatikpikat.FileDownloader.broadcast.DOWNLOADED", url, path);
        // AUTOPLAY is copied only onto the DOWNLOADED broadcast, and it defaults to false.
        done.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", intent.getBooleanExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", false));
        return done;
    }

    /**
     * Every broadcast carries the URL and path, so a receiver can tell which download it concerns.
     */
    private static Intent broadcast(String action, String url, String path) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", url);
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TO_PATH", path);
        return intent;
    }
}
