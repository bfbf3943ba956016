/*
 * Playback is driven through the Audio495781 screen while Host plays the system's part and hands
 * out the AudioService instance. open() builds a fresh Host, takes its service, records the state
 * extra of every STATE_CHANGED broadcast into states in arrival order, and opens the screen. The
 * helpers click rows, buttons and menu items and then run Host, so the service's work and the
 * screen's updates are finished before the assertions. elapse advances the main looper's clock,
 * which drives timers and playback progress, and close destroys the screen after each test so that
 * its receivers stop hearing broadcasts.
 */
package com.soltenia.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback jobs through the screen, with Host doing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Replaced in theManagerHandsTheLoadedListToTheService, which also swaps in that Host's
     * service.
     */
    private Host host;
    private ActivityController<Audio495781> controller;
    private Audio495781 screen;
    private AudioService service;
    /**
     * Only tests that call clear() reset it, so a test sees every state since open() unless it
     * clears the list.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void open() {
        host = new Host();
        service = host.service(AudioService.class);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.soltenia.jefactorymp3.extra.STATE"));
            }
        }, new IntentFilter("com.soltenia.jefactorymp3.broadcast.STATE_CHANGED"));
        reopen();
    }

    /**
     * Closes the screen, so that its receivers leave the local broadcasts that outlive a test.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Replaces controller and screen; the callers close the previous controller before calling it.
     */
    private void reopen() {
        controller = Robolectric.buildActivity(Audio495781.class).setup();
        screen = controller.get();
        host.run();
    }

    /**
     * The measure and layout pass makes the RecyclerView create its child views, so getChildAt can
     * return a row.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(index);
    }

    /**
     * Checks straight away that the service plays the tapped track, so a failure shows at the tap
     * rather than at a later assertion.
     */
    private void tap(int index) {
        row(index).performClick();
        host.run();
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrent(index));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void elapse(int millis) {
        // idleFor moves the main looper's virtual clock forward and runs every task that falls
        // due, including progress updates and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        tap(1);
        // A tap yields exactly two states, Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Evening Tone", text(R.id.track_title));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(Host.TRACK_MILLIS, bar.getMax());
        // The total time shows Host.TRACK_MILLIS as 0:30.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseBlinksAndPlayResumesAtThePosition() {
        tap(0);
        elapse(5000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        int position = service.getCurrentPosition();
        assertTrue(position >= 5000);
        assertTrue(shown(R.id.play));
        // 600 ms after pausing, the current time is hidden because it blinks while paused.
        elapse(600);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // Play resumes within 100 ms of where the pause left off.
        assertTrue(service.getCurrentPosition() - position < 100);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        // another row tapped while paused starts that track, not the paused one
        click(R.id.pause);
        tap(1);
        assertTrue(service.getCurrentPosition() < 100);
    }

    @Test
    public void stopFromTheMenuClearsTheControls() {
        tap(0);
        elapse(3000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPreviousFollowThePlayOrder() {
        tap(0);
        click(R.id.next);
        // The change of track is waited on with host.until, which must report that the condition
        // was reached.
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrent(1)));
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrent(0)));
        // The shuffled order puts the current track first, so the next track after track 0 is
        // shuffleOrder.get(1).
        menu(R.id.shuffle_mode_on);
        int second = service.getPlaylist().shuffleOrder.get(1);
        click(R.id.next);
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrent(second)));
        assertTrue(row(second).isActivated());
    }

    @Test
    public void aTrackEndMovesOnAsTheRepeatModeSays() {
        // Track 3 is the last one and repeat starts off, so its end stops playback.
        tap(3);
        elapse(Host.TRACK_MILLIS + 500);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));

        menu(R.id.repeat_mode_single);
        tap(1);
        states.clear();
        // With ONE_TRACK the same track starts again, giving a fresh Preparing and Playing pair.
        elapse(Host.TRACK_MILLIS + 500);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.getPlaylist().isCurrent(1));

        menu(R.id.repeat_mode_all);
        // With ALL_TRACKS the end of the last track wraps to track 0.
        tap(3);
        elapse(Host.TRACK_MILLIS + 500);
        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().isCurrent(0));
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        // Every source reports a 90000 ms duration, so a seek to 61000 lies within the track;
        // 61000 ms shows as 1:01, and 5000 ms later the bar reads 65 s and the label 1:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        host.run();
        assertEquals(61000, service.getCurrentPosition());
        assertEquals(61000, bar.getProgress());
        assertEquals("1:01", text(R.id.time_current));
        elapse(5000);
        assertEquals(65, bar.getProgress() / 1000);
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void anUnplayableTrackShowsTheError() {
        // tap() is not used because its playing check would fail; the error text names the track's
        // title.
        service.getPlaylist().getItem(0).uri = "missing.mp3";
        row(0).performClick();
        host.run();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aReopenedScreenShowsThePlayingTrack() {
        tap(1);
        // The reopened screen takes its title, buttons, seek bar and activated row from the
        // service, which is still playing.
        close();
        reopen();
        assertEquals("Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(row(1).isActivated());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareUsesTheNowPlayingText() {
        tap(2);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Night Tone http://localhost:8765/night_tone.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theManagerHandsTheLoadedListToTheService() {
        // A new process: the saved list is on storage, the service holds none.
        close();
        host = new Host();
        service = host.service(AudioService.class);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.soltenia.jefactorymp3.extra.TRACK_INDEX", 2);
        play.putExtra("com.soltenia.jefactorymp3.extra.PLAYLIST_ID",
                "Audio495781/playlist_930702_683406_495781");
        play.putExtra("com.soltenia.jefactorymp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                host.app, 1, Audio495781_PlaylistManager.createLoadIntent(host.app,
                        "Audio495781_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        assertTrue(host.until(() -> service.isPlaying() && service.getPlaylist().isCurrent(2)));

        // A refresh while it plays keeps the track on the expanded list.
        reopen();
        Playlist before = service.getPlaylist();
        menu(R.id.refresh);
        assertTrue(host.until(() -> service.getPlaylist() != before));
        host.run();
        assertEquals(4, service.getPlaylist().getCount());
        assertTrue(service.getPlaylist().isCurrent(2));
        assertSame(service.getPlaylist(), Audio495781_PlaylistManager.getCurrentPlaylist());
        assertTrue(service.isPlaying());
        assertTrue(row(2).isActivated());
    }
}
