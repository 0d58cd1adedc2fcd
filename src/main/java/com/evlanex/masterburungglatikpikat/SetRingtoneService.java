/*
 * Copies an AudioItem's sound, from the app's assets or from a URL, into a new media store audio
 * entry of the requested kind and makes that entry the system default for the kind, one intent at
 * a time on the IntentService worker thread. The outcome goes out as a broadcast: RINGTONE_SET
 * with the new entry's URI as data, or ERROR with the exception's message, and both carry the item
 * and type back so a receiver can tell which request ended. addSound picks the shared folder and
 * writes the file, insert registers the entry, and copy moves the bytes.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound into the shared Ringtones, Notifications or Alarms folder through the media
 * store, as that kind of sound, and makes it the default of its kind.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The name is given to the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.AUDIO_FOLDER");
        // An intent without a type is handled as a ringtone; the type then picks the folder, the
        // IS_ flags and which default is set.
        int type = intent.getIntExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // The default can only be set after the entry exists, since it needs the entry's URI.
            Uri uri = addSound(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_SET");
            result.setData(uri);
        }
        catch (IOException | RuntimeException e) {
            result = new Intent("com.evlanex.masterburungglatikpikat.SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Every category an intent carries must be listed in a receiver's filter, so receivers of
        // these broadcasts must declare the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.AUDIO_ITEM", item);
        result.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(result);
    }

    /** From Android 10 on the media store makes the file, before that the app does. */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; a ringtone or any other type goes to
        // Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last segment: "sounds/call.mp3" gives "call.mp3", and a URL
        // with no slash is kept whole since lastIndexOf gives -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Only a name ending in lower-case ".wav" is labelled WAV; every other name is labelled
        // MPEG.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // A local asset is opened inside the given folder when one is set, so folder "audio" and
        // url "call.mp3" open "audio/call.mp3"; a non-local item is read from its URL over the
        // network.
        InputStream in = item.isLocalAsset()
                ? getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream();
        try {
            // From Q on, RELATIVE_PATH places the entry and the resolver supplies the stream to
            // write into, so the entry is created before its bytes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Before Q the file is written into the public directory first and registered
            // afterwards, with its path given through DATA.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // mkdirs is only tried when the folder is missing, so an existing folder never counts
            // as a failure.
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                throw new IOException("Cannot make " + target.getParent());
            }
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            return insert(values);
        }
        finally {
            // The input is closed on every path, including a failed copy; copy closes the output
            // itself.
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        // The resolver gives null when it does not take the row, which becomes an IOException so
        // onHandleIntent reports ERROR.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Reads up to 8192 bytes at a time until read returns -1, and writes only the count
            // read, since a read may fill just part of the buffer.
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }
}
