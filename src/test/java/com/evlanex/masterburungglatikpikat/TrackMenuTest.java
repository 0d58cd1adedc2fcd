/*
 * Tests the row context menu: the track info dialog for assets, remote files and streams, share,
 * and setting a track as the ringtone, notification or alarm sound. Setup serves the stream
 * playlists and a statistics page, mounts storage and grants write permission. It also keys asset
 * data by "asset at <offset>", so metadata can be given per asset. select builds a row's context
 * menu and picks an item by title; choose then waits until the activity's metadataTask is null.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;

/**
 * The track menu. Under the qualifier mcc999 the list holds, after expanding, an asset, a remote
 * file, two live streams and an asset that is not there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class TrackMenuTest {
    private Host host;
    private Loopback server;
    private ActivityController<Audio273789> controller;
    private Audio273789 activity;

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        server = new Loopback();
        // Neither playlist names its entries, so their rows get made-up titles such as "Birds 2"
        // and "Radio 1".
        server.serve("/birds.m3u", "chorus.mp3\nhttp://localhost:18765/live\n");
        server.serve("/radio.pls", "[playlist]\nFile1=http://localhost:18765/radio\n");
        // Its comma-separated fields feed the listener, bitrate and song text that the stream info
        // test expects.
        server.serve("/7.html", "<html><body>12,1,30,100,9,128,Dawn chorus</body></html>");
        // Asset descriptors become the string "asset at <offset>", the same key the info test
        // builds to attach metadata.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and the granted permission let the sound tests proceed, unless a test
        // changes them.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(Audio273789.class).setup();
        activity = controller.get();
        // Tests start with the expanded list already in place.
        host.deliver();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void choose(int row, int titleRes) throws InterruptedException {
        select(row, titleRes);
        // The track info loaders work on a thread of their own.
        host.await(() -> activity.metadataTask == null);
    }

    private void select(int row, int titleRes) {
        // Robolectric prepares a managed dialog only when it makes it, Android at each showing.
        activity.removeDialog(2);
        ScreenTest.layOut(activity);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        // Matches by displayed title; a title not found leaves chosen null and fails the assert.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleRes))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(chosen);
        activity.onContextItemSelected(chosen);
        host.deliver();
    }

    private String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A view not VISIBLE reads as null, so a hidden field and its absent value are checked the
        // same way.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndComesBackAfterRecreation() throws Exception {
        // The offset is found the way the transform sees it, so the key matches the one the loader
        // uses.
        long offset = activity.getAssets().openFd("Audio273789/glatik_call.wav").getStartOffset();
        DataSource tags = DataSource.toDataSource("asset at " + offset);
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Glatik");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Birds of Java");
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals("Glatik call", shown(R.id.title_text));
        assertEquals("Glatik", shown(R.id.artist_text));
        assertEquals("Birds of Java", shown(R.id.album_text));
        assertEquals(null, shown(R.id.year_text));
        // With no year, both its text and its heading are hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
        assertEquals(null, shown(R.id.shoutcast_text));
        assertEquals("A short call", shown(R.id.description_text));

        // The screen is recreated with the info dialog open; the new activity must own the
        // restored dialog.
        controller.recreate();
        activity = controller.get();
        host.idle();
        // Robolectric does not restore managed dialogs: the saved one is shown as Android would.
        activity.showDialog(2);
        assertEquals(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Glatik", shown(R.id.artist_text));

        // Recreated while the info still loads, before the playlist is loaded again.
        host.deliver();
        // From here tasks handed to the executor never run, so the info stays loading through the
        // recreation.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        host.idle();
        // The recreated screen must still show the track's title.
        assertEquals("Glatik call", shown(R.id.title_text));
    }

    @Test
    public void trackInfoOfRemoteTracksAndStreams() throws Exception {
        // Remote metadata is keyed by the file's full URL, built from ROOT.
        ShadowMediaMetadataRetriever.addMetadata(Loopback.ROOT + "/chorus.mp3",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        choose(1, R.string.audio_context_menu_track_info);
        assertEquals("2021", shown(R.id.year_text));

        choose(2, R.string.audio_context_menu_track_info);
        String separator = System.getProperty("line.separator");
        // A stream's title is followed by a blank line and the song from the statistics page,
        // joined with the platform line separator.
        assertEquals("Birds 2" + separator + separator + "Dawn chorus", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertTrue(shown(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        choose(4, R.string.audio_context_menu_track_info);
        // A missing asset still shows the title from the playlist.
        assertEquals("an asset that is not there still shows its info", "Missing", shown(R.id.title_text));
    }

    @Test
    public void aStreamWhosePageIsNotStatisticsIsNotFetchedAgain() throws Exception {
        server.serve("/7.html", "<html><body>Not here</body></html>");
        choose(3, R.string.audio_context_menu_track_info);
        assertEquals("Radio 1", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        // After a page without statistics, opening the same stream's info again must make no new
        // request.
        int hits = server.hits.get();
        choose(3, R.string.audio_context_menu_track_info);
        assertEquals("Radio 1", shown(R.id.title_text));
        assertEquals(hits, server.hits.get());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppsDescription() throws Exception {
        choose(0, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Glatik call", sent.getStringExtra(Intent.EXTRA_TEXT));

        // With nothing playing, the options menu share sends the app's description.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Glatik Bird Sounds: a player of bird calls",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, R.string.audio_context_menu_share);
        // A stream's share text adds its URL after the title.
        assertEquals("Listening to Birds 2 " + Loopback.ROOT + "/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsSetAsTheDefaultRingtoneNotificationAndAlarmSound() throws Exception {
        // The three arrays run in step: sound type, menu item and the media row's flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        for (int i = 0; i < types.length; i++) {
            choose(0, items[i]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // The default URI for the type must point to a media row marked with its flag and
            // holding a copy of the asset.
            try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
                 InputStream copy = host.app.getContentResolver().openInputStream(uri);
                 InputStream asset = host.app.getAssets().open("Audio273789/glatik_call.wav")) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
                assertEquals("Glatik call", row.getString(row.getColumnIndexOrThrow("title")));
                // Both streams pass through readText, so the copy's bytes must equal the asset's.
                assertArrayEquals(Playlist.readText(asset).getBytes(), Playlist.readText(copy).getBytes());
            }
        }
        Intent set = host.lastBroadcast();
        assertEquals("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_SET", set.getAction());
    }

    @Test
    public void settingASoundIsRefusedForStreamsPhonesWithoutTelephonyAndMissingStorage() throws Exception {
        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Built by hand (group 1, id 0, the ringtone title) and passed to the handler; the toast
        // is checked with no deliver.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(1, 0, 0, "Set as ringtone"));
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        // Refusals start no service.
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void theStoragePermissionIsAskedBeforeTheSoundIsSet() throws Exception {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Request code 3 is what onRequestPermissionsResult is called back with below.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the grant resumes the pending alarm sound, which sets the default alarm URI.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        host.deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertTrue(Settings.System.canWrite(host.app));
    }
}
