/*
 * Drives the track screen and its AudioService through Robolectric, and checks the Playlist rules
 * beneath them. Before each test, openScreen builds the activity, takes the service from the host
 * and lays out the screen so its rows exist. Tests tap rows or controls, let the host deliver,
 * then compare the service's state with the views. The last two tests call Playlist directly for
 * its repeat, shuffle and previous rules.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {
    private Host host;
    private ActivityController<Audio273789> controller;
    private Audio273789 activity;
    /**
     * Play state is read from this instance, not only from the views, so each check can compare
     * both.
     */
    private AudioService service;

    @Before
    public void openScreen() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio273789.class).setup();
        activity = controller.get();
        service = host.service(AudioService.class);
        ScreenTest.layOut(activity);
    }

    private View row(int index) {
        // Lays out again before each lookup, so the child at an index reflects the latest state,
        // such as which row is activated.
        ScreenTest.layOut(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by deliver, so the assertions see the service's reaction and not
        // only the click.
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(1).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Glatik song", service.getCurrentItem().title);
        assertEquals("Glatik song", text(R.id.track_title));
        // time_total shows the track length as m:ss.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row is activated.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseResumeSeekNextAndStopWorkFromTheControls() {
        row(0).performClick();
        host.deliver();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // With playback paused, 600 ms of main-looper time must leave the current time hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming keeps index 0 rather than moving to another track.
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); 2000 ms must then show as
        // "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // From track 0, next reaches "Glatik song" and prev returns to "Glatik call".
        click(R.id.next);
        assertEquals("Glatik song", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Glatik call", service.getCurrentItem().title);

        // Stop lives in the options menu; afterwards the time resets to "0:00" and play shows
        // again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        assertTrue(service.isIdle());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void whilePausedATapOnAnotherRowPlaysItAndOnTheSameRowResumes() {
        row(0).performClick();
        host.deliver();
        click(R.id.pause);
        // While paused, a tap on another row starts that track; under 500 ms leaves slack for
        // "from its start".
        row(2).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Glatik alarm", service.getCurrentItem().title);
        assertEquals("Glatik alarm", text(R.id.track_title));
        assertTrue("from its start", service.getPosition() < 500);

        // One second plays before the pause, so resuming the same row must report at least 1000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(R.id.pause);
        row(2).performClick();
        host.deliver();
        assertTrue(service.isPlaying());
        assertTrue("resumed where it paused", service.getPosition() >= 1000);
    }

    @Test
    public void withoutPlayingNextAndPreviousMoveOnlyTheCurrentTrack() {
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The taps move only the current index; nothing starts, so the service stays idle.
        assertTrue(service.isIdle());

        // A one-track playlist that never gets a current index, so it stays at -1.
        Playlist other = new Playlist.PlaylistExpander("Audio273790/other", "Other").expand(new String[] {"x.wav"},
                new String[] {"X"}, new String[1], new String[] {"asset"}).getResult();
        Playlist mine = service.getPlaylist();
        service.setPlaylist(other);
        // After setPlaylist, next still moves the playlist the screen started with (1 to 2), and
        // the new one keeps -1.
        click(R.id.next);
        assertEquals(2, mine.getCurrentIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        row(2).performClick();
        host.deliver();
        // Waits out row 2's track plus 100 ms; with repeat off, the end of the last track leaves
        // the service idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
        assertTrue("repeat off stops after the last track", service.isIdle());

        // With all tracks repeating, the end of the last track wraps to the first, "Glatik call".
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        row(2).performClick();
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
        assertTrue(service.isPlaying());
        assertEquals("Glatik call", service.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndKeepThemAcrossStarts() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each repeat click moves to the next mode: off, then the current track, then all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A second screen instance starts playback, and the modes set through the first must still
        // hold.
        Audio273789 again = Robolectric.buildActivity(Audio273789.class).setup().get();
        again.findViewById(R.id.play).performClick();
        host.deliver();
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void comingBackWhilePlayingShowsItPlaying() {
        row(0).performClick();
        host.deliver();
        // The screen is stopped and restarted while the service plays; on return it must show
        // pause and the title again.
        controller.pause().stop();
        controller.restart().resume();
        host.idle();
        assertTrue(shown(R.id.pause));
        assertEquals("Glatik call", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePreparedSendsAnErrorThatTheTitleShows() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio273789/broken", "Broken");
        // The asset file is absent, so preparing the only track fails.
        Playlist broken = expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"},
                new String[] {""}, new String[] {"asset"}).getResult();
        service.setPlaylist(broken);
        // Starts playback through onStartCommand directly, with start id 1.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        host.idle();
        assertTrue(service.isIdle());
        Intent error = host.lastBroadcast();
        assertEquals("com.evlanex.masterburungglatikpikat.broadcast.ERROR", error.getAction());
        // The message is "Unable to play " plus the track's title.
        assertEquals("Unable to play Missing",
                error.getStringExtra("com.evlanex.masterburungglatikpikat.extra.ERROR_MESSAGE"));
    }

    @Test
    public void oneTrackRepeatsOnlyAtItsEndAndShufflePlaysEachTrackOnce() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio273789/p", "P").expand(
                new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[3],
                new String[] {"asset", "asset", "asset"}).getResult();
        playlist.setCurrentIndex(0);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With one track repeating, a completed track returns its own index 0, but a manual next
        // still moves to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // From a shuffled order, the loop takes next until -1 (end with repeat off). Each index
        // must be new, and with the start index all 3 tracks are seen.
        playlist.shuffle();
        HashSet<Integer> played = new HashSet<Integer>(Arrays.asList(playlist.getCurrentIndex()));
        for (int index = playlist.next(Playlist.AdvanceReason.COMPLETED); index != -1;
             index = playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue("each track once", played.add(index));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void previousAtTheFirstTrackStaysThereUnlessAllTracksRepeat() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio273789/p", "P").expand(
                new String[] {"a", "b"}, new String[] {"A", "B"}, new String[2],
                new String[] {"asset", "asset"}).getResult();
        playlist.setCurrentIndex(0);
        // At index 0, previous stays at 0 unless all tracks repeat; then it wraps to the last
        // index, 1 of 2.
        assertEquals(0, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, playlist.previous());
    }
}
