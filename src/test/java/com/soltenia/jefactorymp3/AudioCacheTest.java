/*
 * Each test drives Audio495781 and its AudioCacheService under Robolectric through a Host, against
 * a local HttpServer that serve() starts and stop() closes. open() builds the activity, records
 * each cache broadcast into events and keeps the playlist and the bound service, so select, remote
 * and download need it first. Tests pick context menu items with select, then poll with host.until
 * for the statuses, cache entries or files they expect.
 */
package com.soltenia.jefactorymp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: downloads from a server on this machine, deletions, the cache files and the
 * screen's cache sync.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the cache broadcasts and actions; a broadcast is ACTION + "broadcast." + its name,
     * which the receiver in open() strips again.
     */
    private static final String ACTION = "com.soltenia.jefactorymp3.AudioCache.";
    /**
     * Saved cache map names; the screen test expects OLD_CACHE's entries merged into CACHE and the
     * OLD_CACHE file removed.
     */
    private static final String CACHE = "audio_cache.dat", OLD_CACHE = "Audio495781_cache.dat";

    /**
     * Read relative to the working directory for each test instance; a missing file makes read
     * throw and every test fail at construction.
     */
    private final byte[] track = read("stubs/media/night_tone.mp3");
    /**
     * Holds /slow.mp3 after its first 1000 bytes; counted down by the cancel test or by stop(),
     * and that one count frees every waiting request.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One entry per received broadcast, its name plus an optional ":" and status, for example
     * "DOWNLOADED" or "STATUS_CHANGE:QUEUED".
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Host host;
    private ActivityController<Audio495781> controller;
    private AudioCacheService cache;
    private Playlist playlist;

    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void serve() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As in a new process, no cache maps of earlier tests' services (Host clears the receivers)
        for (String name : new String[] {CACHE, OLD_CACHE, "saved.dat"})
            AudioCacheService.registerCacheMap(name, null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // With a pool, a /slow.mp3 request waiting on the latch doesn't stall the other requests
        // on the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        // /night_tone.mp3 serves the track, /slow.mp3 holds its rest back until released and
        // /page.mp3 answers with a web page.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // Every path, the web page too, promises the full track length and sends the track
            // bytes, so only the Content-Type tells /page.mp3 apart.
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the client start receiving before /slow.mp3
                // waits; a track shorter than 1000 bytes throws here and ends in the catch.
                out.write(track, 0, 1000);
                out.flush();
                if (path.equals("/slow.mp3"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(track, 1000, track.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Frees a handler still held at the latch before stop(0) closes the server without waiting
        // for exchanges to finish.
        release.countDown();
        server.stop(0);
    }

    private Audio495781 open() {
        // Host resets LocalBroadcastManager, so the receiver below must be registered after it, on
        // that fresh instance, or it would never hear the service.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR"})
            filter.addAction(ACTION + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.soltenia.jefactorymp3.extra.STATUS");
                // Strips ACTION and the 10 characters of "broadcast.", so an ACTION +
                // "broadcast.STATUS_CHANGE" intent with status QUEUED is recorded as
                // "STATUS_CHANGE:QUEUED".
                events.add(intent.getAction().substring(ACTION.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // setup() creates, starts and resumes the activity; host.run() then delivers its start
        // intents and idles the looper before the playlist and service are read.
        controller = Robolectric.buildActivity(Audio495781.class).setup();
        host.run();
        playlist = ((AudioListAdapter) adapter()).playlist;
        cache = host.service(AudioCacheService.class);
        return controller.get();
    }

    private RecyclerView.Adapter<?> adapter() {
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Calls the activity's context menu handler directly, with no menu shown; each test passes the
     * playlist position it acts on as the item id.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    private String remote(String name) {
        // Points playlist item 2 at the local server and returns that URI; needs open() first,
        // which sets playlist.
        return playlist.getItem(2).uri = base + "/" + name;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (String event : events)
            if (event.startsWith("STATUS_CHANGE:"))
                statuses.add(event.substring(14));
        return statuses;
    }

    private String download() {
        String uri = remote("night_tone.mp3");
        select(12, 2);
        // until returns false once the app has been idle for 10 seconds or after 15 seconds in
        // all, failing the download here.
        assertTrue(host.until(() -> cache.isCached(uri) && events.contains("DOWNLOADED")));
        return uri;
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadsTheRemoteTrackIntoTheCacheOnce() {
        open();
        String uri = download();
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        File file = new File(cache.getCachePath(uri));
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(track, read(file.getPath()));
        assertFalse(notificationShown());

        select(12, 2);
        assertTrue(host.until(() -> events.contains("ALREADY_IN_CACHE")));
        assertFalse(notificationShown());

        // The same bytes served as text/html must end in ERROR with no cached entry and no file
        // under its name.
        String page = remote("page.mp3");
        select(12, 2);
        assertTrue(host.until(() -> cache.getCacheItem(page).status == CacheItem.Status.ERROR));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.cache.getDirectory(), "page.mp3").exists());
        assertFalse(notificationShown());
    }

    @Test
    public void downloadThenPlayPlaysTheCachedFile() {
        open();
        String uri = remote("night_tone.mp3");
        // The track can no longer be had from the network once it is downloaded.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("server stopped"));
        select(11, 2);
        AudioService player = host.service(AudioService.class);
        // The current item keeps its remote URI even though, per the exception added above, that
        // URI can't be opened.
        assertTrue(host.until(() -> player.isPlaying() && player.getCurrentItem().uri.equals(uri)));
        assertTrue(cache.isCached(uri));
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadWithoutStorageRemovesTheNotification() {
        open();
        remote("night_tone.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(12, 2);
        // Nothing to wait for, so run() just delivers intents and idles until 200 ms pass quietly;
        // then the notification must be gone.
        host.run();
        assertFalse(notificationShown());
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsTheCurrentTrack() {
        open();
        AudioService player = host.service(AudioService.class);
        String current = playlist.getItem(0).uri, other = playlist.getItem(1).uri;
        select(14, 0);
        assertTrue(host.until(player::isPlaying));
        select(16, 1);
        host.run();
        assertTrue(player.isPlaying());
        select(16, 0);
        assertTrue(host.until(player::isPaused));
        select(15, 0);
        assertTrue(host.until(player::isPlaying));
        // Moving to 5000 ms and giving both items saved progress of 5000 makes the reset below
        // observable.
        player.seekTo(5000);
        for (String uri : new String[] {current, other}) {
            cache.setStatus(uri, CacheItem.Status.STOPPED);
            cache.setProgress(uri, 5000);
        }
        select(18, 0);
        select(18, 1);
        assertTrue(player.getCurrentPosition() < 5000);
        assertEquals(0, cache.getCacheItem(current).progress);
        assertEquals(0, cache.getCacheItem(other).progress);
        select(17, 0);
        assertTrue(host.until(player::isStopped));
    }

    @Test
    public void cancelStopsTheDownloadAndKeepsNoFile() {
        open();
        String uri = remote("slow.mp3");
        select(12, 2);
        assertTrue(host.until(() -> cache.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING));
        select(13, 2);
        // The rest of the track is sent once the downloader has been handed the cancel.
        assertTrue(host.until(() -> {
            // An empty queue means Host has delivered every start intent, the cancel included;
            // counting down an already open latch on later polls changes nothing.
            if (shadowOf(host.app).peekNextStartedService() == null)
                release.countDown();
            return cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED;
        }));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.cache.getDirectory(), "slow.mp3").exists());
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        open();
        String uri = download();
        File file = new File(cache.getCachePath(uri));
        select(19, 2);
        assertTrue(host.until(() -> events.contains("DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() {
        host = new Host();
        AudioCacheService first = host.service(AudioCacheService.class);
        first.setStatus("http://localhost/a.mp3", CacheItem.Status.DOWNLOADED);
        first.setStored("http://localhost/a.mp3", true);
        host.app.startService(new Intent(ACTION + "action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra("com.soltenia.jefactorymp3.extra.FILENAME", "saved.dat"));
        assertTrue(host.until(() -> host.app.getFileStreamPath("saved.dat").exists()));
        // Dropping the registered map and destroying the service leave only the saved file, as if
        // the process had ended.
        AudioCacheService.registerCacheMap("saved.dat", null);
        first.onDestroy();

        // A new Host has an empty service table, so the LOAD_CACHE start builds a second
        // AudioCacheService that has to read saved.dat.
        host = new Host();
        host.app.startService(new Intent(ACTION + "action.LOAD_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra("com.soltenia.jefactorymp3.extra.FILENAME", "saved.dat"));
        assertTrue(host.until(() -> AudioCacheService.getCacheMap("saved.dat") != null));
        CacheItem item = AudioCacheService.getCacheMap("saved.dat").getItem("http://localhost/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.stored);
    }

    @Test
    public void screenMovesTheServiceToTheSharedFileAndMergesTheOldOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap shared = new AudioCacheMap(null), old = new AudioCacheMap(null);
        shared.setStatus("shared.mp3", CacheItem.Status.STOPPED);
        shared.save(app, CACHE);
        old.setStatus("old.mp3", CacheItem.Status.PAUSED);
        old.save(app, OLD_CACHE);
        open();
        assertTrue(host.until(() -> !app.getFileStreamPath(OLD_CACHE).exists() && cache.cache.contains("old.mp3")));
        assertEquals(CACHE, cache.currentFile);
        assertEquals(CacheItem.Status.STOPPED, cache.getCacheItem("shared.mp3").status);
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem("old.mp3").status);
        assertTrue(AudioCacheService.isNotFound(app, OLD_CACHE));
    }

    @Test
    public void syncOnAFreshStartUnmarksAVanishedFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The third of the app's bundled track URIs, marked stored at a local path gone.mp3 that
        // no file backs.
        String uri = app.getResources().getStringArray(R.array.Audio495781_track_files)[2];
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStored(uri, true);
        saved.setLocalPath(uri, "gone.mp3");
        saved.save(app, CACHE);
        open();
        assertTrue(host.until(() -> !cache.isCached(uri)));
    }

    @Test
    public void syncMatchesTheCacheToStorageAndPlayback() throws Exception {
        open();
        // Stopping first means the start below runs a fresh sync over the edits made while
        // stopped.
        controller.stop();
        AudioCacheMap map = cache.cache;
        String gone = playlist.getItem(0).uri, here = playlist.getItem(1).uri, played = playlist.getItem(2).uri;
        map.setStored(gone, true);
        map.setLocalPath(gone, "gone.mp3");
        map.setStatus(here, CacheItem.Status.DOWNLOADED);
        map.setLocalPath(here, "here.mp3");
        // here.mp3 is created for real while gone.mp3 never is; played is marked PLAYING with
        // nothing playing.
        new File(map.getDirectory()).mkdirs();
        new File(map.getDirectory(), "here.mp3").createNewFile();
        map.setStatus(played, CacheItem.Status.PLAYING);
        boolean[] redrawn = {false};
        // Counts a change only when CacheSyncTask is on the call stack, so other adapter refreshes
        // can't satisfy the wait.
        adapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] |= Arrays.toString(new Throwable().getStackTrace()).contains("CacheSyncTask");
            }
        });
        controller.start();
        assertTrue(host.until(() -> redrawn[0]));
        // Sync unmarks the missing file, marks the existing one cached and turns the stale PLAYING
        // into STOPPED.
        assertFalse(map.isCached(gone));
        assertTrue(map.isCached(here));
        assertEquals(CacheItem.Status.STOPPED, map.getStatus(played));
    }
}
