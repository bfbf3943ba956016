/*
 * Tests the Track info dialog by handing the menu item straight to onContextItemSelected and then
 * waiting until the progress dialog has been replaced. Tags are planted in the shadow metadata
 * retriever keyed by data source: for bundled assets the descriptor transform set in start() turns
 * a descriptor into "asset@" plus its offset, and tagAsset builds that same key from the asset's
 * start offset; for a file the path is the key. Live streams are answered by a local HttpServer at
 * /7.html, whose body statusPage fixes and whose reply a latch can hold back. Sections are read by
 * resource ids formed as the section name plus _heading, _line and _text.
 */
package com.soltenia.jefactorymp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The context menu's Track info: progress dialog, then the info dialog, for bundled, local and
 * live tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Host host;
    private ActivityController<Audio495781> controller;
    private HttpServer server;

    @Before
    public void start() {
        host = new Host();
        controller = Robolectric.buildActivity(Audio495781.class).setup();
        host.run();
        // Bundled tracks are read through their asset's descriptor, known here by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stop() {
        // Undoes the descriptor transform from start() so it does not carry into other tests.
        DataSource.reset();
        if (server != null)
            server.stop(0);
    }

    /**
     * Tests change fields on the item returned here before choosing Track info, so the task reads
     * the changed uri or type.
     */
    private AudioItem track(int index) {
        return Audio495781_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    /**
     * A null value plants a missing tag, which the dialog must hide.
     */
    private static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /**
     * The key must equal the transform's "asset@" plus offset string or the retriever finds no
     * tags; the descriptor is closed by the try.
     */
    private void tagAsset(String name, String title, String artist, String album, String year) throws Exception {
        try (AssetFileDescriptor asset = controller.get().getAssets().openFd(name)) {
            tags(DataSource.toDataSource("asset@" + asset.getStartOffset()), title, artist, album, year);
        }
    }

    /** Picks Track info in the track's context menu; the progress dialog shows at once. */
    private void trackInfo(int index) {
        // No menu is shown; the item's id is the track index, and with group 6 it is passed
        // straight to the handler.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing as soon as the handler returns, before any task work
        // runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
    }

    private Dialog infoDialog() {
        // The wait must succeed; a progress dialog that never goes away fails the test here.
        assertTrue(host.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A section's text, or null when its heading, line and text are all hidden. */
    private String text(Dialog dialog, String section) {
        View heading = dialog.findViewById(id(section + "_heading"));
        View line = dialog.findViewById(id(section + "_line"));
        TextView text = dialog.findViewById(id(section + "_text"));
        boolean shown = text.getVisibility() == View.VISIBLE;
        // All three views must share one visibility, so a heading left visible over hidden text
        // fails.
        assertTrue(heading.getVisibility() == text.getVisibility() && line.getVisibility() == text.getVisibility());
        return shown ? text.getText().toString() : null;
    }

    private int id(String name) {
        // Ids are built from strings at run time; getIdentifier returns 0 for a name with no id.
        return host.app.getResources().getIdentifier(name, "id", host.app.getPackageName());
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * The handler waits on the latch before replying: a count of 0 replies at once, a count of 1
     * holds the reply until countDown. Track 3 is pointed at the server root, and only /7.html
     * under it is served.
     */
    private void statusPage(String body, CountDownLatch answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the page.
                Thread.currentThread().interrupt();
            }
            byte[] page = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        track(3).uri = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        tagAsset("morning_tone.mp3", "Dawn", "Tone Maker", "Days", "2019");
        trackInfo(0);
        Dialog dialog = infoDialog();
        assertEquals("Dawn", title(dialog));
        assertEquals("Tone Maker", text(dialog, "artist"));
        assertEquals("Days", text(dialog, "album"));
        assertEquals("2019", text(dialog, "year"));
        // A bundled track has no stream section; the description comes from the playlist, not from
        // the tags.
        assertNull(text(dialog, "shoutcast"));
        assertEquals("A bright tone to start the day.", text(dialog, "description"));
    }

    @Test
    public void localFileTrackShowsItsTagsAndHidesMissingOnes() {
        AudioItem file = track(2);
        // Track 2 is turned into a file track whose path is also its metadata key.
        file.type = AudioItem.Type.FILE;
        file.uri = "/sdcard/Music/night_tone.mp3";
        tags(DataSource.toDataSource(file.uri), "Night", "Tone Maker", null, null);
        trackInfo(2);
        Dialog dialog = infoDialog();
        assertEquals("Night", title(dialog));
        assertEquals("Tone Maker", text(dialog, "artist"));
        assertNull(text(dialog, "album"));
        assertNull(text(dialog, "year"));
    }

    @Test
    public void liveStreamShowsTheServerStatus() throws Exception {
        CountDownLatch now = new CountDownLatch(0);
        // Reading the fields in order against the asserts: 3 listeners, 1 for online, peak 9, max
        // 100, 5 unique and bitrate 128; everything after the sixth comma, "Tone, live", is the
        // song, with its comma kept.
        statusPage("<html><body>3,1,9,100,5,128,Tone, live</body></html>", now);
        trackInfo(3);
        Dialog dialog = infoDialog();
        String crlf = System.lineSeparator();
        // The title is the station name, a blank line, then the song, joined by the platform line
        // separator.
        assertEquals("Local Radio" + crlf + crlf + "Tone, live", title(dialog));
        assertEquals(String.join(crlf, "Stream is online", "Listeners: 3 (5 unique)",
                "Peak listeners: 9", "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog, "shoutcast"));
        assertEquals("A live stream from this machine.", text(dialog, "description"));
    }

    @Test
    public void missingAssetStillOpensTheDialogWithTitleAndDescription() {
        // The asset cannot be opened, yet the dialog still shows the playlist title and
        // description with no tag sections.
        track(1).uri = "missing.mp3";
        trackInfo(1);
        Dialog dialog = infoDialog();
        assertEquals("Evening Tone", title(dialog));
        assertNull(text(dialog, "artist"));
        assertEquals("A calm tone for the evening.", text(dialog, "description"));
    }

    @Test
    public void silentStreamServerGivesNoStreamSection() throws Exception {
        int closed;
        // A port from a socket that is closed at once is no longer listening, so the status
        // request fails to connect and the title has no song line.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        track(3).uri = "http://localhost:" + closed + "/";
        trackInfo(3);
        Dialog dialog = infoDialog();
        assertEquals("Local Radio", title(dialog));
        assertNull(text(dialog, "shoutcast"));
        assertEquals("A live stream from this machine.", text(dialog, "description"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // The latch holds the server's reply, so the task is still waiting when the progress
        // dialog is cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        statusPage("<html><body>3,1,9,100,5,128,Tone</body></html>", answer);
        trackInfo(3);
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        answer.countDown();
        host.run();
        // The latest dialog is still the hidden progress dialog, so no info dialog opened once the
        // reply came.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(controller.get().showingTrackInfo);
    }

    @Test
    public void turningTheDeviceKeepsTheDialog() throws Exception {
        tagAsset("evening_tone.mp3", "Dusk", "Tone Maker", "Days", "2020");
        trackInfo(1);
        Dialog dialog = infoDialog();
        // The "+land" qualifier turns the device to landscape; the dialog is rebuilt as a new
        // instance that must show the same content.
        host.turn(controller, "+land");
        Dialog turned = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, turned);
        assertTrue(turned.isShowing());
        assertEquals("Dusk", title(turned));
        assertEquals("Tone Maker", text(turned, "artist"));
        assertEquals("Days", text(turned, "album"));
        assertEquals("2020", text(turned, "year"));
        assertEquals("A calm tone for the evening.", text(turned, "description"));
    }
}
