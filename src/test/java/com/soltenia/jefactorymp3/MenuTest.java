/*
 * Tests open the Audio495781 screen through Robolectric and let Host run the work the screen
 * starts. They then press its views and menu items as a user would, and check toasts, tints,
 * icons, checked menu items, shared preferences and the Playlist held by the list's adapter. Every
 * controller made by open is kept in opened so that close can shut it after the test. screen() is
 * open() followed by host.run(), so tests that need the playlist use it, while tests of the empty
 * state use open() and run Host later themselves.
 */
package com.soltenia.jefactorymp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's menus, mode controls, share, refresh and context menu, driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Not final: the shuffle test swaps in a new Host halfway, and later screen() calls then run
     * that one.
     */
    private Host host = new Host();

    /**
     * Filled only by open(), so screens built any other way are not closed after the test.
     */
    private final List<ActivityController<Audio495781>> opened = new ArrayList<>();

    /**
     * The local broadcast manager outlives a test: screens left open would hear the next test's
     * broadcasts.
     */
    @After
    public void close() {
        for (ActivityController<Audio495781> c : opened)
            c.close();
    }

    /**
     * setup() takes the activity through creation to a resumed, visible screen, but the playlist
     * only appears after Host runs, as the repeat test relies on.
     */
    private ActivityController<Audio495781> open() {
        ActivityController<Audio495781> c = Robolectric.buildActivity(Audio495781.class).setup();
        opened.add(c);
        return c;
    }

    private ActivityController<Audio495781> screen() {
        ActivityController<Audio495781> c = open();
        host.run();
        return c;
    }

    /**
     * Reaches through the recycler's adapter to its playlist field, so a refresh that swaps the
     * adapter's list shows up as a different object here.
     */
    private static Playlist list(Audio495781 a) {
        return ((AudioListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * The shadow returns the menu as created; running onPrepareOptionsMenu on it brings the
     * checked states up to the current modes before they are read.
     */
    private static Menu menu(Audio495781 a) {
        Menu menu = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void click(Audio495781 a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * getNextStartedActivity consumes the intent, so each share click needs its own call; the text
     * is returned only after the intent is checked to be a plain-text ACTION_SEND.
     */
    private static String shared(Audio495781 a) {
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Gives the drawable resource the image was inflated from, so it can be compared with
     * R.drawable constants.
     */
    private static int icon(Audio495781 a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * A key that was never written comes back as null, which the repeat test uses to show that
     * nothing was stored.
     */
    private static String pref(Context c, String key) {
        return c.getSharedPreferences("com.soltenia.jefactorymp3.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleTogglesTintsReordersAndPersists() {
        Audio495781 a = screen().get();
        ImageView indicator = a.findViewById(R.id.indicator_shuffle);
        ImageView play = a.findViewById(R.id.play);
        // Turning shuffle on tints the indicator with the same colour filter as the play button.
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), indicator.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list(a).shuffleMode);
        // One play-order entry for each of the four shipped tracks.
        assertEquals(4, list(a).shuffleOrder.size());
        assertEquals("SHUFFLE", pref(a, "PLAYLIST_MODE"));

        // A new Host and a new screen read the mode back from the stored preference.
        host = new Host();
        Audio495781 b = screen().get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list(b).shuffleMode);
        assertTrue(menu(b).findItem(R.id.shuffle_mode_on).isChecked());
        // the loaded list and a refreshed one get a play order too
        assertEquals(4, list(b).shuffleOrder.size());
        shadowOf(b).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, list(b).shuffleOrder.size());
        shadowOf(b).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list(b).shuffleMode);
        assertTrue(menu(b).findItem(R.id.shuffle_mode_off).isChecked());
        // Shuffle is off after the menu item, so the first click turns it on and the second turns
        // it off, leaving the toast "Shuffle is off" and a tint that no longer matches the play
        // button.
        click(b, R.id.indicator_shuffle);
        click(b, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        indicator = b.findViewById(R.id.indicator_shuffle);
        assertFalse(((ImageView) b.findViewById(R.id.play)).getColorFilter().equals(indicator.getColorFilter()));
    }

    @Test
    public void repeatCyclesWithToastsIconAndMenu() {
        // Host has not run yet, so the screen holds no playlist.
        Audio495781 a = open().get();
        // no playlist yet: the repeat items are left to the base class, which takes none
        assertFalse(a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertNull(pref(a, "REPEAT_MODE"));
        host.run();
        // Starting from OFF, three clicks cycle through ONE_TRACK, ALL_TRACKS and back to OFF,
        // with one toast recorded for each step.
        String[] toasts = new String[3];
        for (int n = 0; n < 3; n++) {
            click(a, R.id.indicator_repeat);
            toasts[n] = ShadowToast.getTextOfLatestToast();
            if (n == 0) {
                assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
                assertEquals(Playlist.RepeatMode.ONE_TRACK, list(a).repeatMode);
                assertTrue(menu(a).findItem(R.id.repeat_mode_single).isChecked());
            }
        }
        assertEquals("[Repeating the current song, Repeating all songs, Repeat is off]", Arrays.toString(toasts));
        // After a full cycle the icon and the stored mode are back to the plain repeat state.
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
        assertEquals("OFF", pref(a, "REPEAT_MODE"));
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list(a).repeatMode);
        assertEquals("ALL_TRACKS", pref(a, "REPEAT_MODE"));
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheScreenTitle() {
        Audio495781 a = screen().get();
        // With no current track the shared text uses the screen title, "Music".
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Music", shared(a));
        Playlist p = list(a);
        p.getItem(0).artist = "A";
        p.getItem(0).year = "1999";
        p.setCurrentIndex(0);
        // Track 0 now has an artist and a year, and both appear in brackets after the title.
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone (A, 1999)", shared(a));
        // Track 2 has no artist or year set here, and its text ends with its URI instead.
        p.setCurrentIndex(2);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Night Tone http://localhost:8765/night_tone.mp3", shared(a));
    }

    /**
     * A RecyclerView creates no child views until it is measured and laid out, so a fixed
     * 1080x1920 layout pass is made before rows are read.
     */
    private static RecyclerView rows(Audio495781 a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The context menu that the long press opens is read back as the latest alert dialog.
     */
    private static ShadowAlertDialog longPress(Audio495781 a, int row) {
        rows(a).getChildAt(row).performLongClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Joins the dialog's adapter entries into one string so the whole menu can be compared at
     * once.
     */
    private static String items(ShadowAlertDialog menu) {
        List<Object> items = new ArrayList<>();
        for (int n = 0; n < menu.getAdapter().getCount(); n++)
            items.add(menu.getAdapter().getItem(n));
        return items.toString();
    }

    @Test
    public void longPressOffersTrackActionsAndShares() {
        Audio495781 a = screen().get();
        ShadowAlertDialog menu = longPress(a, 2);
        assertEquals("Night Tone", menu.getTitle().toString());
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]",
                items(menu));
        // Entry 4 is Share, the last of the five.
        menu.clickOnItem(4);
        assertEquals("Listening to Night Tone http://localhost:8765/night_tone.mp3", shared(a));

        // Without a phone radio, the ringtone entry is dropped from the next context menu.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]",
                items(longPress(a, 0)));

        // A context item with id 9 in group 4 does not resolve to a track: the screen still
        // reports it as handled and shows a toast.
        RoboMenuItem unknown = new RoboMenuItem(9);
        unknown.setGroupId(4);
        assertTrue(a.onContextItemSelected(unknown));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSpinsWhileTheListIsExpandedAgain() {
        Audio495781 a = screen().get();
        Playlist before = list(a);
        // While the list is being expanded again, the refresh item shows a ProgressBar as its
        // action view; once Host has run, the view is cleared and the adapter holds a new
        // Playlist.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(menu(a).findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(menu(a).findItem(R.id.refresh).getActionView());
        assertNotSame(before, list(a));

        shadowOf(a).clickMenuItem(R.id.refresh);
        // sendBroadcastSync delivers the error at once, so the spinner is already gone before Host
        // runs; the following run then drains the second refresh so it cannot reach screen b.
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent(Audio495781_PlaylistManager.ACTION_ERROR)
                .putExtra(Audio495781_PlaylistManager.EXTRA_STATUS, "ERROR_EXPANDING"));
        assertNull(menu(a).findItem(R.id.refresh).getActionView());
        host.run();

        // a screen made while the manager is expanding starts the spinner once its menu exists
        a.getSharedPreferences("com.soltenia.jefactorymp3.Audio495781.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        Audio495781 b = open().get();
        assertTrue(shadowOf(b).getOptionsMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
    }

    @Test
    public void aListThatCannotBeExpandedHasNoRefresh() {
        // With the package declaring no permissions, the shipped four tracks still show but the
        // menu has no refresh item.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .requestedPermissions = new String[0];
        Audio495781 a = open().get();
        assertEquals(4, list(a).getCount());
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void gotoPrevAndNextWithNothingPlaying() {
        Audio495781 a = open().get();
        // Before Host runs there is no playlist, so next only shows a toast.
        click(a, R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        host.run();
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        // With the service's playlist cleared, two nexts and one prev leave the screen's list at
        // index 0, and only row 0 is activated.
        host.service(AudioService.class).setPlaylist(null);
        click(a, R.id.next);
        click(a, R.id.next);
        click(a, R.id.prev);
        assertEquals(0, list(a).getCurrentIndex());
        RecyclerView view = rows(a);
        assertTrue(view.getChildAt(0).isActivated());
        assertFalse(view.getChildAt(1).isActivated());
    }

    @Test
    public void returningReloadsASavedListAndExpandsAnExpandedOne() {
        ActivityController<Audio495781> c = screen();
        // Each pass leaves the screen, writes the manager's stored status and returns to it. SAVED
        // makes the screen start ACTION_LOAD and EXPANDED makes it start ACTION_EXPAND;
        // peekNextStartedService reads the intent without consuming it, and after Host runs the
        // adapter holds a new list.
        for (String status : new String[] {"SAVED", "EXPANDED"}) {
            c.pause().stop();
            host.run();
            c.get().getSharedPreferences("com.soltenia.jefactorymp3.Audio495781.PlaylistManager", 0).edit()
                    .putString("STATUS", status).commit();
            Playlist before = list(c.get());
            c.restart().start().resume();
            String action = shadowOf(c.get().getApplication()).peekNextStartedService().getAction();
            assertEquals(status.equals("SAVED") ? Audio495781_PlaylistManager.ACTION_LOAD
                    : Audio495781_PlaylistManager.ACTION_EXPAND, action);
            host.run();
            assertNotSame(before, list(c.get()));
        }
    }
}
