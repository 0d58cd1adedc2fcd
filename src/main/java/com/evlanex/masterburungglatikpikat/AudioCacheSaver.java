/*
 * Runs each save on the IntentService's worker thread, one intent at a time: the map from the
 * parcel extra is written as its JSON text in UTF-8, replacing the file's content, and a broadcast
 * with CATEGORY_DEFAULT carrying the same file name reports the result.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the audio cache's entries to the named file in the app's files folder, then sends SAVED
 * or ERROR with the file's name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("com.evlanex.masterburungglatikpikat.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
        String result = "com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.SAVED";
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), filename)), "UTF-8");
            try {
                out.write(cache.toJson().toString());
            }
            finally {
                // Closing in finally releases the file even when the write fails.
                out.close();
            }
        }
        catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "com.evlanex.masterburungglatikpikat.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
