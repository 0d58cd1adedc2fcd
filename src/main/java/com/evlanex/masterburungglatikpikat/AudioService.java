/*
 * Each start intent names one action that moves a small state machine: Stopped, then Preparing
 * while a MediaPlayer loads, then Playing, which pause and resume swap with Paused. Bound screens
 * get the service itself through ServiceBinder and may set the playlist, autoplay and repeat mode
 * or seek. Every state change is copied into the playlist's playerState and broadcast, and a new
 * track's title and change are broadcast before preparing starts. Each new track releases the last
 * player first, and a finished track asks the playlist for the next one or stops.
 */
package com.evlanex.masterburungglatikpikat;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, one MediaPlayer at a time, and tells the screens what it does
 * through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayState {Stopped, Preparing, Playing, Paused}

    static final String ACTION_PLAY = "com.evlanex.masterburungglatikpikat.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.evlanex.masterburungglatikpikat.audio.action.PAUSE";
    static final String ACTION_STOP = "com.evlanex.masterburungglatikpikat.audio.action.STOP";
    static final String ACTION_PREV = "com.evlanex.masterburungglatikpikat.audio.action.PREV";
    static final String ACTION_NEXT = "com.evlanex.masterburungglatikpikat.audio.action.NEXT";

    /** The playlist's place among those a screen shows; the screens have one each. */
    public int playlistIndex;

    private Playlist playlist;
    private boolean autoplay;
    private MediaPlayer player;
    /**
     * Starts Stopped, so nothing counts as active until a track is started.
     */
    private PlayState state = PlayState.Stopped;
    private AudioItem currentItem;
    /**
     * Empty until the first track plays; afterwards the last track's title or URL, kept after
     * stopping so an error message can name it.
     */
    private String title = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, and the service does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing, which stands for the track the playlist is on.
            int index = intent.getIntExtra("com.evlanex.masterburungglatikpikat.extra.TRACK_INDEX", -1);
            // A paused track resumes when no index is given, no playlist is set, or the index
            // names a track with the same URL and title; any other case, including PLAY while
            // already playing, starts the track anew.
            if ((state == PlayState.Paused) && ((index == -1) || (playlist == null)
                    || AudioItem.isSameTrack(playlist.getItem(index), currentItem))) {
                resume();
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && (playlist != null)) {
            // Moves the playlist's current track; a track plays only while one was playing.
            int index = ACTION_PREV.equals(action) ? playlist.previous() : playlist.next(Playlist.AdvanceReason.MANUAL);
            // -1 means the playlist had no track to move to, and playback is left as it is;
            // isActive is true while preparing or paused too, so a paused track is replaced by a
            // playing one.
            if ((index != -1) && isActive()) {
                play(index);
            }
        }
        // START_NOT_STICKY: if the system kills the process, the service is not restarted until a
        // new intent comes.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player's native resources when the service ends.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoplay on, a new playlist starts at its current track while nothing plays. */
    public void setPlaylist(Playlist playlist) {
        // The same playlist again is a no-op, so it does not trigger autoplay a second time.
        if (playlist == this.playlist) {
            return;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist starts with the player's present state; the old one keeps whatever
            // state it had last.
            playlist.playerState = state;
            // Preparing and paused are not idle, so autoplay does not cut into them.
            if (autoplay && isIdle()) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title;
    }

    /** The play position in milliseconds, -1 when none is known. */
    public int getPosition() {
        // Preparing is left out because the MediaPlayer has no media to report on until
        // onPrepared.
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 when none is known. */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasMedia()) {
            // The position is passed on unchecked, and the broadcast goes out only when a seek was
            // made.
            player.seekTo(position);
            Intent intent = broadcast("com.evlanex.masterburungglatikpikat.broadcast.POSITION_CHANGED");
            intent.putExtra("com.evlanex.masterburungglatikpikat.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public boolean isActive() {
        return state != PlayState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    public boolean isIdle() {
        return state == PlayState.Stopped;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.streamInfo.isLive();
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not stored for later.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private boolean hasMedia() {
        return (player != null) && ((state == PlayState.Playing) || (state == PlayState.Paused));
    }

    /** Prepares and plays the track; an index that is not one plays the playlist's next track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 2 plays track 2; with no valid current
            // index, the playlist moves to its next track.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        // Nothing is released or broadcast when there is no item, so a track that is playing goes
        // on.
        if (item == null) {
            return;
        }
        // The playlist's current track and the service's fields change before the player is built,
        // so even a failing track becomes current and its title goes into the error message.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A missing or empty title falls back to the URL.
        title = (item.title != null) && (item.title.length() > 0) ? item.title : item.url;
        // The old player is released first, so two tracks never sound at once.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Listeners are set before prepareAsync, so no callback can be missed.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (!playlist.canPlayAt(index)) {
                // Thrown so that an unplayable index takes the same path as a load failure, into
                // fail.
                throw new IOException("Not a track: " + item.url);
            }
            if (item.isLocalAsset()) {
                // Asset tracks are relative to the playlist's asset folder: folder music and url
                // a.mp3 open music/a.mp3, and an empty folder opens the url as it is.
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            }
            else {
                player.setDataSource(item.url);
            }
            // The state and the title go out before prepareAsync, so the screens show the new
            // track while it loads.
            setState(PlayState.Preparing);
            Intent text = broadcast("com.evlanex.masterburungglatikpikat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.putExtra("com.evlanex.masterburungglatikpikat.extra.NOW_PLAYING_TEXT", title);
            sendBroadcast(text);
            sendBroadcast(broadcast("com.evlanex.masterburungglatikpikat.broadcast.TRACK_CHANGED"));
            // Asynchronous, so a remote track or stream does not block the main thread; onPrepared
            // or onError follows.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; in Preparing or Stopped the call is ignored.
        if (state == PlayState.Playing) {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    private void resume() {
        if (state == PlayState.Paused) {
            // Starting the paused player goes on from where it stopped.
            player.start();
            setState(PlayState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopped is broadcast even when the service was already stopped.
        setState(PlayState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides, with COMPLETED as the reason, what follows a finished track; -1
        // ends playback.
        int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index == -1) {
            stop();
        }
        else {
            play(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would move on to the next track.
        fail();
        return true;
    }

    /** The track cannot be played: playing stops and the screens are told why. */
    private void fail() {
        // Stopping comes first, so STATE_CHANGED with Stopped reaches the screens before ERROR.
        stop();
        Intent intent = broadcast("com.evlanex.masterburungglatikpikat.broadcast.ERROR");
        // The message is the string resource with the track's title filled in.
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendBroadcast(intent);
    }

    private void setState(PlayState newState) {
        // The broadcast goes out on every call, even when the state did not change; the extra is
        // the enum's name, such as Playing.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("com.evlanex.masterburungglatikpikat.broadcast.STATE_CHANGED");
        intent.putExtra("com.evlanex.masterburungglatikpikat.extra.STATE", newState.name());
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared after release so hasMedia sees no player.
            player = null;
        }
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast of the service carries CATEGORY_DEFAULT, as the cache services'
        // broadcasts do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
