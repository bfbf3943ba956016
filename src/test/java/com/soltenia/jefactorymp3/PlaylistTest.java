/*
 * The playlist manager service and the Playlist model are tested both through the screen and
 * directly. startHost creates a Host and records each manager broadcast as the last part of its
 * action, followed by ":" and the status extra when present, for example
 * "PLAYLIST_NOT_LOADED:NOT_FOUND". Manager tests start the service with request and check
 * broadcasts and the stored status. Model tests build playlists with list() and check index
 * bounds, repeat and shuffle moves, identity, and a write-and-read round trip through
 * PlaylistLoader.
 */
package com.soltenia.jefactorymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Action names are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name.
     */
    private static final String PREFIX = "com.soltenia.jefactorymp3.Audio495781.PlaylistManager.";
    /**
     * Lives in the app's files directory, reached through getFileStreamPath.
     */
    private static final String FILE = "Audio495781_playlist.json";

    private final List<String> broadcasts = new ArrayList<>();

    private Host startHost() {
        Host host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        // The filter also lists the default category, so broadcasts sent with that category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.STATUS");
                // Strips PREFIX and "broadcast.", so an ERROR broadcast with status ERROR_LOADING
                // is recorded as "ERROR:ERROR_LOADING".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length())
                        + (status != null ? ":" + status : ""));
            }
        }, filter);
        return host;
    }

    private ActivityController<Audio495781> open(Host host) {
        ActivityController<Audio495781> screen = Robolectric.buildActivity(Audio495781.class).setup();
        // Running Host lets the manager finish loading or expanding before the caller looks at the
        // screen.
        host.run();
        return screen;
    }

    /**
     * Rows are read as TextViews after a layout pass, since RecyclerView creates no children
     * before layout.
     */
    private static List<String> rowTitles(Audio495781 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++)
            titles.add(((TextView) list.getChildAt(n)).getText().toString());
        return titles;
    }

    private static String text(Audio495781 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void openingTheScreenShowsTheShippedPlaylistAndIdleControls() {
        Audio495781 screen = open(startHost()).get();

        // The four shipped tracks are shown, with the title "Music" and idle controls: no track,
        // zero times, only play visible and the seek bar disabled.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone", "Local Radio"), rowTitles(screen));
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void firstStartExpandsAndSavesThenLaterStartsLoadOrExpandAStaleFile() throws Exception {
        Host host = startHost();
        // Nothing is saved on the first start, so the manager reports NOT_FOUND, expands, and
        // saves once the screen closes and Host runs; only the first three broadcasts are checked,
        // since more may follow.
        open(host).pause().stop().destroy();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts.subList(0, 3));
        assertEquals(PlaylistStatus.SAVED, Audio495781_PlaylistManager.readStatus(host.app));
        File saved = host.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());

        broadcasts.clear();
        // A new Host finds the saved file and loads it instead of expanding.
        Audio495781 second = open(startHost()).get();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(4, rowTitles(second).size());
        assertEquals("http://localhost:8765/night_tone.mp3",
                Audio495781_PlaylistManager.getCurrentPlaylist().getUri(2));

        // A file written two days ago is older than the one-day limit.
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms is written into the file's first timestamp
        // field, so the next start reports STALE and expands again.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo)
                .getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        open(startHost());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED"), broadcasts.subList(0, 2));
    }

    /**
     * Starts the manager with an explicit intent; the filename extra is added only when one is
     * given.
     */
    private void request(Host host, String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio495781_PlaylistManager.class);
        if (filename != null)
            intent.putExtra("com.soltenia.jefactorymp3.PlaylistManager.extra.FILENAME", filename);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void managerRequestsEndInTheirErrorOrCancelledStatus() {
        Host host = startHost();
        // A LOAD with no filename ends in ERROR_LOADING, and the SAVE then ends in ERROR_SAVING,
        // which is the last status stored.
        request(host, "LOAD", null);
        request(host, "SAVE", FILE);
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio495781_PlaylistManager.readStatus(host.app));

        Audio495781_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(host.app).build());
        // After a current playlist is set and CANCEL is sent, the next LOAD and EXPAND end in
        // their cancelled statuses.
        request(host, "CANCEL", null);
        request(host, "LOAD", FILE);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio495781_PlaylistManager.readStatus(host.app));
        request(host, "EXPAND", FILE);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio495781_PlaylistManager.readStatus(host.app));
    }

    /**
     * Gives every track the same name, "t0.mp3" and so on, for its three string arrays and leaves
     * the fourth empty; the Builder gets a null context, and every list made here has the id
     * "list".
     */
    private static Playlist list(int count, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        for (int n = 0; n < count; n++)
            files[n] = "t" + n + ".mp3";
        Playlist.Builder builder = new Playlist.Builder(null).setTracks(files, files, files, new String[0]);
        builder.id = "list";
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void indexChecksRejectWhatIsNotATrack() {
        Playlist p = list(3, Playlist.RepeatMode.OFF);
        // An index outside 0 to count-1 gives null from getItem, and setCurrentIndex(7) is ignored
        // so 1 stays current, while -1 clears the current track.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
        p.setCurrentIndex(1);
        p.setCurrentIndex(7);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.isCurrent(1));
        p.setCurrentIndex(-1);
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrent(-1));
    }

    @Test
    public void movingPastEitherEndFollowsTheRepeatMode() {
        // For each repeat mode, a manual move past either end wraps and returns true only for
        // ALL_TRACKS; otherwise it returns false and the index stays. With 3 tracks, next from 2
        // gives 0 and previous from 0 gives 2.
        for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values()) {
            boolean wraps = repeat == Playlist.RepeatMode.ALL_TRACKS;
            Playlist p = list(3, repeat);
            p.setCurrentIndex(2);
            assertEquals(repeat.name(), wraps, p.moveNext(Playlist.AdvanceMode.MANUAL));
            assertEquals(repeat.name(), wraps ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            assertEquals(repeat.name(), wraps, p.movePrevious());
            assertEquals(repeat.name(), wraps ? 2 : 0, p.getCurrentIndex());
            // At a track's end ONE_TRACK keeps the track; the others move on.
            p.setCurrentIndex(1);
            assertTrue(p.moveNext(Playlist.AdvanceMode.AUTOMATIC));
            assertEquals(repeat.name(), repeat == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleOrderHoldsEveryTrackOnceWithTheCurrentFirstAndIsFollowed() {
        // With 20 tracks and track 7 current, the shuffled order holds 20 distinct indexes with 7
        // first; next goes to shuffleOrder.get(1) and previous comes back to 7.
        Playlist p = list(20, Playlist.RepeatMode.OFF);
        p.setCurrentIndex(7);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(20, new HashSet<>(p.shuffleOrder).size());
        assertEquals(7, (int) p.shuffleOrder.get(0));
        p.moveNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(p.shuffleOrder.get(1), Integer.valueOf(p.getCurrentIndex()));
        p.movePrevious();
        assertEquals(7, p.getCurrentIndex());
    }

    @Test
    public void sameListMeansTheSameId() {
        // The lists differ in track count and repeat mode yet are the same list, because their ids
        // match.
        Playlist a = list(2, Playlist.RepeatMode.OFF);
        Playlist b = list(5, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(a.isSameAs(b));
        b.id = "other";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }

    @Test
    public void writtenListLoadsBackWithEveryField() throws Exception {
        Context context = new Host().app;
        // Every field is set away from its default, including a shuffled order and current index
        // 2, so that the round trip checks each one.
        Playlist p = list(3, Playlist.RepeatMode.ONE_TRACK);
        p.key = "key";
        p.source = Playlist.Builder.Source.RESOURCES;
        p.folder = "music";
        p.title = "Tones";
        p.flags = Playlist.FLAG_AUTOMATIC_UPDATE;
        p.author = "me";
        p.genre = "ambient";
        p.description = null;
        p.state = AudioService.State.Paused;
        AudioItem item = p.getItem(1);
        item.artist = "A";
        item.album = "B";
        item.year = "1999";
        item.type = AudioItem.Type.REMOTE;
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();

        // The writer records a timestamp, which must come back unchanged through load.
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(context.getFileStreamPath("p.json")))) {
            writer.write(out);
        }
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.load(context, "p.json");
        // The Playlist is rebuilt from the finished loader, and the arrays compare every field
        // plus the current index.
        Playlist back = new Playlist(reader, context);

        assertEquals(Playlist.PlaylistLoader.State.FINISHED, reader.state);
        assertEquals(writer.timestampMillis, reader.timestampMillis);
        assertArrayEquals(new Object[] {p.key, p.id, p.source, p.folder, p.title, p.flags, p.repeatMode,
                p.shuffleMode, p.state, p.author, p.description, p.artwork, p.genre, p.items, p.shuffleOrder, 2},
                new Object[] {back.key, back.id, back.source, back.folder, back.title, back.flags, back.repeatMode,
                back.shuffleMode, back.state, back.author, back.description, back.artwork, back.genre, back.items,
                back.shuffleOrder, back.getCurrentIndex()});
        // Item 1 was written as REMOTE and must not come back as ASSET.
        assertNotEquals(AudioItem.Type.ASSET, back.getItem(1).type);
    }
}
