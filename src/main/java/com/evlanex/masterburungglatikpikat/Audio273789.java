/*
 * Runs a playlist screen that binds to an audio playback service and an audio cache service, lists
 * the tracks in a RecyclerView, and drives a seek bar, time labels, play/pause, previous/next,
 * shuffle and repeat controls from service state and broadcasts. The playlist is built straight
 * from resource arrays, or comes through a playlist manager service that loads, expands and saves
 * it and reports back by broadcast. Each playlist that arrives is reconciled with the one the
 * playback service already holds, so playback and its current index carry over. The service
 * bindings and the three receivers are set up in onStart and released in onStop, so most
 * service-dependent paths first check for a null service. Shuffle and repeat modes are stored in
 * shared preferences and pushed to both the local and the service playlist, while each track's
 * context menu leads to setting sounds through a permission chain, sharing, a track info dialog
 * filled by background loaders, or cache downloads.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity listing the tracks of this screen's playlist.
 */
public class Audio273789 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Playlist shown by this screen. When it matches the playback service's playlist, the screen
     * swaps in the service's object, so from then on both share one instance and a current index
     * set here is the one the service sees.
     */
    private Playlist playlist;
    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its rows,
     * and onSaveInstanceState reads the offset of its scroll view so a recreated dialog can reopen
     * at the same place.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog text. It is saved in the instance state, reset to
     * 0 for each newly fetched track, and applied by a posted scrollTo after the dialog has laid
     * out its description.
     */
    int trackInfoScrollY;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the playback service is requested, so onStart and playTrackAt do
     * not issue a second bind while the first is still pending; onStop clears it together with
     * serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache entries with files and player state. It is started
     * each time the cache service connects and cancelled in onStop, so it stops walking the
     * playlist once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheStore dataTask;

    private static boolean initialFlag = true;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When set, the first track is started as soon as both the playlist and the playback service
     * exist. onCreate clears it, and onServiceConnected and setupAdapter clear it after acting on
     * it.
     */
    private boolean expandPending;
    private int toolbarColor;
    /**
     * Tint for the controls and for the active shuffle and repeat indicators. applyThemeColor
     * recomputes it, and keeps the previous value when no toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive indicators, derived from primaryColor through the toolbar theme, or equal
     * to it when no theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Color passed to AppInfo.describe for the fallback share text; -1 means not yet resolved, and
     * onCreate then fills it from AppInfo.resolveColor.
     */
    int themeColor = -1;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested while no menu item existed yet.
     * onCreateOptionsMenu replays the request once refreshItem is found, and the flag is kept in
     * the instance state so a recreated screen keeps spinning.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; it is set only when the resource
     * arrays describe an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand; such
     * playlists are re-expanded or reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance; onPause clears it again.
     */
    private boolean retainingInstance;
    /**
     * Display rotation read at the end of onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Switches for the track context menu entries. All start enabled and the shown code never
     * changes them; each is checked when the menu is built and again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Sound request carried through the asynchronous permission steps: type 1 for ringtone, 2 for
     * notification, 3 for alarm, plus the track index. Both are -1 when nothing is pending, and
     * the paths that finish or abandon a request reset them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Single toast reused by showToast, so a quick series of shuffle or repeat taps replaces the
     * message on screen instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Loader currently fetching track info, kept so cancelling the progress dialog or destroying
     * the screen can cancel it; showTrackInfo and resetTrackInfo clear it when the fetch ends.
     */
    AsyncLoader metadataTask;
    boolean showingTrackInfo;
    /**
     * Last value compared by isNewHtml, restored from and saved to the instance state. Being
     * volatile, a value written on one thread is visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * Texts for the info dialog rows, written by showTrackInfo and kept in the instance state so a
     * recreated dialog shows the same content; an empty or null value hides its row.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, and when a recreated screen
     * finds it set, the manager load in onCreate uses a maximum age of 0 instead of a day.
     */
    AudioItem pendingItem;

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the info
     * dialog steps, run on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Connection to the playback service. On connect it hands the service this screen's playlist
     * or adopts the service's own copy, then brings the seek bar and the mode indicators up to
     * date.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, read here. The seek bar is refreshed
            // before any playlist is handed over, so the controls first reflect what the service
            // is already doing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects starts the blinking time
            // display, the same as a Paused broadcast would.
            if ((audioService.getState() == AudioService.PlayState.Paused) && (blinkHandler != null)) {
                blinkHandler.start();
            }

            /* Give the service this playlist if it has none; adopt the service's copy when the
             * two playlists match. */
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist receives this one at index 0 with
                    // autoplay switched off.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                        audioService.setAutoplay(false);
                    }
                    else if (playlist.matches(servicePlaylist)) {
                        // The adapter is pointed at the service's object as well; otherwise the
                        // rows would keep rendering the old instance and miss the service's
                        // current index and player state.
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending first-track start is honoured here only when a playlist already
                // exists; playTrackAt then sends the play command through the service that has
                // just connected.
                if (expandPending) {
                    playTrackAt(0);
                    expandPending = false;
                }
            }

            // Both indicators are redrawn from the stored preferences rather than the service,
            // because getShuffleMode and getRepeatMode read the preferences first.
            Playlist.PlayOrder playOrder = getShuffleMode();
            updateShuffleIndicator(playOrder);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is given this screen's cache file name through
            // queueSave, then a fresh CacheSyncTask starts. The task reads the activity's fields
            // directly, so the activity is set on it before execute.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueSave("Audio273789_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio273789.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops dataTask; the next onStart binds again because
            // cacheBound is false.
            cacheBound = false;
            dataTask = null;
        }
    };

    /* Blinks the current time while playback is paused. */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the visibility of the current time, so two runs make one on-off
            // blink; the interval between runs is kept inside BlinkHandler. Without the view
            // nothing flips, not even blinkOn.
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once per second while it plays: each run updates the bar and the time,
     * then schedules itself again only if the service still reports playing. The chain ends by
     * itself when playback stops, and updateSeekBar, also called for a Playing broadcast, starts
     * it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the time then reads 0:00 and
                    // the bar clamps the -1 to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns audio_event: the lowercased type name followed by the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when the service exists, this screen has a playlist, and matches reports the
     * service's playlist as this one. Most controls branch on it, commanding the service when it
     * is true and only moving the local index when it is false.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if ((audioService != null) && (playlist != null)) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Assumes telephony unless a TelephonyManager reports PHONE_TYPE_NONE, so a device without a
     * phone radio is not offered the ringtone entry and cannot set one.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the share text: the title, then artist, album and year in parentheses, joining only
     * the fields that are present with commas. Example: title Song, artist Band, album Live and no
     * year give Song (Band, Live). Without a title the URL alone is used, and the whole result
     * goes through the listening_to format string.
     */
    private String trackDisplayText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of the three fields is non-empty,
                // so a bare title stays Song with no empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    result += " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        result += album;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                // When the item asks to show its URL, the URL follows the text after one space,
                // for example Song (Band) followed by a space and the URL.
                if (audioItem.showsUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.url;
                }
            }
            else {
                String url = audioItem.url;
                if ((url != null) && (url.length() > 0)) {
                    result = audioItem.url;
                }
            }
        }
        // The listening_to format string wraps the result in every case, including a null item
        // whose description is empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so it is reported as
     * present; from 23 on the user must grant it in system settings.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /* Checks the runtime permission to write to external storage before setting a sound.
     * The request type is 1 (ringtone), 2 (notification) or 3 (alarm). */
    private void ensureStoragePermission(int soundType, int index) {
        // The request is stored first because the rationale dialog and onRequestPermissionsResult
        // run later and need to know which sound and which track were asked for.
        pendingRequestType = soundType;
        pendingTrackIndex = index;
        int result = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage permission is missing, a rationale dialog comes first if the platform says
        // one is due; otherwise the system prompt appears at once. The sound type doubles as the
        // request code, so onRequestPermissionsResult can tell ringtone, notification and alarm
        // apart.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio273789.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // showConfirmDialog routes both OK and Cancel here, so any button
                                // other than positive abandons the pending request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio273789.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio273789.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else {
            // The permission is already held: the sound is set at once with the stored index, and
            // the pending request is cleared because no callback will follow.
            switch (soundType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks, through a confirm dialog, to open the system write-settings screen for this app. That
     * screen returns no grant result, so onActivityResult with request code 50 checks
     * canWriteSettings again before going on to the storage step.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingRequestType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evlanex.masterburungglatikpikat"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen. If the user granted it and a
        // request is still pending, the chain continues with the storage check; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                ensureStoragePermission(pendingRequestType, pendingTrackIndex);
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type 1, 2 or 3 given to requestPermissions. An empty
        // grantResults, which the platform delivers when the request is interrupted, counts as
        // denied, so nothing is set.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, granted or not, so a later request never starts from a
        // leftover index.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Starts one track: marks it current locally, hands the whole playlist to the service at index
     * 0 with autoplay off, and sends the play action with the track's position in TRACK_INDEX.
     * Nothing happens when the adapter has no item at that position or no service is connected
     * yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter, so a position the list does not hold is
        // ignored.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio273789.this, audioService.getClass());
            intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the title from the service;
            // setTrackTitle finds the view again on demand.
            titleView = null;
            // When the service is not bound, the play intent is also used to bind, and
            // onServiceConnected then refreshes the seek bar; when it is bound the bar is
            // refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the reference. The bar is
     * enabled only while the service plays this screen's playlist; then its maximum becomes the
     * track duration, the time labels are filled, the once-a-second updater starts if playing, and
     * a drag listener is attached.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // An active service supplies duration and position, and -1 from either is shown as
                // 0:00; an inactive service leaves the enabled bar at 0.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // onProgressChanged also fires for setProgress calls made by the updater, so
                // fromUser limits seeking to real drags. The time label follows a drag in any
                // case, but seekTo is sent only while the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons are synced last, inside the branch where the service is known to
                // exist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the local one and is
     * reconciled with the service, a missing saved playlist triggers an expansion, and an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old local one: true when the service has no playlist or holds
                // this screen's previous copy.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                // The manager hands the playlist over through its static takePlaylist rather than
                // in the broadcast; when that returns null the broadcast changes nothing.
                Playlist newPlaylist = Audio273789_PlaylistManager.takePlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored repeat and shuffle choices override whatever modes the loaded
                    // playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    if ((audioService != null) && (newPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean adopt = true;
                        if (servicePlaylist != null) {
                            // Reconciles with the service. If it holds this very object nothing
                            // moves. If it holds a matching playlist, its current index carries
                            // over, or is recomputed when the track at that index is not the one
                            // playing, by finding the playing item in the new list by item and
                            // then by URL. Example: service index -1 while URL u plays and u sits
                            // at 2 in the new list gives current index 2. A non-matching service
                            // playlist is left alone.
                            if (!servicePlaylist.isSame(playlist)) {
                                if (servicePlaylist.matches(newPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if ((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = newPlaylist.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                                            }
                                        }
                                        else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentIndex)) {
                                        newPlaylist.setCurrentIndex(currentIndex);
                                    }
                                }
                                else {
                                    adopt = false;
                                }
                            }
                            if (adopt) {
                                // The service's play state is copied into the adopted playlist so
                                // its rows show the right playing or paused state.
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (adopt) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playlistIndex = 0;
                        }
                    }
                    setupAdapter();
                    updateShuffleIndicator(playOrder);
                    updateRepeatIndicator(repeatMode);
                    savePlaylist();
                    // When the service held nothing or held the previous local playlist, it now
                    // gets the new one, even where the reconciliation above declined to adopt it.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() ==
                            AudioService.PlayState.Paused) && (blinkHandler != null)) {
                        blinkHandler.start();
                    }
                }
            }
            else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Audio273789_PlaylistManager.takePlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    if ((audioService != null) && (newPlaylist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean adopt = true;
                        if (servicePlaylist != null) {
                            if (!servicePlaylist.isSame(playlist)) {
                                if (servicePlaylist.matches(newPlaylist)) {
                                    int currentIndex = servicePlaylist.getCurrentIndex();
                                    if ((currentIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = newPlaylist.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                                            }
                                        }
                                        else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (newPlaylist.isValidIndex(currentIndex)) {
                                        newPlaylist.setCurrentIndex(currentIndex);
                                    }
                                }
                                else {
                                    adopt = false;
                                }
                            }
                            if (adopt) {
                                newPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (adopt) {
                            audioService.setPlaylist(newPlaylist);
                            audioService.playlistIndex = 0;
                        }
                    }
                    setupAdapter();
                    updateShuffleIndicator(playOrder);
                    updateRepeatIndicator(repeatMode);
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                // Unlike the loaded case the playlist is not saved here, since expandPlaylist asks
                // the manager to save after expanding; the spinner it started is stopped.
                stopRefreshAnimation();
            }
            else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
                // needs handling, to stop the spinner that expandPlaylist started.
                String statusText = intent.getStringExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback broadcasts into control updates. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so playback started from another screen does not
     * move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.evlanex.masterburungglatikpikat.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.STATE");
                    AudioService.PlayState state = AudioService.PlayState.valueOf(stateValue);
                    switch (state) {
                        // Paused: the play button shows and the current time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        // Playing: updateSeekBar restarts the once-a-second updater, whose chain
                        // ended when playback paused. The blink stops and the time is forced
                        // visible, since the last blink may have left it hidden.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing: the new title is shown, the buttons already show pause, and
                        // progress resets to 0 before the track has a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: the seek bar may have been dropped in onStop, so it is found
                        // again before resetting. The title is then cleared, unless it already
                        // shows the no_track text or is null.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHandler != null) && (currentTimeView != null)) {
                                blinkHandler.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the list's playing and paused
                    // marks follow the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.evlanex.masterburungglatikpikat.broadcast.POSITION_CHANGED".equals(action)) {
                    // A position broadcast arriving before updateSeekBar has found the bar is
                    // dropped.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.evlanex.masterburungglatikpikat.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                }
                else if ("com.evlanex.masterburungglatikpikat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped any
                    // other text is blanked, unless the title already reads no_track, so a stopped
                    // player does not keep showing the last track name.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlayState.Stopped)
                            && (statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.evlanex.masterburungglatikpikat.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.evlanex.masterburungglatikpikat.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a broadcast without one changes
                    // nothing.
                    String message = intent.getStringExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for both the success and the error action of SetRingtoneService, but
     * takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evlanex.masterburungglatikpikat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /* Tints the player controls; -1 takes the color from the toolbar theme. */
    private void applyThemeColor(int themeColor) {
        // With -1 the primary tint comes from the toolbar theme, and when that attribute resolves
        // to 0 the previous primaryColor stays. Any other value is used as given, which is how
        // onToolbarSwatchReady passes its front color.
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveAttrInt(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.colorOf(ThemeUtils.themeOf(this, theme));
            }
        }
        else {
            primaryColor = themeColor;
        }

        // The secondary tint is derived from the primary through the same theme, and equals the
        // primary when no theme resolves.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveAttrInt(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.tintFor(ThemeUtils.themeOf(this, theme), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take the primary tint; the
        // shuffle and repeat indicators take the secondary one, which their update methods replace
        // by the primary while the mode is on.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone is not being set on a device without telephony.
     * Each failure shows its own toast; only when all pass is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean externalStorageAvailable;
        String state = Environment.getExternalStorageState();
        externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type   == RingtoneManager.TYPE_RINGTONE)) {
                            // A device without a phone radio can still take notification and alarm
                            // sounds; only the ringtone is refused.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; setAsSound only ever passes the three handled types.
     */
    private String getSoundTypeName(int soundClass) {
        String result = "";
        switch (soundClass) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundClass);
        }
        return result;
    }

    /**
     * statusText is stored even when the view cannot be found, so it survives in the instance
     * state and the Stopped and NOW_PLAYING_TEXT_CHANGED branches can compare against it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is cached on first use; unlike titleView and seekBar it is not cleared in onStop.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The stored mode wins. Because the key defaults to SEQUENTIAL and valueOf never returns null,
     * the fallbacks to the playlist, the service and SEQUENTIAL run only when no preferences
     * object is returned.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder result = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evlanex.masterburungglatikpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            result = Playlist.PlayOrder.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            }
            else if (audioService != null) {
                result = audioService.getPlayOrder();
            }
            else {
                result = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * stores the choice and shows the optional toast. The service's playlist is shuffled only when
     * its content differs from the local one, so a shared object is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toastText) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (playlist.playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.playOrder = mode;
                if ((servicePlaylist.playOrder == Playlist.PlayOrder.SHUFFLE) &&
                        ((playlist == null) || !servicePlaylist.contentEquals(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.evlanex.masterburungglatikpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by its enum name, which getShuffleMode parses back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only switches the tint to primary and keeps the current icon; every other mode
     * restores the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same precedence as getShuffleMode: the stored value defaults to OFF, so the playlist,
     * service and OFF fallbacks run only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evlanex.masterburungglatikpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The service is told through setRepeatMode while the local playlist's field is written
     * directly; the choice is then shown and stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.evlanex.masterburungglatikpikat.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up in the
                    // primary tint like ONE_TRACK.
                    imageView.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's own preferences; setupAdapter scrolls back to the stored row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, as with an empty list, and is stored as
            // 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist to this screen's JSON file; the
     * playlist itself is handed over through the manager's static setPlaylist before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.SAVE", null,
                Audio273789.this, Audio273789_PlaylistManager.class);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", "Audio273789_playlist.json");
        Audio273789_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh expansion: a seed playlist with the key, current modes and owner class goes
     * to the manager's static setPlaylist, and the intent names the four resource arrays of files,
     * titles, descriptions and types and asks for a save afterwards. The spinner started here
     * stops on PLAYLIST_EXPANDED or on an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio273789_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistKey = "Audio273789/playlist_757365_633959_273789";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio273789_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio273789_track_files);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio273789_track_titles);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio273789_track_descriptions);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio273789_track_types);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", "Audio273789_playlist.json");
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A negative position is ignored; any other starts that track.
     */
    @Override
    public final void onPlaylistItemSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the track index, which onContextItemSelected decodes. The ringtone
     * entry is offered only on devices with telephony.
     */
    @Override
    public final void populateTrackMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track from the item id; an item id of -1 and
     * unknown groups go to the base class. Groups 11 to 19 cover cache download, cancel and delete
     * and in-list play, pause, stop and progress reset; populateTrackMenu does not add their
     * entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // Each sound action runs a two-step chain: write-settings first where API
                        // 23 or later requires it, then storage permission, and only then
                        // setAsSound.
                        if (canWriteSettings())
                            ensureStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            ensureStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        // The intent is created only when an item was found; each failure shows
                        // its own toast and nothing is started.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = trackDisplayText(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.describe(this, themeColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item waits in pendingItem; showing dialog 3 runs
                            // onPrepareDialog, which starts the loader that fits the item.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live tracks are fetched. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the service with the
                        // URL, with AUTOPLAY true here and false in group 12.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.evlanex.masterburungglatikpikat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.evlanex.masterburungglatikpikat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.evlanex.masterburungglatikpikat.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; without it the request is
                            // dropped.
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14: // Play selected track
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Play in list at this position
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause in list at this position
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause and stop act only when the service holds this playlist and the
                            // index is playable. Their intents carry no track index, so they pause
                            // or stop whichever track the service is on.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                                audioService.playlistIndex = 0;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null,
                                        Audio273789.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17: // Stop in list at this position
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                                audioService.playlistIndex = 0;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                        Audio273789.this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18: // Mark listened
                    if (audioService != null) {
                        // Resets the track's saved progress to 0. When the service holds this
                        // playlist and the track is playable it also seeks to 0; otherwise only
                        // the cache entry is reset, and only with a bound cache service. The list
                        // is redrawn when either happened.
                        boolean markListened = false;
                        if (playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayAt(index)) {
                                audioService.playlistIndex = 0;
                                audioService.setAutoplay(false);
                                audioService.seekTo(0);
                                markListened = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUrl(index), 0);
                                }
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(index), 0);
                                markListened = true;
                            }
                        }
                        if (markListened) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.evlanex.masterburungglatikpikat.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evlanex.masterburungglatikpikat.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The adapter is created once and later just given the new playlist, so the RecyclerView keeps
     * its adapter across reloads; the row stored by savePosition is then scrolled to.
     */
    private void setupAdapter() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio273789));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending first-track start fires only when the service is idle, or paused on a
            // different playlist, so a playing service is never interrupted.
            if (expandPending && (playlist != null) && (audioService != null)) {
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !matchesService)) {
                    playTrackAt(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * Fills the info dialog for an item. The loader and pending item are cleared at once, and the
     * rest is posted to the main thread: the progress dialog is removed, the texts set and dialog
     * 2 shown. Artist, album and year are always blanked here, so those rows stay hidden in
     * onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio273789.this.removeDialog(3);
                    // Metadata other than the empty instance adds its title below the item's title
                    // after a blank line: item Radio with stream title News gives Radio, an empty
                    // line, then News.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream status text joins the online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line,
                        // using the platform line separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /* The steps of showTrackInfo, for the loaders' callbacks. */
    static void onMetadataLoaded(Audio273789 owner, AudioItem audioItem, StreamMetadata metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }

    /* No loader runs and no track waits for its info any more. */
    static void resetTrackInfo(Audio273789 owner) {
        owner.metadataTask = null;
        owner.pendingItem = null;
    }

    /* The info dialog is built anew, so its views show the new text. */
    static void refreshTrackInfoViews(Audio273789 owner) {
        owner.removeDialog(2);
    }

    /* The info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio273789 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * True for a non-null value that differs from lastHtml; with lastHtml null every non-null
     * value counts as new. onPrepareDialog passes a stream URL and starts a metadata fetch only
     * when it is new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * The analytics title is the screen's title string, and the analytics type is the fixed Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio273789_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The shared static checker decides with the key material whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Builds the screen: inflates the player controls into their stub, wires the buttons, sets up
     * the list, restores saved state, gets a playlist from the resource arrays or through the
     * playlist manager, and finally applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio273789_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated view keeps the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub has been inflated, so controls from its layout can
        // be found; each one found sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.resolveColor(this);
        }

        boolean gettingTrackInfo = false;
        // Saved state restores the info dialog texts and scroll, the pending info item, the title
        // and the refresh flags; a pending item marks a fetch that was cut off.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Three ways to a playlist. Without a saved playlist file, an expandable resource list
        // sets needRefresh and asks the manager to load it, with a maximum age of 0 when track
        // info was on screen or being fetched and 86400000 ms, 24 hours, otherwise. With a saved
        // file the refresh flag is recomputed on a fresh start, and the spinner restarts if the
        // manager is still loading.
        expandPending = false;
        boolean savedPlaylist = Audio273789_PlaylistManager.hasSavedPlaylist(this);
        if (!savedPlaylist) {
            playlistExpandable = Playlist.matchesResources(this,
                    R.array.Audio273789_track_types,  R.array.Audio273789_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistWithMaxAge(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistKey = "Audio273789/playlist_757365_633959_273789";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio273789_track_files, R.array.Audio273789_track_titles,
                        R.array.Audio273789_track_descriptions, R.array.Audio273789_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playOrder = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.matchesResources(this,
                        R.array.Audio273789_track_types, R.array.Audio273789_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio273789_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Runs last, after the controls stub has been inflated, so the views it tints can be
        // found.
        applyThemeColor(-1);
    }

    /**
     * Cancels a running info loader and drops the service reference; the bindings themselves were
     * released in onStop, which the platform calls before onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /* Intentionally does not call super. */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position, player state and current index each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the key is not written and reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollViewHost = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewHost != null) {
                trackInfoScrollY = scrollViewHost.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status re-expands from the
     * resources, and a SAVED status reloads the saved file with a maximum age of 86400000 ms.
     * Other statuses leave the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio273789_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Binds to the playback and cache services and registers the three receivers. Each step is
     * guarded by its flag or null field, so a second onStart without onStop does not bind or
     * register twice. updateSeekBar runs before any connection callback, so the bar usually starts
     * disabled until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.evlanex.masterburungglatikpikat.audio.action.START", null,
                    Audio273789.this, AudioService.class);
            intent.putExtra("com.evlanex.masterburungglatikpikat.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.evlanex.masterburungglatikpikat.AudioCache.action.START", null,
                    Audio273789.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.masterburungglatikpikat.broadcast.STATE_CHANGED");
            filter.addAction("com.evlanex.masterburungglatikpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evlanex.masterburungglatikpikat.broadcast.POSITION_CHANGED");
            filter.addAction("com.evlanex.masterburungglatikpikat.broadcast.TRACK_CHANGED");
            filter.addAction("com.evlanex.masterburungglatikpikat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio273789.AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evlanex.masterburungglatikpikat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evlanex.masterburungglatikpikat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio273789.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio273789.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager reports a cancel, the
     * sync task is cancelled, both services are unbound, the receivers are unregistered, and the
     * cached seek bar and title views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio273789_PlaylistManager.wasCancelled(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Shows the spinner in the refresh menu item; without the item the request is kept in
     * refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the spinner and any kept request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this screen's playlist,
     * play in every other case, including playback of another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean enablePlayPause = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePlayPause)
                playButton.setVisibility(View.GONE);
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (enablePlayPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge in milliseconds; the
     * manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.example.masterburungglatikpikat.Audio273789.PlaylistManager.action.LOAD", null,
                Audio273789.this, Audio273789_PlaylistManager.class);
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.FILENAME", "Audio273789_playlist.json");
        intent.putExtra("com.example.masterburungglatikpikat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A background of -1 leaves the controls' background as it is; the front color goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int frontColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(frontColor);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the progress shown while it loads. Closing the
     * info sheet by OK or by cancel clears showingTrackInfo, so a recreated screen does not show
     * it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the loader and forgets the item;
                        // with no loader running the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the title and shows each section (artist, album, year, stream status,
     * description) with its heading, divider and text together, only when its text is non-empty.
     * For dialog 3, starts the loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textHost;
                textHost = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textHost != null) {
                    // An empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textHost.setText(trackInfoTitle);
                    }
                    else {
                        textHost.setText(getString(R.string.track_has_no_title));
                    }
                }
                View headingHost = trackInfoView.findViewById(R.id.artist_heading);
                View lineHost = trackInfoView.findViewById(R.id.artist_line);
                textHost = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.VISIBLE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.VISIBLE);
                    }
                    if (textHost != null) {
                        textHost.setText(trackInfoArtist);
                        textHost.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.GONE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.GONE);
                    }
                    if (textHost != null) {
                        textHost.setVisibility(View.GONE);
                    }
                }
                headingHost = trackInfoView.findViewById(R.id.album_heading);
                lineHost = trackInfoView.findViewById(R.id.album_line);
                textHost = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.VISIBLE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.VISIBLE);
                    }
                    if (textHost != null) {
                        textHost.setText(trackInfoAlbum);
                        textHost.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.GONE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.GONE);
                    }
                    if (textHost != null) {
                        textHost.setVisibility(View.GONE);
                    }
                }
                headingHost =  trackInfoView.findViewById(R.id.year_heading);
                lineHost = trackInfoView.findViewById(R.id.year_line);
                textHost = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.VISIBLE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.VISIBLE);
                    }
                    if (textHost != null) {
                        textHost.setText(trackInfoYear);
                        textHost.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.GONE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.GONE);
                    }
                    if (textHost != null) {
                        textHost.setVisibility(View.GONE);
                    }
                }
                headingHost = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineHost = trackInfoView.findViewById(R.id.shoutcast_line);
                textHost = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.VISIBLE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.VISIBLE);
                    }
                    if (textHost != null) {
                        textHost.setText(trackInfoShoutcast);
                        textHost.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.GONE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.GONE);
                    }
                    if (textHost != null) {
                        textHost.setVisibility(View.GONE);
                    }
                }
                headingHost = trackInfoView.findViewById(R.id.description_heading);
                lineHost = trackInfoView.findViewById(R.id.description_line);
                textHost = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.VISIBLE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.VISIBLE);
                    }
                    if (textHost != null) {
                        textHost.setText(trackInfoDescription);
                        textHost.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable, after the new text has
                        // been laid out, since before layout the view has no scroll range. It is
                        // restored only when there is a description to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingHost != null) {
                        headingHost.setVisibility(View.GONE);
                    }
                    if (lineHost != null) {
                        lineHost.setVisibility(View.GONE);
                    }
                    if (textHost != null) {
                        textHost.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingItem != null) {
                // Live streams fetch stream metadata, but only when the URL differs from lastHtml;
                // otherwise the dialog shows the item alone with empty metadata.
                if (pendingItem.streamInfo.isLive()) {
                    if (isNewHtml(pendingItem.url)) {
                        final AudioItem audioItem = pendingItem;
                        MetadataTask metadataLoader = new MetadataTask(new StreamMetadataListener(this, audioItem));
                        metadataTask = metadataLoader;
                        metadataLoader.execute(new String[] {audioItem.url});
                    }
                    else {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                }
                else {
                    // Other tracks load their details through CoverArtListener: local assets
                    // through an asset file descriptor, remote ones through their URL.
                    final AudioItem audioItem = pendingItem;
                    CoverArtListener coverArtListener = new CoverArtListener(this, audioItem);
                    // Local assets are read through an AssetFileDescriptor, with the playlist
                    // folder prefixed. For example, folder "audio" and URL "a.mp3" open
                    // "audio/a.mp3". A screen recreated before its playlist is loaded again has
                    // no folder to prefix.
                    if (audioItem.isLocalAsset()) {
                        TrackInfoTask trackInfoLoader = new TrackInfoTask(coverArtListener);
                        metadataTask = trackInfoLoader;
                        try {
                            String assetPath = audioItem.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + audioItem.url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            trackInfoLoader.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // An unreadable asset still gets a dialog: the loader state is cleared
                            // and the item is shown without metadata, posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        CoverArtTask coverArtLoader = new CoverArtTask(coverArtListener);
                        metadataTask = coverArtLoader;
                        coverArtLoader.execute(new String[] {audioItem.url});
                    }
                }
            }
            else {
                // Without a pending item the dialog is filled for AudioItem.none() with empty
                // metadata.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.none(), StreamMetadata.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the radio items to match the stored modes each time the menu opens; any order other
     * than SEQUENTIAL checks shuffle on, and an unknown repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

       /* Set shuffle mode menu radio button state. */
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlayOrder playOrder = getShuffleMode();
                int modeItemId = (playOrder == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleModeMenu.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

       /* Set repeat menu radio button state. */
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuRepeat = item.getSubMenu();
            if (menuRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                item = menuRepeat.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar when enabled and removed otherwise. The refresh
     * item is kept only when needRefresh is set, and a spinner requested before the menu existed
     * is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items apply the mode but leave handled false, so the base class still sees them.
     * Repeat items apply only with a playlist. Stop is sent to the service, and refresh saves the
     * list position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio273789.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the first source that yields one: an active service's title
            // plus, when its item shows it, the URL; otherwise the local current item; otherwise
            // the app description in the listening_to string. Example: title Song on an item that
            // shows its URL gives listening_to of Song, a space, then the URL.
            case R.id.share:
                String trackDescription = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsUrl()) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += currentItem.url;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackDescription = trackDisplayText(currentItem);
                    }
                }
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppInfo.describe(this, themeColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one toast: the text is swapped and shown again, so a new message replaces the old one
     * instead of waiting behind it. Empty messages are skipped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One click listener handles OK and Cancel and tells them apart by whichButton; back or a
     * touch outside reaches onCancel instead.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).
                setMessage(text).
                setPositiveButton(android.R.string.ok, onClick).
                setNegativeButton(android.R.string.cancel, onClick).
                setOnCancelListener(onCancel).
                create().
                show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes control clicks by view id. Play hands the playlist to the service and plays its
     * current index; previous and next command the service when it plays this playlist, or else
     * only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio273789.this, audioService.getClass());
                    // Without a playlist the index is 0; with one it is the current index, which
                    // is -1 when none is set.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evlanex.masterburungglatikpikat.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evlanex.masterburungglatikpikat.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio273789.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio273789.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            Audio273789.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio273789.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for the new state.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* Brings the cache state of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; every step reads the activity's fields
         * through it.
         */
        Audio273789 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a playback
         * service each item is checked three ways: a downloaded flag whose file is gone is
         * cleared, a queued item is downloaded when auto-download is on, and playing or streaming
         * marks are moved to the track the service is on. The loop stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With keepExisting off no file is checked, so every downloaded entry is marked as
                // not downloaded; with it on, only entries whose file is missing are.
                boolean keepExisting = CachePreferences.keepExisting();
                boolean autoDownload = CachePreferences.autoDownload();
                if (activity.audioService != null) {
                    // When the service is on another playlist the current item is
                    // AudioItem.none(), so no item here counts as current.
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none());
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrentItem = audioItem.sameTrackAs(currentItem);
                            boolean itemKnown = activity.cacheService.hasItem(url);
                            if (itemKnown) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an entry marked downloaded whose file at getPath was
                                // deleted is set back to not downloaded, and the result becomes
                                // true.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepExisting && (activity.cacheService != null) && (url != null) && (url.length() > 0)) {
                                        fileExists = new File(activity.cacheService.getPath(url)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                                // Starting a queued download leaves the result unchanged.
                                CacheItem.DownloadStatus status = cacheItem.status;
                                if (autoDownload && (status == CacheItem.DownloadStatus.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.streamInfo.isLive()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                }
                                else if ((status == CacheItem.DownloadStatus.PLAYING) ||
                                        (status == CacheItem.DownloadStatus.STREAMING)) {
                                    // A playing or streaming mark on any track other than the
                                    // service's current one in this playlist is reset to STOPPED.
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.DownloadStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (isPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.DownloadStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.DownloadStatus.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.DownloadStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean itemKnown = activity.cacheService.hasItem(url);
                            if (itemKnown) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepExisting && (activity.cacheService != null) && (url != null) && (url.length() > 0)) {
                                        fileExists = new File(activity.cacheService.getPath(url)).exists();
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        /**
         * The list is redrawn only when the task finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            if (!isCancelled() && result && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
