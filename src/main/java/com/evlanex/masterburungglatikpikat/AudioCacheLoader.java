package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache's entries from the named file in the app's files folder and sends LOADED
 * with them; a file not yet written gives an empty cache. A file that cannot be read sends ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME");
        Intent broadcast = new Intent("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.LOADED");
        try {
            File file = new File(getFilesDir(), filename);
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    cache = AudioCacheMap.fromJson(new JSONObject(Playlist.readText(in)));
                }
                finally {
                    in.close();
                }
            }
            broadcast.putExtra("com.evlanex.masterburungglatikpikat.extra.AUDIO_CACHE", cache);
        }
        catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast.setAction("com.evlanex.masterburungglatikpikat.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evlanex.masterburungglatikpikat.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
